/*
 * Drives one server-side enemy each game tick: it picks the nearest visible player within 96
 * blocks, remembers where that player was last seen, turns toward them, and chooses one of four
 * plans. tick() runs a fixed sequence. It first handles the frozen, dashing and charging exits,
 * then refreshes the target, updates threat and hit-pressure bookkeeping, replans, eats, uses
 * abilities through decide(), and finally moves by flight or on foot. A private goal-less mob is
 * moved onto the enemy's position before each path query, so findCover() and waypoint() can use
 * vanilla pathfinding. Most timers are absolute game-time deadlines compared with now. heldJet,
 * phaseTicks and jumpTicks instead count down inside tick().
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class EnemyBrain {
    /**
     * replan() sets the plan. groundGoal() and waypoint() read it to choose where to walk, and
     * RECOVER is also the only plan that allows eat() to start.
     */
    private enum Plan { ENGAGE, SEARCH, COVER, RECOVER }

    // Goal-less mob used only to compute paths for the enemy.
    private static final class Navigator extends PathfinderMob {
        Navigator(Level level) {
            super(EntityTypes.ZOMBIE, level);
        }

        @Override
        protected void registerGoals() {
        }
    }

    private final PoweredEnemy actor;
    /**
     * Replaced in tick() whenever the enemy's level differs from its own, because paths must be
     * computed in the world the enemy is actually in.
     */
    private Navigator navigator;
    private ServerPlayer target;
    /**
     * Flight velocity carried between ticks. It is zeroed on the ground and on a level change, and
     * its horizontal part is cleared after a horizontal collision.
     */
    private Vec3 velocity = Vec3.ZERO;
    /**
     * Remaining ticks of a held fire jet. decide() sets it to 28, and it only counts down while
     * engaged, aimed and within 30 blocks; otherwise stopJet() clears it.
     */
    private int heldJet;
    /**
     * Ticks until the phase that decide() started with ability 2 is answered by sending ability 2
     * again; it is set to 26.
     */
    private int phaseTicks;
    /**
     * Crouched wind-up before a super jump. decide() sets 22 ticks, and the jump is sent on the
     * tick it reaches zero, but only if still engaged.
     */
    private int jumpTicks;
    private Plan plan = Plan.ENGAGE;
    /**
     * These are refreshed only while the target is visible, so aiming, searching and cover all
     * work from where the player was, not where they are now.
     */
    private Vec3 lastSeen;
    private Vec3 lastSeenEye;
    private Vec3 coverGoal;
    private long lastSeenAt;
    /**
     * Time the target last came back into view. Casting waits the reaction delay after this.
     */
    private long visibleSince;
    private long nextCast;
    private long nextPlan;
    private long nextPath;
    private long nextCover;
    private long nextStrafe;
    private long withdrawUntil;
    private long coverExpires;
    private long pauseUntil;
    /**
     * -1 means no current threat; otherwise it is the tick the threat began, so assembly guarding
     * can wait out the reaction delay.
     */
    private long threatSince = -1L;
    private long guardUntil;
    private long nextGuard;
    private long lastPressure;
    /**
     * Hits from the current target: projectile hits count as ranged, other hits within 5 blocks
     * count as rush. Both reset after 100 ticks without a counted hit, or when the target changes.
     */
    private int rangedPressure;
    private int rushPressure;
    /**
     * Either 1 or -1. replan() flips it so sidesteps in groundGoal() alternate direction.
     */
    private int strafeSide = 1;
    /**
     * Health at the end of the last tick; any drop below it marks this tick as hurt.
     */
    private float previousHealth;
    private boolean wasVisible;
    /**
     * Block the navigator was last sent to; a different goal block forces a new path.
     */
    private BlockPos pathGoal;
    /**
     * roll is twice the yaw change since the last flying tick, clamped to ±40 degrees, and is
     * passed to frostfire flight input.
     */
    private float previousYaw, roll;
    /**
     * Set from the exhaustion ratio with hysteresis in tick(), and read by replan() and engagement
     * checks.
     */
    public boolean recovering;

    public EnemyBrain(PoweredEnemy actor) {
        this.actor = actor;
        this.previousHealth = actor.getHealth();
        this.navigator = new Navigator(actor.level());
        // Floating is enabled so generated paths may cross water instead of treating it as
        // blocked.
        navigator.getNavigation().setCanFloat(true);
    }

    public UUID targetId() { return target == null ? new UUID(0L, 0L) : target.getUUID(); }
    public boolean flying() { return actor.getAbilities().flying; }

    /**
     * Every return path except the frozen one calls enemy.doTick() exactly once (eat() does it
     * internally), so the enemy's own entity tick is driven from here.
     */
    public void tick() {
        PoweredEnemy enemy = actor;
        long now = enemy.level().getGameTime();
        // The navigator must share the enemy's level for paths to be valid; after a level change
        // it is rebuilt and any flight velocity is dropped.
        if (navigator.level() != enemy.level()) {
            navigator = new Navigator(enemy.level());
            navigator.getNavigation().setCanFloat(true);
            velocity = Vec3.ZERO;
        }
        // Crouch is cleared each tick and re-asserted only by an active jet, a pending jump or
        // decide(), so it never lingers.
        enemy.setShiftKeyDown(false);
        // While frozen nothing else runs, not even doTick(), and all motion is zeroed.
        if (TimeAbilityHandler.isPlayerFrozen(enemy)) {
            stopJet();
            enemy.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // During an active dash the AI does nothing; the enemy keeps moving with its current delta
        // movement.
        if (ExplosionRuntime.active(enemy, "dash")) {
            enemy.move(MoverType.SELF, enemy.getDeltaMovement());
            enemy.doTick();
            return;
        }
        // Counts down only while positive. On reaching zero, and only if still phasing, it sends
        // ability 2 without crouch to the space handler.
        if (phaseTicks > 0 && --phaseTicks == 0 && SpaceAbilityHandler.isPhasing(enemy)) {
            SpaceAbilityHandler.handlePacket(new AbilityPacket(2, false), enemy);
        }
        updateTarget(now);
        int diff = enemy.level().getDifficulty().getId();
        // Reaction delay in ticks by difficulty id: 3 and up gives 4, 2 gives 8, and lower gives
        // 13. It gates casting, eating and guarding.
        int reaction = diff >= 3 ? 4 : diff == 2 ? 8 : 13;
        double maxEx = PowerSettings.d("global.exhaustion.maximum");
        // Exhaustion as a fraction of the maximum, or 0 when exhaustion is disabled.
        double ex = PowerSettings.b("global.exhaustion.enabled") ? Exhaustion.current(enemy) / maxEx : 0.0;
        // Hysteresis: on difficulty 3 recovery starts above 0.70, and once recovering it lasts
        // until the ratio falls to 0.43 or below. For example, a ratio of 0.6 keeps an ongoing
        // recovery going but never starts one.
        recovering = ex > (recovering ? .43 : diff >= 3 ? .70 : .81);
        // With no target it stops jetting and flying, lets assembly recover, and zeroes horizontal
        // motion while keeping vertical motion so it can still fall.
        if (target == null) {
            stopJet();
            endFlight();
            AssemblyRuntime.enemyRecover(enemy);
            enemy.setDeltaMovement(0.0, enemy.getDeltaMovement().y, 0.0);
            enemy.doTick();
            return;
        }
        boolean visible = sees(target);
        boolean seenChanged = visible != wasVisible;
        if (visible) {
            lastSeen = target.position();
            lastSeenEye = target.getEyePosition();
            lastSeenAt = now;
            // visibleSince moves only on the transition into view, not on every visible tick.
            if (seenChanged) visibleSince = now;
        }
        wasVisible = visible;
        // Aims at the last seen eye, so the enemy keeps facing where the player vanished.
        Vec3 rel = lastSeenEye.subtract(enemy.getEyePosition());
        double distance = rel.length();
        // Turns at most 16 or 10 degrees per tick. aimed means the look direction is within about
        // 10.6 degrees of the target (dot above 0.983).
        boolean aimed = aim(rel, diff >= 3 ? 16.0F : 10.0F);
        boolean hurt = enemy.getHealth() < previousHealth;
        previousHealth = enemy.getHealth();
        // Falling below 55% health from a hit forces withdrawal for 55 ticks.
        if (hurt && enemy.getHealth() < enemy.getMaxHealth() * .55F) withdrawUntil = now + 55L;
        if (now - lastPressure > 100L) { rushPressure = 0; rangedPressure = 0; }
        // Only damage dealt by the current target counts. Melee hits farther than 5 blocks add no
        // pressure, but they still refresh lastPressure.
        if (hurt && enemy.getLastDamageSource() != null
                && enemy.getLastDamageSource().getEntity() == target) {
            if (enemy.getLastDamageSource().is(DamageTypeTags.IS_PROJECTILE)) rangedPressure++;
            else if (distance < 5.0) rushPressure++;
            lastPressure = now;
        }
        // rel points from the enemy to the target, so a dot below -0.78 means the target is
        // looking back at the enemy within about 39 degrees while holding an aimed weapon.
        boolean rangedThreat = visible && aimedWeapon(target)
                && target.getLookAngle().dot(rel.normalize()) < -.78;
        boolean closeThreat = visible && distance < 3.6;
        boolean threat = rangedThreat || closeThreat;
        if (threat) { if (threatSince < 0L) threatSince = now; } else threatSince = -1L;
        // Checked after the bookkeeping, so hurt, threat and pressure stay current while the enemy
        // stands still charging.
        if (FrostfireAbilityHandler.isChargingCataclysm(enemy.getUUID())) {
            stopJet();
            enemy.setDeltaMovement(Vec3.ZERO);
            enemy.doTick();
            return;
        }
        // Replans on the timer, on any visibility change, or on damage.
        if (now >= nextPlan || seenChanged || hurt) replan(now, diff, distance, visible, hurt);
        // Eating is allowed only more than 4.5 blocks away, out of sight, and after having been
        // out of sight for at least the reaction delay.
        boolean safeEat = distance > 4.5 && !visible && now - lastSeenAt >= reaction;
        // An eat in progress continues only while it is still safe; otherwise it is cancelled and
        // normal behaviour resumes this tick.
        if (enemy.isUsingItem() && enemy.getUseItem().is(Items.COOKED_BEEF)) {
            if (safeEat) {
                enemy.setDeltaMovement(0.0, enemy.getDeltaMovement().y, 0.0);
                enemy.doTick();
                return;
            }
            enemy.stopUsingItem();
        }
        if (plan == Plan.RECOVER && safeEat && hasReasonToHeal() && eat()) return;
        boolean engaged = plan == Plan.ENGAGE && visible && !recovering;
        // The jet is held only while engaged, aimed and within 30 blocks, re-sending the channel
        // each tick until heldJet runs out.
        if (heldJet > 0) {
            if (!engaged || !aimed || distance > 30.0) stopJet();
            else {
                enemy.setShiftKeyDown(true);
                FrostfireAbilityHandler.handleFireJetChannel(enemy, true);
                if (--heldJet == 0) stopJet();
            }
        }
        if (jumpTicks > 0) {
            enemy.setShiftKeyDown(true);
            if (--jumpTicks == 0 && engaged) SuperJumpController.jump(enemy, new SuperJumpPacket(1f));
        }
        // Assembly guarding: once a threat has lasted the reaction delay and the enemy is aimed,
        // the guard goes up for 13 or 9 ticks. On difficulty 3 the next guard waits 4 + 7 = 11
        // ticks after it drops. Guarding also holds off casting.
        if (enemy.power.equals("assembly")) {
            if (!engaged) { guardUntil = 0L; AssemblyRuntime.enemyRecover(enemy); }
            else {
                if (threat && now - threatSince >= reaction && now >= nextGuard && aimed) {
                    guardUntil = now + (diff >= 3 ? 13L : 9L);
                    nextGuard = guardUntil + reaction + 7L;
                }
                AssemblyRuntime.enemyGuard(enemy, now < guardUntil);
            }
        }
        // This value is used only to space out casts in nextCast below.
        int decision = PowerSettings.i("global.enemies.decision_ticks");
        boolean readyToCast = engaged && aimed && now - visibleSince >= reaction && now >= guardUntil;
        if (heldJet == 0 && readyToCast && now >= nextCast) {
            decide(distance, closeThreat, rangedThreat, ex);
            // nextInt(7) - 3 jitters the delay by -3 to +3. With a value of 20 the next cast comes
            // 17 to 23 ticks later, and it is never sooner than the reaction delay.
            nextCast = now + Math.max(reaction, decision + enemy.getRandom().nextInt(7) - 3);
        }
        // Melee is used within 3 blocks once the attack charge exceeds 0.9, but not while using an
        // item or holding a jet.
        if (readyToCast && distance < 3.0 && enemy.getAttackStrengthScale(0.0F) > .9F
                && !enemy.isUsingItem() && heldJet == 0) {
            enemy.attack(target);
            enemy.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        }
        // Flight is wanted only while engaged and more than 8 blocks away; any other case falls
        // through to endFlight().
        boolean wantsFlight = PowerSettings.b("global.enemies.flight_enabled") && engaged
                && distance > 8.0;
        if ((enemy.power.equals("frostfire") || PropertyTheft.borrowedActive(enemy, "frostfire.flight"))
                && wantsFlight && PowerSettings.b("frostfire.flight.enabled")) {
            FrostfireAbilityHandler.flightInput(enemy, true, roll);
            // The flying flag is set only after the frostfire handler reports flight activity, so
            // ability-side conditions decide whether it actually lifts off.
            if (FrostfireAbilityHandler.activity(enemy, "flight") && !enemy.getAbilities().flying) {
                enemy.getAbilities().flying = true;
                enemy.onUpdateAbilities();
            }
        } else if ((enemy.power.equals("space") || enemy.power.equals("reality")
                || PropertyTheft.borrowedActive(enemy, "space.flight")
                || PropertyTheft.borrowedActive(enemy, "space.personal_gravity")
                || PropertyTheft.borrowedActive(enemy, "reality.rotation"))
                && wantsFlight && enemy.getAbilities().mayfly) {
            // A space-powered enemy needs space flight active or startable under exhaustion;
            // reality or borrowed powers only need mayfly.
            if (!enemy.power.equals("space") || PowerActivity.active(enemy, "space.flight")
                    || Exhaustion.canStart(enemy, "space.flight")) {
                enemy.getAbilities().flying = true;
                enemy.onUpdateAbilities();
            }
        } else endFlight();
        Vec3 desired;
        if (enemy.getAbilities().flying && !SpaceAbilityHandler.isPhasing(enemy)) {
            // Hover a few blocks above the last known position, holding still once close enough.
            Vec3 targetAir = lastSeen.add(0.0, 4.0, 0.0);
            Vec3 diff2 = targetAir.subtract(enemy.position());
            // Within 9 blocks of the hover point the desired motion is zero, so the enemy holds
            // position.
            desired = diff2.length() < 9.0 ? Vec3.ZERO : diff2;
            if (enemy.power.equals("frostfire") || PropertyTheft.borrowedActive(enemy, "frostfire.flight")) {
                // The boolean argument is true beyond 36 blocks; the remaining tuning comes from
                // frostfire settings.
                velocity = FrostfireFlightDynamics.step(velocity, desired,
                        PowerSettings.d("frostfire.flight.max_speed_kmh"),
                        PowerSettings.d("frostfire.flight.cruise_speed_kmh"),
                        distance > 36.0,
                        PowerSettings.d("frostfire.flight.acceleration"),
                        PowerSettings.d("frostfire.flight.steering"),
                        PowerSettings.d("frostfire.flight.braking"));
            } else velocity = desired.lengthSqr() < 1e-5 ? Vec3.ZERO
                    : desired.normalize().scale(Math.min(.8, distance / 30.0));
            desired = velocity;
            enemy.setNoGravity(true);
            // Uses the yaw change since the last flying tick; previousYaw is not updated on the
            // ground.
            roll = Mth.clamp(Mth.wrapDegrees(enemy.getYRot() - previousYaw) * 2.0F, -40.0F, 40.0F);
            previousYaw = enemy.getYRot();
            if (enemy.power.equals("frostfire") || PropertyTheft.borrowedActive(enemy, "frostfire.flight"))
                FrostfireAbilityHandler.flightInput(enemy, true, roll);
        } else {
            velocity = Vec3.ZERO;
            // Gravity is left off while phasing or with reversed self gravity, because those
            // abilities manage it.
            if (!SpaceAbilityHandler.isPhasing(enemy) && !SpaceAbilityHandler.isSelfGravityReversed(enemy.getUUID()))
                enemy.setNoGravity(false);
            Vec3 goal = groundGoal();
            Vec3 path = waypoint(goal, now);
            Vec3 ground = new Vec3(path.x - enemy.getX(), 0.0, path.z - enemy.getZ());
            // Scales the movement speed attribute so that 0.1 gives 0.215 blocks per tick and 0.15
            // gives 0.3225; negative values give zero.
            double configured = 0.215 * Math.max(0.0, enemy.getAttributeValue(Attributes.MOVEMENT_SPEED)) / 0.1;
            desired = ground.lengthSqr() < 1.0e-5 ? Vec3.ZERO : ground.normalize().scale(configured);
            double yv = enemy.getDeltaMovement().y;
            // Jumps with 0.42 upward speed when on the ground and either blocked sideways or the
            // next waypoint is more than 0.6 above.
            if (enemy.onGround() && (enemy.horizontalCollision || path.y > enemy.getY() + .6)) yv = .42;
            // In water it rises when the target was at or above it or air is below 50.
            if (enemy.isInWater() && (lastSeen.y >= enemy.getY() || enemy.getAirSupply() < 50)) yv = Math.max(yv, .16);
            // Moves 35% of the way from the current to the desired horizontal speed each tick. For
            // example, from 0 toward 0.215 the first tick gives about 0.075.
            desired = new Vec3(Mth.lerp(.35, enemy.getDeltaMovement().x, desired.x), yv,
                    Mth.lerp(.35, enemy.getDeltaMovement().z, desired.z));
        }
        // Phasing overrides both movement modes: it drifts toward groundGoal() at 0.22 and stops
        // within 0.5 blocks.
        if (SpaceAbilityHandler.isPhasing(enemy)) {
            Vec3 away = groundGoal().subtract(enemy.position());
            desired = away.lengthSqr() < .25 ? Vec3.ZERO : away.normalize().scale(.22);
        }
        Vec3 before = enemy.position();
        enemy.setDeltaMovement(desired);
        enemy.doTick();
        Vec3 actual = enemy.position().subtract(before);
        // On the ground only horizontal progress counts, so falling alone does not count as
        // moving.
        Vec3 obstructed = enemy.getAbilities().flying ? actual : new Vec3(actual.x, 0.0, actual.z);
        // If the regular tick did not move the enemy, push it directly.
        if (obstructed.lengthSqr() < 1.0e-5) {
            Vec3 beforeFallback = enemy.position();
            enemy.move(MoverType.SELF, new Vec3(desired.x,
                    enemy.getAbilities().flying ? desired.y : 0.0, desired.z));
            Vec3 fallback = enemy.position().subtract(beforeFallback);
            enemy.checkMovementStatistics(fallback.x, fallback.y, fallback.z);
        }
        // Keeps flight from pressing into a wall on later ticks.
        if (enemy.horizontalCollision) velocity = new Vec3(0.0, velocity.y, 0.0);
    }

    private void updateTarget(long now) {
        // The current target is kept while valid and either seen within the last 110 ticks or
        // visible now.
        if (target != null && valid(target) && (now - lastSeenAt <= 110L || sees(target))) return;
        // With no target, rescans happen only every 10 ticks, because nextPlan is set to now + 10
        // after a failed scan.
        if (target == null && now < nextPlan) return;
        // Picks the nearest valid player in direct line of sight. The result can be null, in which
        // case tick() goes idle.
        target = actor.level().players().stream().filter(this::valid).filter(this::sees)
                .min(Comparator.comparingDouble(actor::distanceToSqr)).orElse(null);
        // Clearing wasVisible makes the next visibility check count as a fresh sighting,
        // restarting visibleSince and so the cast delay. nextPlan = now forces an immediate
        // replan.
        wasVisible = false;
        threatSince = -1L;
        rushPressure = 0;
        rangedPressure = 0;
        coverGoal = null;
        plan = Plan.ENGAGE;
        nextPlan = now + (target == null ? 10L : 0L);
        if (target != null) {
            lastSeen = target.position();
            lastSeenEye = target.getEyePosition();
            lastSeenAt = now;
        }
    }

    private boolean sees(ServerPlayer p) { return clearRay(actor.getEyePosition(), p.getEyePosition()); }
    /**
     * Only block collision shapes block the ray; fluids and entities do not, and MISS means
     * nothing was hit.
     */
    private boolean clearRay(Vec3 from, Vec3 to) {
        return actor.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor)).getType()
                == HitResult.Type.MISS;
    }

    private boolean aim(Vec3 rel, float speed) {
        // Yaw follows the game's convention of 0 facing +z: a target straight along +z gives
        // atan2(1, 0) = 90 degrees, minus 90, which is 0. Looking up gives negative pitch.
        float yaw = (float) (Math.toDegrees(Math.atan2(rel.z, rel.x)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(rel.y, Math.sqrt(rel.horizontalDistanceSqr())));
        // The yaw difference is wrapped so the enemy turns the short way round; head and body are
        // snapped to the new yaw.
        actor.setYRot(actor.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - actor.getYRot()), -speed, speed));
        actor.setXRot(actor.getXRot() + Mth.clamp(pitch - actor.getXRot(), -speed, speed));
        actor.yHeadRot = actor.getYRot();
        actor.yBodyRot = actor.getYRot();
        return actor.getLookAngle().dot(rel.normalize()) > .983;
    }

    /**
     * True while the player is drawing a bow, crossbow or trident, or holds a charged crossbow in
     * the main hand.
     */
    private static boolean aimedWeapon(ServerPlayer p) {
        if (p.isUsingItem()) {
            Item use = p.getUseItem().getItem();
            if (use instanceof BowItem || use instanceof CrossbowItem || use instanceof TridentItem)
                return true;
        }
        ItemStack held = p.getMainHandItem();
        return held.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(held);
    }
    private boolean hasReasonToHeal() {
        // Needs health below 72%, food below 20, and beef either in the off hand or, with an empty
        // off hand, anywhere in the inventory.
        return actor.getHealth() < actor.getMaxHealth() * .72F
                && actor.getFoodData().getFoodLevel() < 20
                && (actor.getOffhandItem().is(Items.COOKED_BEEF)
                || actor.getOffhandItem().isEmpty()
                && actor.getInventory().contains(new ItemStack(Items.COOKED_BEEF)));
    }

    private boolean eat() {
        if (actor.getOffhandItem().isEmpty()) {
            // Scans slots 0 to 35 and moves a single beef into the off hand. An off hand holding
            // something else makes eating fail.
            for (int i = 0; i < 36; i++)
                if (actor.getInventory().getItem(i).is(Items.COOKED_BEEF)) {
                    actor.setItemInHand(InteractionHand.OFF_HAND,
                            actor.getInventory().removeItem(i, 1));
                    break;
                }
        }
        if (!actor.getOffhandItem().is(Items.COOKED_BEEF)) return false;
        actor.startUsingItem(InteractionHand.OFF_HAND);
        actor.setDeltaMovement(0.0, actor.getDeltaMovement().y, 0.0);
        actor.doTick();
        return true;
    }

    private void replan(long now, int diff, double distance, boolean visible, boolean hurt) {
        // Replans every 10 ticks on difficulty 3, and every 16 otherwise.
        nextPlan = now + (diff >= 3 ? 10L : 16L);
        // Retreat is needed only when the target is visible or within 4.5 blocks.
        boolean mustRetreat = (recovering || hasReasonToHeal() || now < withdrawUntil)
                && (visible || distance < 4.5);
        // Hits needed before ranged pressure seeks cover, or rush pressure forces a strafe flip:
        // 2, 3 or 5 by difficulty.
        int trigger = diff >= 3 ? 2 : diff == 2 ? 3 : 5;
        boolean coverNeed = mustRetreat || visible && rangedPressure >= trigger;
        if (coverGoal != null && now >= coverExpires) coverGoal = null;
        // Cover searches are throttled to one every 24 or 36 ticks. A failed search leaves
        // coverGoal null until the next allowed search. A found spot is kept for 75 ticks.
        if (coverNeed && coverGoal == null && now >= nextCover) {
            nextCover = now + (diff >= 3 ? 24L : 36L);
            coverGoal = findCover();
            coverExpires = now + 75L;
        }
        // Reaching within about 1.1 blocks ends cover, clears ranged pressure, and pauses in
        // RECOVER for 15 or 23 ticks while the target is unseen.
        if (coverGoal != null && actor.distanceToSqr(coverGoal) < 1.25) {
            coverGoal = null;
            rangedPressure = 0;
            pauseUntil = now + (diff >= 3 ? 15L : 23L);
        }
        if (coverGoal != null && (mustRetreat || visible || actor.distanceToSqr(coverGoal) > 1.25))
            plan = Plan.COVER;
        else if (mustRetreat || recovering || !visible && (now < pauseUntil || distance > 4.5 && hasReasonToHeal()))
            plan = Plan.RECOVER;
        else plan = visible ? Plan.ENGAGE : Plan.SEARCH;
        // The strafe side flips on a 16 to 36 tick timer, or early when hit on difficulty 2 or
        // more after enough rush hits.
        if (now >= nextStrafe || hurt && diff >= 2 && rushPressure >= trigger) {
            strafeSide = -strafeSide;
            nextStrafe = now + 16L + actor.getRandom().nextInt(21);
            if (hurt) rushPressure = 0;
        }
    }

    // Picks the nearest reachable spot on rings around the enemy that is hidden from the last seen eye position.
    private Vec3 findCover() {
        PoweredEnemy enemy = actor;
        syncNavigator();
        ArrayList<Vec3> options = new ArrayList<>();
        Vec3 own = enemy.position();
        // Twelve directions 30 degrees apart at radii 3, 6 and 9 give 36 candidates around the
        // enemy.
        for (int ring = 0; ring < 12; ring++) {
            double angle = ring * Math.PI / 6.0;
            for (int radius : new int[]{3, 6, 9}) {
                BlockPos foot = BlockPos.containing(own.x + Math.cos(angle) * radius,
                        own.y, own.z + Math.sin(angle) * radius);
                Vec3 candidate = Vec3.atBottomCenterOf(foot);
                // A candidate needs a loaded chunk, a solid block below, no fluid, room for the
                // bounding box, at least about 4.5 blocks from the last seen position, and no
                // clear line from the last seen eye.
                if (!enemy.level().hasChunkAt(foot)
                        || enemy.level().getBlockState(foot.below()).getCollisionShape(enemy.level(), foot.below()).isEmpty()
                        || !enemy.level().getFluidState(foot).isEmpty()
                        || !enemy.level().noCollision(enemy, enemy.getBoundingBox().move(candidate.subtract(own)))
                        || candidate.distanceToSqr(lastSeen) < 20.0
                        || clearRay(lastSeenEye, candidate.add(0.0, enemy.getEyeHeight(), 0.0))) continue;
                options.add(candidate);
            }
        }
        options.sort(Comparator.comparingDouble(v -> v.distanceToSqr(own)));
        // Only the five nearest candidates are tried; createPath with accuracy 0 must reach that
        // exact block.
        for (int i = 0; i < Math.min(5, options.size()); i++) {
            Vec3 candidate = options.get(i);
            Path path = navigator.getNavigation().createPath(BlockPos.containing(candidate), 0);
            if (path != null && path.canReach()) return candidate;
        }
        return null;
    }

    private Vec3 groundGoal() {
        Vec3 own = actor.position();
        // Cover is the goal only while the plan is COVER.
        if (plan == Plan.COVER && coverGoal != null) return coverGoal;
        Vec3 rel = lastSeen.subtract(own);
        Vec3 toward = new Vec3(rel.x, 0.0, rel.z).normalize();
        if (plan == Plan.RECOVER) {
            // In RECOVER, when unseen and more than about 4.5 blocks away, it stands still;
            // otherwise it backs off 4 blocks and sidesteps 2.
            if (!wasVisible && rel.lengthSqr() > 20.0) return own;
            Vec3 side2 = new Vec3(-toward.z, 0.0, toward.x).scale(strafeSide * 2.0);
            return own.subtract(toward.scale(4.0)).add(side2);
        }
        if (plan == Plan.SEARCH) return lastSeen;
        // Preferred fighting distance by power. Assembly switches to 2.8 inside 4 blocks.
        double preferred = switch (actor.power) {
            case "assembly", "frostfire", "space", "earth" -> 9.0;
            case "spider", "time", "reality", "theft", "judge", "status" -> 5.0;
            default -> 2.8;
        };
        if (actor.power.equals("assembly") && rel.lengthSqr() < 16.0) preferred = 2.8;
        double horizontal = Math.sqrt(rel.horizontalDistanceSqr());
        // Beyond preferred + 2 it walks straight at the last seen position. Otherwise it circles 3
        // blocks sideways and steps back 2 when closer than preferred - 1, or forward 0.6. For
        // example, with preferred 9 it backs off at 7 blocks and edges in at 10.
        if (horizontal > preferred + 2.0) return lastSeen;
        Vec3 side = new Vec3(-toward.z, 0.0, toward.x).scale(strafeSide * 3.0);
        return own.add(side).add(toward.scale(horizontal < preferred - 1.0 ? -2.0 : .6));
    }

    private void syncNavigator() {
        navigator.setPos(actor.position());
        // Counts as grounded if any block collides within 0.08 below, so small gaps do not break
        // path starts.
        navigator.setOnGround(actor.onGround() || actor.level().getBlockCollisions(
                actor, actor.getBoundingBox().move(0.0, -.08, 0.0)).iterator().hasNext());
    }

    private Vec3 waypoint(Vec3 goal, long now) {
        Vec3 own = actor.position();
        // Within about 0.45 blocks the goal counts as reached.
        if (goal.distanceToSqr(own) < .2) return own;
        syncNavigator();
        PathNavigation nav = navigator.getNavigation();
        BlockPos wantedGoal = BlockPos.containing(goal);
        // Repaths at most every 8 ticks, and only when the goal block changed, the path is missing
        // or finished, or the enemy hit a wall.
        if (now >= nextPath && (!wantedGoal.equals(pathGoal) || nav.getPath() == null
                || nav.getPath().isDone() || actor.horizontalCollision)) {
            nextPath = now + 8L;
            pathGoal = wantedGoal;
            nav.moveTo(goal.x, goal.y, goal.z, 1.0);
        }
        Path path = nav.getPath();
        // Without a path, COVER waits in place and other plans head straight at the goal.
        if (path == null || path.isDone()) return plan == Plan.COVER ? own : goal;
        Vec3 next = path.getNextEntityPos(navigator);
        // A node counts as passed within about 0.84 blocks, and the next one is returned.
        if (next.distanceToSqr(own) < .7) path.advance();
        return path.isDone() ? (plan == Plan.COVER ? own : goal) : path.getNextEntityPos(navigator);
    }

    private boolean valid(ServerPlayer p) {
        // Only living survival players in the same level within 96 blocks qualify, and only while
        // the setting allows attacking players.
        return PowerSettings.b("global.enemies.attack_players") && p != actor
                && !EnemyActors.isEnemy(p) && p.isAlive() && !p.isCreative() && !p.isSpectator()
                && p.level() == actor.level() && actor.distanceToSqr(p) < 96.0 * 96.0;
    }
    private void stopJet() {
        // A frostfire enemy always sends the stop, even with no jet held.
        if (heldJet > 0 || actor.power.equals("frostfire"))
            FrostfireAbilityHandler.handleFireJetChannel(actor, false);
        heldJet = 0;
    }

    private void endFlight() {
        if ((actor.power.equals("frostfire") || PropertyTheft.borrowedActive(actor, "frostfire.flight"))
                && FrostfireAbilityHandler.activity(actor, "flight"))
            FrostfireAbilityHandler.setFlying(actor, false);
        if (actor.getAbilities().flying) {
            actor.getAbilities().flying = false;
            actor.onUpdateAbilities();
        }
        // Gravity is restored unless phasing or self gravity reversal is in effect.
        if (!SpaceAbilityHandler.isPhasing(actor) && !SpaceAbilityHandler.isSelfGravityReversed(actor.getUUID()))
            actor.setNoGravity(false);
    }

    private void decide(double distance, boolean close, boolean ranged, double ex) {
        PoweredEnemy enemy = actor;
        RandomSource random = enemy.getRandom();
        boolean allow = PowerSettings.b("global.enemies.world_abilities");
        // The judge power casts slot 0 first, then slot 1 once slot 0 is active.
        if (enemy.power.equals("judge")) {
            if (!JudgeRuntime.active(enemy, 0)) JudgeRuntime.cast(enemy, 0);
            else if (!JudgeRuntime.active(enemy, 1)) JudgeRuntime.cast(enemy, 1);
            return;
        }
        if (enemy.power.equals("theft")) {
            PropertyTheft.ai(enemy, target);
            return;
        }
        // Ability 1 without crouch is the default. A return inside a case sends nothing this cast.
        int ability = 1;
        boolean crouch = false;
        switch (enemy.power) {
            case "time" -> {
                boolean anchored = PowerActivity.active(enemy, "time.anchor");
                // Time: ability 4 crouched when anchored and below 48% health; ability 4 plain
                // when not anchored, not close and fresh. Otherwise it uses 2 within 9 blocks
                // unless time.freeze is active, then 1 unless time.speed is active, then 3
                // crouched within 10 blocks.
                if (allow && anchored && enemy.getHealth() < enemy.getMaxHealth() * .48) {
                    ability = 4;
                    crouch = true;
                } else if (allow && !anchored && !close && ex < .55) ability = 4;
                else if (distance < 9.0 && !PowerActivity.active(enemy, "time.freeze")) ability = 2;
                else if (!PowerActivity.active(enemy, "time.speed")) ability = 1;
                else if (distance < 10.0) { ability = 3; crouch = true; }
                else return;
            }
            case "space" -> {
                // A threatened space enemy below 55% health sends ability 2 and arms phaseTicks so
                // tick() sends it again 26 ticks later.
                if ((close || ranged) && enemy.getHealth() < enemy.getMaxHealth() * .55 && !SpaceAbilityHandler.isPhasing(enemy)) {
                    ability = 2;
                    phaseTicks = 26;
                } else {
                    ability = 1;
                    // Far away, fresh and not under ranged threat, it crouches with a one-in-four
                    // chance.
                    crouch = distance > 14.0 && !ranged && ex < .5 && random.nextInt(4) == 0;
                }
            }
            case "spider" -> {
                ability = 2;
                crouch = (close || ranged) && ex < .55;
                // Spider: against a target using an item at 6 to 11 blocks, without ranged threat,
                // it uses ability 4 crouched. A target more than 3 blocks higher queues a jump.
                if (distance > 6.0 && distance < 11.0 && target.isUsingItem() && !ranged && ex < .55) {
                    ability = 4;
                    crouch = true;
                }
                if (target.getY() > enemy.getY() + 3.0 && distance > 6.0 && enemy.onGround() && jumpTicks == 0) jumpTicks = 22;
            }
            case "punch" -> {
                if (!PowerActivity.active(enemy, "punch.buff")) ability = 2;
                else { ability = 1; crouch = distance > 4.0; }
                // Punch queues a super jump when more than 9 blocks away and on the ground.
                if (distance > 9.0 && enemy.onGround() && jumpTicks == 0) jumpTicks = 22;
            }
            case "status" -> {
                if (enemy.getHealth() < enemy.getMaxHealth() * .65 && !PowerActivity.active(enemy, "status.regeneration")) {
                    ability = 2;
                    crouch = true;
                } else if (close) ability = 1;
                else if (!PowerActivity.active(enemy, "status.speed")) {
                    ability = 3;
                    crouch = true;
                } else ability = 2;
            }
            case "reality" -> {
                if (close) { ability = 2; crouch = true; }
                else if (ranged && ex < .65) ability = 4;
                else if (distance > 10.0 && ex < .55) ability = 2;
                else { ability = 1; crouch = false; }
            }
            case "frostfire" -> {
                // Frostfire: ability 1 crouched within 10 blocks also arms a 28-tick held jet,
                // which is started through the channel call in the dispatch below.
                if (close && ex < .55) { ability = 3; crouch = true; }
                else if (distance < 10.0 && !ranged && ex < .65) {
                    ability = 1;
                    crouch = true;
                    heldJet = 28;
                } else { ability = 2; crouch = ranged || distance > 13.0; }
            }
            case "assembly" -> { AssemblyRuntime.fight(enemy, distance); return; }
            case "explosion" -> {
                // Explosion: ability 1 under 5 blocks, ability 4 beyond 13 when fresh and not
                // under ranged threat, and 2 otherwise. For example, 15 blocks at ratio 0.3 gives
                // 4.
                ability = distance < 5.0 ? 1 : distance > 13.0 && !ranged && ex < .6 ? 4 : 2;
                crouch = close && ex < .5;
            }
            case "earth" -> {
                // Earth: if no branch applies, nothing is sent.
                if (close) { ability = 3; crouch = true; }
                else if (ranged && allow && ex < .55) ability = 1;
                else if (PowerSettings.b("earth.chunk.modify_blocks")) { ability = 2; crouch = false; }
                else if (allow && distance < 10.0) ability = 3;
                else return;
            }
            default -> {}
        }
        // The shift key is set to match the packet's crouch flag before the handler sees it.
        enemy.setShiftKeyDown(crouch);
        AbilityPacket packet = new AbilityPacket(ability, crouch);
        switch (enemy.power) {
            case "time" -> TimeAbilityHandler.handlePacket(packet, enemy);
            case "space" -> SpaceAbilityHandler.handlePacket(packet, enemy);
            case "spider" -> SpiderAbilityHandler.handlePacket(packet, enemy);
            case "punch" -> PunchAbilityHandler.handlePacket(packet, enemy);
            case "status" -> StatusAbilityHandler.handlePacket(packet, enemy);
            case "reality" -> RealityAbilityHandler.handlePacket(packet, enemy);
            case "frostfire" -> {
                if (ability == 1 && crouch) FrostfireAbilityHandler.handleFireJetChannel(enemy, true);
                else FrostfireAbilityHandler.handlePacket(packet, enemy);
            }
            case "explosion" -> ExplosionRuntime.key(enemy, packet);
            case "earth" -> EarthAbilityHandler.handlePacket(packet, enemy);
            // A power not listed here computes an ability but sends nothing.
            default -> {}
        }
    }
}
