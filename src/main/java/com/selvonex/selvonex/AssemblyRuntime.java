/*
 * Runs the server side of a power that lets a player build hand forms (fists, blades, cannons,
 * shields) and one movement form (wings, wheels, legs). Each player's forms, control bits, pending
 * melee strikes and movement flags live in a State kept in STATES, keyed by UUID. Key, selection
 * and input packets equip forms and feed control bits. The damage event handler cancels fall
 * damage during leaps and flight and lets raised shields absorb hits. tick resolves due strikes,
 * drives movement physics, drops forms that became unavailable and periodically publishes state to
 * clients. A State counts only while its actor and level still match the live player; otherwise it
 * is replaced or ignored.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.EventPriority;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex")
public final class AssemblyRuntime {
    /**
     * FORWARD through RIGHT_SHIELD are bit flags that fit in one byte, which input enforces with
     * its 0xFF mask. SHIELD_BLOCK_LEFT, SHIELD_BLOCK_RIGHT and LEGS_LAND are action codes passed
     * to publish, not bits. That is why SHIELD_BLOCK_LEFT can share the value 8 with RIGHT.
     */
    public static final int FORWARD = 1, BACK = 2, LEFT = 4, RIGHT = 8, JUMP = 16, DESCEND = 32,
            LEFT_SHIELD = 64, RIGHT_SHIELD = 128, SHIELD_BLOCK_LEFT = 8, SHIELD_BLOCK_RIGHT = 11, LEGS_LAND = 12;
    /**
     * Every strike gets this same delay, so strikes enter the deque in contact order and tick can
     * stop at the first one that is not yet due.
     */
    private static final int STRIKE_CONTACT_TICKS = 3;
    /**
     * Horizontal half-width of the blade cone per block of depth; tan 16° is about 0.287, so at 3
     * blocks a target may sit about 0.86 blocks to the side.
     */
    private static final double BLADE_SWEEP_SLOPE = Math.tan(Math.toRadians(16.0));
    /**
     * Vertical half-height of the blade cone per block of depth; tan 9° is about 0.158, which
     * makes it narrower than the sideways allowance.
     */
    private static final double BLADE_PITCH_SLOPE = Math.tan(Math.toRadians(9.0));
    /**
     * cos 30° is about 0.866. A blade strike is re-aimed to the current look only if the player
     * has turned less than 30° since the swing.
     */
    private static final double BLADE_TRACKING_DOT = Math.cos(Math.toRadians(30.0));
    /**
     * Controls stay valid for 10 ticks after the last input packet; after that tick zeroes them
     * and shields stop blocking. Two jump presses within 9 ticks toggle wings flight.
     */
    private static final int INPUT_LEASE = 10, FLIGHT_TAP_WINDOW = 9;
    /**
     * Wheel jump lift, plus the least horizontal speed a wheel jump gets while forward or back is
     * held.
     */
    private static final double WHEEL_JUMP_VELOCITY = 0.60, WHEEL_JUMP_MIN_DRIVE_SPEED = 0.23;
    /**
     * Adds 12% of total movement speed while legs are worn; it is added as a transient modifier
     * and looked up by its id.
     */
    private static final AttributeModifier LEGS_SPEED = new AttributeModifier(
            Identifier.fromNamespaceAndPath("selvonex", "assembly_legs_speed"), 0.12,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /**
     * Ordinal order matters here: hand() relies on FISTS..SHIELDS being contiguous, input indexes
     * values() by ordinal, and publish sends ordinals to clients.
     */
    public enum Form {
        NONE, FISTS, BLADES, CANNONS, SHIELDS, WINGS, WHEELS, LEGS;

        /**
         * Builds the key used for settings, exhaustion, audio and borrowing; BLADES gives
         * "assembly.blades".
         */
        String key() {
            return "assembly." + name().toLowerCase(Locale.ROOT);
        }

        public boolean hand() {
            return ordinal() >= FISTS.ordinal() && ordinal() <= SHIELDS.ordinal();
        }
    }

    /**
     * Mutable per-player record. shields holds bit 1 for a raised left shield and bit 2 for a
     * raised right one. The lastXToggle and lastWingPress fields hold a game tick, or -1 for none.
     * wheelJumpSpent and wheelWasAirborne track one wheel jump until it lands.
     */
    private static final class State {
        final ServerPlayer actor;
        final ServerLevel level;
        Form leftHand = Form.NONE, rightHand = Form.NONE, movement = Form.NONE;
        int controls, shields;
        final ArrayDeque<Strike> strikes = new ArrayDeque<>();
        long inputUntil, lastToggle = -1, lastLeftToggle = -1, lastRightToggle = -1, lastWingPress = -1,
                wheelJumpAt;
        int steer;
        boolean wheelJumpSpent, wheelWasAirborne, airborne, diving, launched;
        long launchedAt;
        double wheelSpeed;
        float heading;

        /**
         * Side 0 is the left hand and any other value is the right.
         */
        Form hand(int side) {
            return side == 0 ? leftHand : rightHand;
        }

        boolean hasForm(Form form) {
            return leftHand == form || rightHand == form || movement == form;
        }

        boolean empty() {
            return leftHand == Form.NONE && rightHand == Form.NONE && movement == Form.NONE;
        }

        /**
         * The level is captured once, so stateFor and the handlers can spot a dimension change by
         * comparing it with the player's current level.
         */
        State(ServerPlayer actor) {
            this.actor = actor;
            level = actor.level();
        }
    }

    /**
     * direction is the look vector at the time of the swing, and contact is the game tick on which
     * damage is resolved.
     */
    private record Strike(Form form, int side, Vec3 direction, long contact) {
    }

    /**
     * end is where the reach ray stops at terrain, or at full reach; target is null on a miss.
     */
    private record StrikePath(Vec3 origin, Vec3 end, EntityHitResult target) {
    }

    /**
     * tick iterates over a copy of these values, because clear and stop remove entries while the
     * loop runs.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private AssemblyRuntime() {
    }

    /**
     * Innate ownership is an attachment flag; borrowed forms are checked through PropertyTheft in
     * available instead.
     */
    public static boolean owns(Player player) {
        return ModAttachments.get(player, ModAttachments.HAS_ASSEMBLY_POWER.get());
    }

    private static boolean eligible(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isPassenger() && !p.isSleeping()
                && !TimeAbilityHandler.isPlayerFrozen(p);
    }

    /**
     * Ownership is checked before eligibility, so an owner who is sleeping or riding can still
     * disperse with sneak plus key 4. Keys outside 1 to 4 map to NONE and do nothing.
     */
    public static void key(ServerPlayer p, AbilityPacket packet) {
        int key = packet.abilityType();
        if (!owns(p)) return;
        if (key == 4 && packet.sneaking()) {
            if (hasForms(p)) cue(p, "assembly.disperse", 3, 0.90F, 1.0F);
            clear(p);
            return;
        }
        if (!eligible(p)) return;
        Form chosen = switch (key) {
            case 1 -> packet.sneaking() ? Form.WHEELS : Form.WINGS;
            case 2 -> packet.sneaking() ? Form.LEGS : Form.FISTS;
            case 3 -> packet.sneaking() ? Form.CANNONS : Form.BLADES;
            case 4 -> Form.SHIELDS;
            default -> Form.NONE;
        };
        if (chosen != Form.NONE) equip(p, chosen, true);
    }

    /**
     * Equips the form whose key matches the borrowed ability; a string matching no form equips
     * nothing. Because toggle is true, triggering it again takes the form off.
     */
    public static void borrow(ServerPlayer p, String ability) {
        if (!eligible(p) || !PropertyTheft.borrowedActive(p, ability)) return;
        for (Form form : Form.values()) if (form.key().equals(ability)) equip(p, form, true);
    }

    /**
     * NONE is never available, so jump returns at once when no movement form is worn.
     */
    private static boolean available(ServerPlayer p, Form form) {
        return form != Form.NONE && (owns(p) || PropertyTheft.borrowedActive(p, form.key()))
                && PowerSettings.b(form.key() + ".enabled") && !PropertyTheft.blocked(p, form.key());
    }

    /**
     * A stored State is replaced when it belongs to an older ServerPlayer object or to another
     * level. Its pending strikes and movement flags are dropped with it.
     */
    private static State stateFor(ServerPlayer p) {
        State state = STATES.get(p.getUUID());
        if (state == null || state.actor != p || state.level != p.level()) {
            state = new State(p);
            STATES.put(p.getUUID(), state);
        }
        return state;
    }

    /**
     * Hand forms go to both hands. A movement form is toggled at most once per game tick through
     * lastToggle. Picking the worn movement form removes it when toggle is set; a different one
     * first resets the old movement flags, then sets leg speed and lines the wheel heading up with
     * the body yaw.
     */
    private static State equip(ServerPlayer p, Form form, boolean toggle) {
        State s = stateFor(p);
        if (form.hand()) {
            equipHands(s, form, 0, toggle);
        } else {
            long now = p.level().getGameTime();
            if (s.lastToggle != now) {
                s.lastToggle = now;
                if (s.movement == form) {
                    if (toggle) stop(p, form);
                } else if (available(p, form) && Exhaustion.startScaled(p, form.key(), 0)) {
                    resetMovement(s);
                    s.movement = form;
                    setLegSpeed(p, form == Form.LEGS);
                    s.heading = p.getYRot();
                    publish(s, 0);
                }
            }
        }
        // A fresh State whose equip failed is removed here, so empty states never stay in the map.
        if (s.empty()) STATES.remove(p.getUUID(), s);
        return s;
    }

    // hand: 0 = both, 1 = left only, 2 = right only
    private static void equipHands(State s, Form form, int hand, boolean toggle) {
        long now = s.actor.level().getGameTime();
        boolean left = hand != 2, right = hand != 1;
        if (left && s.lastLeftToggle == now || right && s.lastRightToggle == now) return;
        if (left) s.lastLeftToggle = now;
        if (right) s.lastRightToggle = now;
        boolean same = (!left || s.leftHand == form) && (!right || s.rightHand == form);
        if (same && !toggle) return;
        if (!same && (!available(s.actor, form) || !Exhaustion.startScaled(s.actor, form.key(), 0))) return;
        Form assigned = same ? Form.NONE : form;
        Form oldLeft = s.leftHand;
        Form oldRight = s.rightHand;
        if (left) setHand(s, 0, assigned);
        if (right) setHand(s, 1, assigned);
        if (same) cue(s.actor, form.key(), 3, 0.65F, 1.0F);
        // Held item use stops only when a real form replaced something, not when a form is taken
        // off.
        if (assigned != Form.NONE && (oldLeft != s.leftHand || oldRight != s.rightHand)) s.actor.stopUsingItem();
        s.shields = raisedShields(s);
        publish(s, 0);
    }

    /**
     * Changing a hand drops that side's queued strikes, so a swing of the old form cannot land. It
     * also clears that side's shield control bit.
     */
    private static void setHand(State s, int side, Form form) {
        if (s.hand(side) == form) return;
        if (side == 0) s.leftHand = form;
        else s.rightHand = form;
        s.strikes.removeIf(strike -> strike.side == side);
        s.controls &= ~(side == 0 ? LEFT_SHIELD : RIGHT_SHIELD);
    }

    /**
     * hand must be 0, 1 or 2, and controls may use only the low eight bits. A nonzero selection
     * equips a hand form by ordinal, and only for owners: hand 0 means both hands, 1 left, 2
     * right. Otherwise plain controls update an existing valid State but never create one.
     */
    public static void input(ServerPlayer p, AssemblyPacket.Input packet) {
        if (packet.hand() < 0 || packet.hand() > 2 || (packet.controls() & ~0xFF) != 0 || !eligible(p)) return;
        if (packet.selection() != 0) {
            if (!owns(p) || packet.selection() < Form.FISTS.ordinal() || packet.selection() > Form.SHIELDS.ordinal()) return;
            Form selected = Form.values()[packet.selection()];
            if (packet.hand() == 0) {
                equip(p, selected, true);
            } else {
                State state = stateFor(p);
                equipHands(state, selected, packet.hand(), true);
                if (state.empty()) STATES.remove(p.getUUID(), state);
            }
            return;
        }
        State state = STATES.get(p.getUUID());
        if (state == null || state.actor != p || state.level != p.level()) return;
        int previous = state.controls;
        state.controls = packet.controls();
        state.inputUntil = p.level().getGameTime() + INPUT_LEASE;
        updateShields(state);
        // Jump fires only on a rising edge, so holding the key does not repeat leaps or wing taps.
        if ((state.controls & JUMP) != 0 && (previous & JUMP) == 0) jump(state);
        // A nonzero hand also swings that side: 1 gives side 0 and 2 gives side 1.
        if (packet.hand() != 0) strike(state, packet.hand() - 1);
    }

    // Bit 1 = left shield raised, bit 2 = right shield raised.
    private static int raisedShields(State s) {
        // Shifting controls right by 6 moves LEFT_SHIELD (64) to bit 1 and RIGHT_SHIELD (128) to
        // bit 2, which are then masked by the fitted shields. Example: shields in both hands and
        // controls 64 give 3 & 1 = 1.
        int fitted = (s.leftHand == Form.SHIELDS ? 1 : 0) | (s.rightHand == Form.SHIELDS ? 2 : 0);
        return fitted == 0 || !eligible(s.actor) || !available(s.actor, Form.SHIELDS) ? 0 : fitted & (s.controls >>> 6);
    }

    /**
     * A cue plays only when a shield newly rises, and lowering is silent. The pitch is 0.98 when
     * only the left shield is up.
     */
    private static void updateShields(State s) {
        int next = raisedShields(s);
        if (next == s.shields) return;
        if ((next & ~s.shields) != 0) {
            cue(s.actor, Form.SHIELDS.key(), 1, 0.65F, next == 1 ? 0.98F : 1.03F);
        }
        s.shields = next;
        publish(s, 0);
    }

    /**
     * Water and lava cancel every movement jump.
     */
    private static void jump(State s) {
        ServerPlayer p = s.actor;
        if (p.isInWater() || p.isInLava() || !available(p, s.movement)) return;
        switch (s.movement) {
            case WINGS -> {
                // A double tap of jump toggles flight.
                long now = p.level().getGameTime();
                // Example: presses at ticks 100 and 108 are 8 apart, which is within 9, so flight
                // toggles. Resetting to -1 means a third press starts a new pair.
                if (s.lastWingPress >= 0 && now - s.lastWingPress <= FLIGHT_TAP_WINDOW) {
                    s.lastWingPress = -1;
                    if (s.airborne) {
                        endFlight(s);
                        // Leaving flight keeps horizontal speed but forces a fall of at least 0.22
                        // per tick.
                        move(p, horizontal(p.getDeltaMovement()).add(0,
                                Math.min(-0.22, p.getDeltaMovement().y), 0));
                        publish(s, 6);
                    } else if (JudgeRuntime.canFly(p) && Exhaustion.start(p, "assembly.flight")) {
                        s.airborne = true;
                        publish(s, 5);
                        move(p, p.getDeltaMovement().add(0, 0.48, 0));
                    }
                } else {
                    s.lastWingPress = now;
                }
            }
            case WHEELS -> {
                // Only one wheel jump is allowed per landing; travel clears wheelJumpSpent after
                // touchdown.
                if (!supported(p) || s.wheelJumpSpent || !JudgeRuntime.canJump(p)) return;
                s.wheelJumpSpent = true;
                s.wheelJumpAt = p.level().getGameTime();
                int direction = axis(s.controls, FORWARD, BACK);
                Vec3 drive = wheelVelocity(s);
                // Example: rolling forward at 0.1 while forward is held gives a drive length under
                // 0.23, so it is replaced by 0.23 along the heading; with back held it becomes
                // -0.23.
                if (direction != 0 && drive.lengthSqr() < WHEEL_JUMP_MIN_DRIVE_SPEED * WHEEL_JUMP_MIN_DRIVE_SPEED) {
                    drive = Vec3.directionFromRotation(0, s.heading).scale(direction * WHEEL_JUMP_MIN_DRIVE_SPEED);
                }
                move(p, drive.add(0, WHEEL_JUMP_VELOCITY, 0));
                cue(p, "assembly.wheels", 1, 0.70F, 1.0F);
                pulse(p, ParticleTypes.CLOUD, 8);
                publish(s, 9);
            }
            case LEGS -> {
                // While a leap is in progress, a second jump starts a dive at most once. A player
                // who is merely falling without a leap gets nothing.
                if (!supported(p) || s.launched) {
                    if (s.launched && !s.diving && Exhaustion.start(p, "assembly.slam")) {
                        s.diving = true;
                        publish(s, 4);
                        Vec3 fall = horizontal(p.getLookAngle()).normalize().scale(0.42);
                        move(p, fall.add(0, -1.65, 0));
                    }
                    return;
                }
                if (JudgeRuntime.canJump(p) && Exhaustion.start(p, "assembly.leap")) {
                    s.launched = true;
                    s.launchedAt = p.level().getGameTime();
                    publish(s, 3);
                    Vec3 bodyForward = Vec3.directionFromRotation(0, p.getYRot());
                    Vec3 input = movementDirection(s, bodyForward);
                    // With no movement keys the current horizontal velocity is kept. Otherwise the
                    // input direction gets at least 0.36, or the current speed plus 0.16; a
                    // current speed of 0.3 gives 0.46.
                    Vec3 horizontalLeap = input.lengthSqr() == 0
                            ? horizontal(p.getDeltaMovement())
                            : input.scale(Math.max(0.36, horizontal(p.getDeltaMovement()).length() + 0.16));
                    move(p, horizontalLeap.add(0, 1.28, 0));
                    p.resetFallDistance();
                    pulse(p, ParticleTypes.CLOUD, 14);
                }
            }
            default -> {
            }
        }
    }

    private static void strike(State s, int side) {
        ServerPlayer p = s.actor;
        Form form = s.hand(side);
        // Only fists, blades and cannons swing; shields and empty hands ignore strikes.
        if ((form != Form.FISTS && form != Form.BLADES && form != Form.CANNONS) || !available(p, form)) return;
        if (!Exhaustion.start(p, form.key(), false)) return;
        if (form == Form.CANNONS) {
            // Cannons fire at once, while melee forms publish the swing now and deal damage later.
            publish(s, side + 1);
            shoot(p, side);
            return;
        }
        Vec3 facing = p.getLookAngle();
        StrikePath path = strikePath(p, form, facing);
        Vec3 contactPoint = path.target == null ? path.end : path.target.getLocation();
        // The range sent to clients is the distance from the origin to the hit point or to the
        // ray's end.
        publish(s, side + 1, (float) path.origin.distanceTo(contactPoint));
        // Melee damage lands a few ticks after the swing starts.
        s.strikes.addLast(new Strike(form, side, facing, p.level().getGameTime() + STRIKE_CONTACT_TICKS));
    }

    /**
     * The ray starts 0.15 below the eyes and stops at block colliders, so walls shorten the reach.
     * The entity search is limited to that shortened distance. Blades fall back to a cone search
     * when the straight ray finds nobody.
     */
    private static StrikePath strikePath(ServerPlayer p, Form form, Vec3 facing) {
        double reach = PowerSettings.d(form.key() + ".reach");
        Vec3 origin = p.getEyePosition().add(0, -0.15, 0);
        Vec3 intended = origin.add(facing.scale(reach));
        HitResult terrain = p.level().clip(new ClipContext(origin, intended,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = terrain.getLocation();
        double maxDistanceSqr = origin.distanceToSqr(end);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, origin, end,
                p.getBoundingBox().expandTowards(facing.scale(reach)).inflate(1.0),
                entity -> entity instanceof LivingEntity living && strikeTarget(p, living), maxDistanceSqr);
        if (hit == null && form == Form.BLADES) hit = bladeSweep(p, origin, facing, intended, reach);
        return new StrikePath(origin, end, hit);
    }

    private static boolean strikeTarget(ServerPlayer p, LivingEntity entity) {
        return entity != p && entity.isAlive() && !entity.isSpectator()
                && PowerSettings.target("assembly", entity, p.getUUID());
    }

    // Looks for a target inside a narrow cone in front of the blade, preferring close and centred ones.
    private static EntityHitResult bladeSweep(ServerPlayer p, Vec3 origin, Vec3 facing, Vec3 intended, double reach) {
        // The side axis is the horizontal perpendicular of facing. When looking straight up or
        // down, the body yaw minus 90° is used instead.
        ServerLevel level = p.level();
        Vec3 side = facing.horizontalDistanceSqr() > 1.0E-6
                ? new Vec3(-facing.z, 0, facing.x).normalize()
                : Vec3.directionFromRotation(0, p.getYRot() - 90.0F);
        Vec3 up = side.cross(facing).normalize();
        // The search box is inflated by the sideways allowance at full reach plus 0.5, so targets
        // at the cone's edge fall inside it.
        AABB sweep = new AABB(origin, intended).inflate(reach * BLADE_SWEEP_SLOPE + 0.5);
        double bestScore = Double.POSITIVE_INFINITY;
        EntityHitResult closest = null;
        double reachSqr = reach * reach;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, sweep,
                candidate -> strikeTarget(p, candidate))) {
            AABB box = entity.getBoundingBox();
            Vec3 targetCenter = box.getCenter();
            double projectedDistance = targetCenter.subtract(origin).dot(facing);
            // Three candidate points per target are tried: the box point nearest the facing ray at
            // the target's depth, the box point nearest the origin, and the centre.
            Vec3 depthAlignedCenter = origin.add(facing.scale(Math.min(reach, Math.max(0.0, projectedDistance))));
            Vec3 alignedPoint = closestPoint(box, depthAlignedCenter);
            Vec3 nearestPoint = closestPoint(box, origin);
            for (Vec3 point : new Vec3[] { alignedPoint, nearestPoint, targetCenter }) {
                Vec3 relative = point.subtract(origin);
                double distanceSqr = relative.lengthSqr();
                double along = relative.dot(facing);
                if (distanceSqr > reachSqr || along < 0) continue;
                if (Math.abs(relative.dot(side)) > along * BLADE_SWEEP_SLOPE
                        || Math.abs(relative.dot(up)) > along * BLADE_PITCH_SLOPE) continue;
                // Perpendicular distance squared, by Pythagoras; it is clamped at zero against
                // rounding.
                double sideDistanceSqr = Math.max(0.0, distanceSqr - along * along);
                // Sideways offset counts double, which favours centred targets. Example: 2 ahead
                // and 0.3 aside gives 4.09 + 0.18 = 4.27.
                double score = distanceSqr + sideDistanceSqr * 2.0;
                // The line-of-sight ray is cast only for a point that would beat the current best.
                if (score >= bestScore) continue;
                BlockHitResult blocked = level.clip(new ClipContext(origin, point,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                if (blocked.getType() == HitResult.Type.MISS) {
                    closest = new EntityHitResult(entity, point);
                    bestScore = score;
                }
            }
        }
        return closest;
    }

    /**
     * Clamps each axis into the box separately to get the box point nearest the given point.
     */
    private static Vec3 closestPoint(AABB box, Vec3 point) {
        return new Vec3(Mth.clamp(point.x, box.minX, box.maxX), Mth.clamp(point.y, box.minY, box.maxY),
                Mth.clamp(point.z, box.minZ, box.maxZ));
    }

    private static void resolveStrike(ServerPlayer p, Strike strike) {
        Form form = strike.form;
        Vec3 facing = strike.direction;
        // Blades follow the player's current look if it stays within 30° of the swing direction;
        // otherwise the original direction is kept.
        if (form == Form.BLADES && facing.dot(p.getLookAngle()) >= BLADE_TRACKING_DOT) facing = p.getLookAngle();
        // The path is recomputed at contact time, so a target that moved away since the swing is
        // missed.
        StrikePath path = strikePath(p, form, facing);
        EntityHitResult target = path.target;
        if (target != null && target.getEntity() instanceof LivingEntity living
                && JudgeRuntime.abilityHit(form.key(), living, p.damageSources().playerAttack(p),
                        PowerSettings.f(form.key() + ".damage"))) {
            // Knockback applies only when abilityHit reports a hit. Fists push hard at 2.2, and
            // blades at 0.28.
            living.knockback(form == Form.FISTS ? 2.2 : 0.28, p.getX() - living.getX(), p.getZ() - living.getZ(), p.damageSources().playerAttack(p), 0);
            pulse(p.level(), target.getLocation(), ParticleTypes.CRIT, 13);
        }
        // A miss plays phase 1 just below the eyes at lower volume, and a hit plays phase 2 at the
        // contact point. The pitch depends on the side.
        Vec3 sound = target == null ? p.getEyePosition().add(0, -0.4, 0) : target.getLocation();
        PowerAudio.sound(form.key(), target == null ? 1 : 2, p.level(), sound.x, sound.y, sound.z,
                target == null ? 0.70F : 1.0F, strike.side == 0 ? 0.98F : 1.03F);
    }

    /**
     * The muzzle sits 0.34 to the chosen side and 0.2 below the eyes; the right vector is the
     * horizontal forward crossed with up.
     */
    private static void shoot(ServerPlayer p, int side) {
        Vec3 direction = p.getLookAngle();
        Vec3 eye = p.getEyePosition();
        Vec3 right = Vec3.directionFromRotation(0, p.getYRot()).cross(new Vec3(0, 1, 0));
        Vec3 muzzle = eye.add(right.scale(side == 0 ? -0.34 : 0.34)).add(0, -0.20, 0);
        // Both cannons aim at whatever the player looks at within 48 blocks, so their shots
        // converge.
        HitResult distantTarget = p.pick(48.0, 1.0F, false);
        Vec3 far = distantTarget.getLocation();
        ClipContext blockedPath = new ClipContext(eye, muzzle, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p);
        HitResult blocked = p.level().clip(blockedPath);
        // No ball spawns if a block lies between the eyes and the muzzle, so it cannot start on
        // the far side of a wall.
        if (blocked.getType() != HitResult.Type.MISS) return;
        AssemblyEnergyBall ball = new AssemblyEnergyBall(ModEntities.ASSEMBLY_ENERGY_BALL.get(), p.level());
        ball.setOwner(p);
        ball.setPos(muzzle.x, muzzle.y, muzzle.z);
        // If the picked point is within 0.5 blocks of the eyes (squared distance 0.25), the plain
        // look direction is used instead.
        Vec3 flight = far.distanceToSqr(eye) < 0.25 ? direction : far.subtract(muzzle).normalize();
        ball.shoot(flight.x, flight.y, flight.z, 1.65F, 0);
        if (p.level().addFreshEntity(ball))
            PowerAudio.sound(Form.CANNONS.key(), 1, p.level(), muzzle.x, muzzle.y, muzzle.z, 0.85F, 1.0F);
    }

    /**
     * Damage needs the owner to still be a ServerPlayer with cannons available and a valid living
     * target. The impact sound and particles play in every case.
     */
    static void cannonImpact(AssemblyEnergyBall ball, ServerLevel level, HitResult hit) {
        if (ball.getOwner() instanceof ServerPlayer owner && available(owner, Form.CANNONS)
                && hit instanceof EntityHitResult entity && entity.getEntity() instanceof LivingEntity living
                && PowerSettings.target("assembly", living, owner.getUUID()))
            JudgeRuntime.abilityHit(Form.CANNONS.key(), living, level.damageSources()
                    .source(AssemblyEnergyBall.DAMAGE_TYPE, ball, owner), PowerSettings.f("assembly.cannons.damage"));
        Vec3 at = hit.getLocation();
        PowerAudio.sound(Form.CANNONS.key(), 2, level, at.x, at.y, at.z, 0.70F, 1.0F);
        pulse(level, at, ParticleTypes.ELECTRIC_SPARK, 18);
        pulse(level, at, ParticleTypes.END_ROD, 8);
    }

    /**
     * Runs at lowest priority, after other listeners. Fall damage is cancelled outright during a
     * leg leap or wings flight.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shield(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p.getUUID());
        if (s == null || s.actor != p || s.level != p.level()) return;
        if (event.getSource().is(DamageTypeTags.IS_FALL) && (s.launched || s.airborne)) {
            event.setCanceled(true);
            return;
        }
        // Blocking needs a raised shield, an unexpired input lease, an eligible player, positive
        // damage, shields enabled in settings, and a source that bypasses neither invulnerability
        // nor shields.
        if (s.shields == 0 || p.level().getGameTime() > s.inputUntil || !eligible(p) || event.getAmount() <= 0
                || !PowerSettings.b("assembly.shields.enabled")
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || event.getSource().is(DamageTypeTags.BYPASSES_SHIELD)) return;
        Vec3 source = event.getSource().getSourcePosition();
        // Damage with no source position is never blocked.
        if (source == null) return;
        Vec3 toAttacker = horizontal(source.subtract(p.position()));
        Vec3 front = horizontal(p.getLookAngle()).normalize();
        // A single shield only covers hits from the front.
        if (s.shields != 3 && toAttacker.lengthSqr() > 1.0E-4
                && toAttacker.normalize().dot(front) < 0.25) return;
        // If the exhaustion system refuses the hit, the damage goes through.
        if (!Exhaustion.absorbAssemblyHit(p, PowerSettings.d("assembly.shields.hit_exhaustion"))) return;
        event.setCanceled(true);
        PowerAudio.sound(Form.SHIELDS.key(), 2, p.level(), p.getX(), p.getY(), p.getZ(), 1.0F, 0.98F);
        pulse(p, ParticleTypes.ELECTRIC_SPARK, 8);
        // With both shields up, front crossed with up points to the player's right, so a dot of
        // zero or less marks a hit on the left.
        boolean leftImpact = s.shields == 1
                || s.shields == 3 && toAttacker.dot(front.cross(new Vec3(0, 1, 0))) <= 0;
        publish(s, leftImpact ? SHIELD_BLOCK_LEFT : SHIELD_BLOCK_RIGHT);
        // Reaching maximum exhaustion takes the shields off both hands.
        if (Exhaustion.current(p) >= PowerSettings.d("global.exhaustion.maximum")) stop(p, Form.SHIELDS);
    }

    /**
     * Called once per server tick; STATES is copied because clear and stop remove entries during
     * the loop.
     */
    public static void tick(MinecraftServer server) {
        for (State s : List.copyOf(STATES.values())) {
            ServerPlayer p = s.actor;
            if (!p.isAlive() || p.isSpectator() || p.isRemoved() || p.level() != s.level
                    || server != p.level().getServer()) {
                clear(p);
                continue;
            }
            // Forms whose settings, borrowing or blocking changed since they were equipped are
            // taken off here.
            if (s.leftHand != Form.NONE && !available(p, s.leftHand)) stop(p, s.leftHand);
            if (s.rightHand != Form.NONE && !available(p, s.rightHand)) stop(p, s.rightHand);
            if (s.movement != Form.NONE && !available(p, s.movement)) stop(p, s.movement);
            // Held keys lapse when the lease runs out or the player becomes ineligible, which also
            // lowers any shields.
            if (!eligible(p) || p.level().getGameTime() > s.inputUntil) {
                s.controls = 0;
                updateShields(s);
            }
            if (eligible(p)) {
                long now = p.level().getGameTime();
                while (!s.strikes.isEmpty() && s.strikes.peekFirst().contact <= now) {
                    Strike strike = s.strikes.removeFirst();
                    // A due strike resolves only if the same form is still in that hand and still
                    // available.
                    if (s.hand(strike.side) == strike.form && available(p, strike.form)) resolveStrike(p, strike);
                }
                travel(s);
            } else {
                s.strikes.clear();
                setLegSpeed(p, false);
                endFlight(s);
            }
            // Periodic resync: every 2 ticks on wheels, otherwise every 10.
            if (p.tickCount % (s.movement == Form.WHEELS ? 2 : 10) == 0) publish(s, 0);
        }
    }

    /**
     * Water, lava and elytra gliding reset all movement flags, but the movement form stays
     * equipped.
     */
    private static void travel(State s) {
        ServerPlayer p = s.actor;
        if (p.isInWater() || p.isInLava() || p.isFallFlying()) {
            resetMovement(s);
            return;
        }
        setLegSpeed(p, s.movement == Form.LEGS);
        if (s.launched) {
            p.resetFallDistance();
            // Landing needs more than 4 ticks since the leap and no upward motion, so the take-off
            // tick is not read as a landing. A dive lands as a slam, and a plain leap lands with a
            // cue and LEGS_LAND.
            if (p.onGround() && p.level().getGameTime() > s.launchedAt + 4 && p.getDeltaMovement().y <= 0) {
                boolean slam = s.diving;
                s.diving = false;
                s.launched = false;
                if (slam) slam(p);
                else cue(p, Form.LEGS.key(), 2, 0.75F, 1.0F);
                publish(s, slam ? 7 : 12);
            } else if (s.diving) {
                move(p, p.getDeltaMovement().with(Direction.Axis.Y, -1.65));
            }
        }
        if (s.airborne) {
            // Flight ends when flying is no longer allowed, or when the player stands on support,
            // is not rising and is not holding jump.
            if (!JudgeRuntime.canFly(p) || supported(p) && p.getDeltaMovement().y <= 0 && (s.controls & JUMP) == 0) {
                endFlight(s);
                return;
            }
            Vec3 facing = horizontal(p.getLookAngle()).normalize();
            // Raised shields cut flight steering speed from 0.90 to 0.42. Velocity moves 45%
            // toward the steer each tick.
            Vec3 steer = movementDirection(s, facing).scale(s.shields == 0 ? 0.90 : 0.42);
            // Vertical speed is fixed: 0.32 up with jump, 0.32 down with descend, and 0 to hover
            // when both or neither are held.
            double lift = axis(s.controls, JUMP, DESCEND) * 0.32;
            move(p, p.getDeltaMovement().lerp(steer, 0.45).with(Direction.Axis.Y, lift));
            p.resetFallDistance();
        }
        if (s.movement != Form.WHEELS) return;
        // Wheels drive only on the ground; a player in the air after a wheel jump is marked as
        // airborne.
        if (!p.onGround()) {
            if (s.wheelJumpSpent) s.wheelWasAirborne = true;
            return;
        }
        if (s.wheelJumpSpent) {
            if (s.wheelWasAirborne) {
                cue(p, "assembly.wheels", 2, 0.65F, 0.90F);
                publish(s, 10);
            } else if (p.level().getGameTime() - s.wheelJumpAt < 6) {
                return;
            }
            s.wheelWasAirborne = false;
            s.wheelJumpSpent = false;
        }
        wheels(s);
    }

    /**
     * Speed is signed, with negative meaning reverse. Example with max 0.5: 0.2 plus forward gives
     * 0.255. With back held it gives 0.05, then 0.0; the next tick it accelerates to -0.055.
     */
    private static void wheels(State s) {
        ServerPlayer p = s.actor;
        s.steer = axis(s.controls, RIGHT, LEFT);
        double max = PowerSettings.d("assembly.wheels.speed");
        int direction = axis(s.controls, FORWARD, BACK);
        double value = s.wheelSpeed;
        // Hitting a wall keeps only a quarter of the speed.
        if (p.horizontalCollision) value *= 0.25;
        if (direction == 0) {
            value *= 0.88;
        } else if (value * direction < 0) {
            // Braking against the current direction of travel.
            value = Math.copySign(Math.max(0, Math.abs(value) - 0.15), value);
        } else {
            // Accelerates 0.055 per tick, capped at max going forward and at 45% of max in
            // reverse.
            value = direction * Math.min(direction > 0 ? max : max * 0.45, Math.abs(value) + 0.055);
        }
        s.wheelSpeed = Math.abs(value) < 0.02 ? 0 : value;
        // Steering flips while reversing. The turn rate is 8.5° per tick at a standstill, and
        // otherwise 4.8° to 7.6° depending on the fraction of max speed.
        s.heading += s.steer * (value < 0 ? -1 : 1)
                * (s.wheelSpeed == 0 ? 8.5 : 4.8 + 2.8 * Math.min(1.0, Math.abs(value) / max));
        // Downward speed is at least 0.08, keeping the player pressed to the ground while faster
        // falls are kept.
        move(p, wheelVelocity(s).add(0, Math.min(-0.08, p.getDeltaMovement().y), 0));
    }

    /**
     * Horizontal vector along the heading, scaled by the signed speed, so a negative speed rolls
     * backward.
     */
    private static Vec3 wheelVelocity(State s) {
        return Vec3.directionFromRotation(0, s.heading).scale(s.wheelSpeed);
    }

    /**
     * Opposing keys cancel and diagonals come out unit length, for example (f + s)/√2. With no
     * keys the sum is zero and stays zero after normalising, which jump checks for.
     */
    private static Vec3 movementDirection(State s, Vec3 facing) {
        Vec3 side = facing.cross(new Vec3(0, 1, 0));
        return facing.scale(axis(s.controls, FORWARD, BACK))
                .add(side.scale(axis(s.controls, RIGHT, LEFT))).normalize();
    }

    /**
     * A box radius*2 wide and 4 tall is narrowed to a sphere of the radius. Only entities that
     * abilityHit reports as hit are knocked back; the effects play either way.
     */
    private static void slam(ServerPlayer p) {
        double radius = PowerSettings.d("assembly.slam.radius");
        for (LivingEntity entity : PowerSettings.entities("assembly", p.getUUID(), p.level(), LivingEntity.class,
                AABB.ofSize(p.position(), radius * 2.0, 4.0, radius * 2.0),
                target -> target != p && target.isAlive() && target.distanceToSqr(p) <= radius * radius))
            if (JudgeRuntime.abilityHit("assembly.slam", entity, p.damageSources().playerAttack(p),
                    PowerSettings.f("assembly.slam.damage")))
                entity.knockback(1.25, p.getX() - entity.getX(), p.getZ() - entity.getZ(), p.damageSources().playerAttack(p), 0);
        pulse(p, ParticleTypes.POOF, 32);
        PowerAudio.sound("assembly.slam", 2, p.level(), p.getX(), p.getY(), p.getZ(), 1.20F, 0.92F);
    }

    static boolean hasForms(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.actor == player && !s.empty();
    }

    /**
     * True only for the seven form keys, not for flight, leap or slam.
     */
    static boolean formUpkeep(String key) {
        return switch (key) {
            case "assembly.fists", "assembly.blades", "assembly.cannons", "assembly.shields", "assembly.wings", "assembly.wheels", "assembly.legs" -> true;
            default -> false;
        };
    }

    /**
     * Maps a movement sub-ability to the borrowed form it depends on.
     */
    public static boolean borrowedMovement(ServerPlayer player, String ability) {
        return switch (ability) {
            case "assembly.flight" -> PropertyTheft.borrowedActive(player, Form.WINGS.key());
            case "assembly.leap", "assembly.slam" -> PropertyTheft.borrowedActive(player, Form.LEGS.key());
            default -> false;
        };
    }

    /**
     * "assembly.flight" is active only while airborne; any other key matches an equipped hand or
     * movement form.
     */
    public static boolean active(ServerPlayer p, String key) {
        State s = STATES.get(p.getUUID());
        return s != null && s.actor == p && ((s.airborne && key.equals("assembly.flight"))
                || s.leftHand != Form.NONE && s.leftHand.key().equals(key)
                || s.rightHand != Form.NONE && s.rightHand.key().equals(key)
                || s.movement != Form.NONE && s.movement.key().equals(key));
    }

    /**
     * Stopping flight only lands the player and keeps the wings on.
     */
    public static void stop(ServerPlayer p, String key) {
        if (key.equals("assembly.flight")) {
            State s = STATES.get(p.getUUID());
            if (s != null) endFlight(s);
            return;
        }
        for (Form form : Form.values()) if (form.key().equals(key)) stop(p, form);
    }

    /**
     * Removes the form from both hands and from movement, recomputes the shields, then plays the
     * removal cue and publishes.
     */
    private static void stop(ServerPlayer p, Form form) {
        State s = STATES.get(p.getUUID());
        if (s == null || s.actor != p || form == Form.NONE || !s.hasForm(form)) return;
        if (s.leftHand == form) setHand(s, 0, Form.NONE);
        if (s.rightHand == form) setHand(s, 1, Form.NONE);
        s.shields = raisedShields(s);
        if (s.movement == form) {
            s.movement = Form.NONE;
            resetMovement(s);
        }
        cue(p, form.key(), 3, 0.65F, 1.0F);
        publish(s, 0);
        if (s.empty()) STATES.remove(p.getUUID(), s);
    }

    /**
     * The entry is removed first. An all-NONE state is then published so clients drop the visuals;
     * this is skipped once the entity is removed.
     */
    public static void clear(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s == null || s.actor != p) return;
        STATES.remove(p.getUUID());
        s.movement = s.rightHand = s.leftHand = Form.NONE;
        s.shields = 0;
        resetMovement(s);
        if (!p.isRemoved()) publish(s, 0);
    }

    /**
     * Leaves hands and the movement form alone. It drops the leg speed modifier and clears fall
     * distance at the moment movement ends.
     */
    private static void resetMovement(State s) {
        endFlight(s);
        s.launched = s.diving = false;
        s.wheelSpeed = 0;
        s.steer = 0;
        s.wheelWasAirborne = false;
        s.wheelJumpSpent = false;
        s.lastWingPress = -1;
        setLegSpeed(s.actor, false);
        s.actor.resetFallDistance();
    }

    /**
     * Checked by modifier id, so calling it every tick never stacks the bonus.
     */
    private static void setLegSpeed(ServerPlayer p, boolean enabled) {
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        boolean present = speed.getModifier(LEGS_SPEED.id()) != null;
        if (enabled && !present) speed.addTransientModifier(LEGS_SPEED);
        if (!enabled && present) speed.removeModifier(LEGS_SPEED.id());
    }

    /**
     * Wheel speed as a fraction of max, from 0 to 1; it is 0 when not riding.
     */
    static float wheelAudioSpeed(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s == null || !riding(player) ? 0.0F
                : (float) Math.min(1.0, Math.abs(s.wheelSpeed) / PowerSettings.d("assembly.wheels.speed"));
    }

    public static boolean riding(ServerPlayer p) {
        return eligible(p) && !p.isInWater() && !p.isInLava() && active(p, Form.WHEELS.key());
    }

    private static void cue(ServerPlayer p, String key, int phase, float volume, float pitch) {
        PowerAudio.sound(key, phase, p.level(), p.getX(), p.getY(), p.getZ(), volume, pitch);
    }

    public static boolean flying(ServerPlayer p) {
        return active(p, "assembly.flight");
    }

    /**
     * Clears only the flag; velocity is left alone.
     */
    private static void endFlight(State s) {
        s.airborne = false;
    }

    /**
     * Raising fits a shield to the left hand without toggling it off, then sends a synthetic
     * input. That input replaces every control bit with LEFT_SHIELD alone and refreshes the lease.
     * Lowering sends zero controls only while the left shield bit is set.
     */
    static void enemyGuard(ServerPlayer p, boolean raised) {
        if (!owns(p) || !eligible(p)) return;
        State s = STATES.get(p.getUUID());
        if (raised && available(p, Form.SHIELDS)) {
            s = stateFor(p);
            if (s.leftHand != Form.SHIELDS) equipHands(s, Form.SHIELDS, 1, false);
        }
        if (s != null && (raised || (s.controls & LEFT_SHIELD) != 0))
            input(p, new AssemblyPacket.Input(raised ? LEFT_SHIELD : 0, 0));
    }

    static void enemyRecover(ServerPlayer p) {
        if (owns(p) && hasForms(p)) clear(p);
    }

    /**
     * Beyond 5 blocks it uses cannons if available, otherwise fists. It equips the right hand
     * without toggling and strikes only if the equip took hold; the strike still needs exhaustion
     * to start.
     */
    public static void fight(ServerPlayer p, double distance) {
        if (!owns(p) || !eligible(p)) return;
        State s = stateFor(p);
        Form weapon = distance > 5 && available(p, Form.CANNONS) ? Form.CANNONS : Form.FISTS;
        if (s.rightHand != weapon) equipHands(s, weapon, 2, false);
        if (s.rightHand == weapon) strike(s, 1);
    }

    private static void publish(State s, int action) {
        publish(s, action, 0.0F);
    }

    /**
     * Sent to the player and all trackers. Action codes used here: 0 sync, 1 or 2 swing, 3 leap, 4
     * dive, 5 and 6 flight start and end, 7 slam, 8 and 11 shield block, 9 wheel jump, 10 wheel
     * landing, 12 leg landing. The flight field is 1 when airborne, 2 when diving and 0 otherwise,
     * with airborne taking precedence.
     */
    private static void publish(State s, int action, float range) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(s.actor,
                new AssemblyPacket.State(s.actor.getId(), s.leftHand.ordinal(), s.rightHand.ordinal(),
                        s.movement.ordinal(), s.shields, action, s.heading, s.steer,
                        s.airborne ? 1 : s.diving ? 2 : 0, range));
    }

    private static boolean supported(ServerPlayer p) {
        // Any block collision within 0.06 below the box also counts as support, so jumps work on
        // edges and just after leaving the ground.
        return p.onGround() || p.level().getBlockCollisions(p, p.getBoundingBox().move(0, -0.06, 0)).iterator().hasNext();
    }

    // Returns +1, 0 or -1 from a pair of opposing control bits.
    private static int axis(int controls, int forward, int backward) {
        // Example: FORWARD and BACK both held give 1 - 1 = 0.
        return ((controls & forward) == 0 ? 0 : 1) - ((controls & backward) == 0 ? 0 : 1);
    }

    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0, vector.z);
    }

    /**
     * Every velocity impulse in this class goes through here, which sets both sync flags along
     * with the velocity.
     */
    private static void move(ServerPlayer p, Vec3 velocity) {
        p.setDeltaMovement(velocity);
        p.needsSync = true;
        p.syncVelocity = true;
    }

    private static void pulse(ServerPlayer p, SimpleParticleType particle, int count) {
        // Particles start 0.35 above the feet.
        pulse(p.level(), p.position().add(0, 0.35, 0), particle, count);
    }

    /**
     * One global setting gates all particles; the spread is 0.35 by 0.20 by 0.35 with speed 0.08.
     */
    private static void pulse(ServerLevel level, Vec3 origin, SimpleParticleType particle, int count) {
        if (PowerSettings.b("global.gameplay.animations_enabled"))
            level.sendParticles(particle, origin.x, origin.y, origin.z, count, 0.35, 0.20, 0.35, 0.08);
    }
}
