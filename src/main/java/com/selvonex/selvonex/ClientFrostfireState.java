/*
 * Runs the local player's frostfire flight on the client and keeps flight visuals for other
 * entities. tickClient runs once per client tick. It ends flight when the power is gone, the
 * player is dead or a spectator, time is frozen, or grounding is active. Otherwise a double jump
 * press toggles flight, and each flying tick updates roll and bank, steps velocity through
 * FrostfireFlightDynamics, applies it to the player, reports roll to the server and spawns boom
 * and trail particles. receiveVisual stores per-entity snapshots that modelRoll, visualFlight and
 * getFlightVelocity read for remote entities; for the local player those methods use the static
 * fields instead.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.CataclysmGroundingClient;
import com.selvonex.selvonex.client.TheftClient;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientFrostfireState {

    private static boolean hasFrostfirePower = false;
    private static boolean isFlying = false;
    private static boolean lastJumpState = false;
    private static int jumpCooldownTicks = 0;
    private static Vec3 currentVelocity = Vec3.ZERO;
    /**
     * Roll is the player-driven barrel roll in degrees and is kept within -180..180. Bank is an
     * automatic tilt that follows yaw changes. The previous values are kept so rendering can
     * interpolate between ticks with the partial tick.
     */
    private static float roll = 0f, previousRoll = 0f, rollVelocity = 0f, bank = 0f, previousBank = 0f,
            lastFlightYaw = 0f;
    private static boolean flightYawReady = false;
    /**
     * The sonic boom fires once when speed crosses the threshold. It rearms only after speed falls
     * below 75% of the threshold, and it is also gated by a tick cooldown.
     */
    private static boolean boomArmed = true;
    private static int boomCooldown = 0;
    /**
     * Holds the roll the model showed when the packet arrived, the received target roll, the game
     * time of arrival and the reported velocity.
     */
    private record RemoteFlight(float before, float roll, long at, Vec3 velocity) {}

    /**
     * Maps entity ids to their latest flight snapshot. Once it holds more than 256 entries it is
     * emptied in one step rather than pruned.
     */
    private static final Map<Integer, RemoteFlight> REMOTE = new HashMap<>();

    /**
     * Drops packets whose roll or velocity is not finite, or whose squared speed is above
     * 1,000,000, meaning more than 1000 blocks per tick. A packet with flying false removes the
     * entity's entry.
     */
    public static void receiveVisual(FlightVisualPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Float.isFinite(packet.roll())
                || !Double.isFinite(packet.velocity().lengthSqr())
                || packet.velocity().lengthSqr() > 1_000_000) return;
        if (!packet.flying()) {
            REMOTE.remove(packet.entityId());
            return;
        }
        if (REMOTE.size() > 256) REMOTE.clear();
        Entity entity = mc.level.getEntity(packet.entityId());
        // Starting from the roll currently shown lets the model ease from where it is instead of
        // snapping. An entity that is not loaded starts directly at the target.
        float before = entity == null ? packet.roll() : modelRoll(entity, 1.0f);
        REMOTE.put(packet.entityId(), new RemoteFlight(before, packet.roll(), mc.level.getGameTime(), packet.velocity()));
    }

    public static boolean visualFlight(Entity player) {
        Minecraft mc = Minecraft.getInstance();
        if (player == mc.player) return isFlying;
        RemoteFlight state = REMOTE.get(player.getId());
        // A snapshot counts as flying for 30 game ticks after it arrived. Stale entries are not
        // removed here; they just read as not flying.
        return state != null && mc.level != null && mc.level.getGameTime() - state.at() < 30;
    }

    public static float modelRoll(Entity player, float partial) {
        if (player == Minecraft.getInstance().player) return getFlightRoll(partial);
        RemoteFlight state = REMOTE.get(player.getId());
        if (state == null) return 0.0f;
        // Wrapping picks the short way around. With before 170 and roll -170, the difference is 20
        // rather than -340.
        float difference = net.minecraft.util.Mth.wrapDegrees(state.roll() - state.before());
        // The blend input is elapsed ticks plus the partial tick, divided by 4. For example, 2
        // ticks after arrival it is 0.5 before easing.
        float progress = (float) AnimationKinematics.ease(
                (Minecraft.getInstance().level.getGameTime() - state.at() + partial) / 4.0);
        return state.before() + difference * progress;
    }

    public static float getFlightRoll(float partial) {
        // Roll and bank are interpolated separately and then summed. For example, previousRoll 10,
        // roll 20 and partial 0.5 give 15 plus the interpolated bank. The result is 0 whenever not
        // flying.
        return isFlying ? previousRoll + (roll - previousRoll) * partial + previousBank + (bank - previousBank) * partial : 0;
    }

    /**
     * Clearing flightYawReady makes the next flying tick take a fresh yaw baseline, so the first
     * tick cannot see a large stale yaw change as a turn.
     */
    private static void resetAttitude() {
        bank = previousBank = rollVelocity = roll = previousRoll = 0;
        boomArmed = true;
        boomCooldown = 0;
        flightYawReady = false;
    }

    /**
     * Losing the power also drops every remote snapshot and stops local flight without sending a
     * packet.
     */
    public static void setFrostfirePower(boolean active) {
        hasFrostfirePower = active;
        if (!active) {
            resetAttitude();
            REMOTE.clear();
        }
        if (!active) {
            isFlying = false;
            currentVelocity = Vec3.ZERO;
        }
    }
    public static boolean hasFrostfirePower() {
        // The power also counts as present when either frostfire flight key is borrowed through
        // TheftClient.
        return hasFrostfirePower || TheftClient.borrowed("frostfire.flight")
                || TheftClient.borrowed("frostfire.jet");
    }
    public static void acceptFlight(boolean active) {
        isFlying = active;
        if (!active) { currentVelocity = Vec3.ZERO; resetAttitude(); }
    }
    /**
     * Rolling means flying with roll enabled and exactly one of the left and right keys held.
     */
    public static boolean isRolling() {
        Minecraft mc = Minecraft.getInstance();
        return isFlying && PowerSettings.b("frostfire.flight.roll_enabled")
                && mc.options.keyLeft.isDown() != mc.options.keyRight.isDown();
    }
    public static boolean isFlying() { return isFlying; }
    public static Vec3 getFlightVelocity(Entity player) {
        if (player == Minecraft.getInstance().player) return currentVelocity;
        RemoteFlight state = REMOTE.get(player.getId());
        // Without a snapshot, the entity's own delta movement is used.
        return state == null ? player.getDeltaMovement() : state.velocity();
    }
    public static Vec3 getCurrentVelocity() { return currentVelocity; }
    public static void handleSpacePress() {
        // Space is handled by actual key press in tickClient
    }
    public static void tickClient(Minecraft mc) {
        // Flight is stopped here, and the server told once, only if it was active.
        if (!hasFrostfirePower() || mc.player == null || mc.level == null || !mc.player.isAlive()
                || mc.player.isSpectator() || ClientTimeState.isFrozen()) {
            if (isFlying) {
                isFlying = false;
                currentVelocity = Vec3.ZERO;
                PacketDistributor.sendToServer(new FrostfireFlightPacket(false));
            }
            resetAttitude();
            lastJumpState = false;
            jumpCooldownTicks = 0;
            return;
        }
        // lastJumpState takes the live key so that a jump held through grounding does not count as
        // a fresh press afterwards.
        if (CataclysmGroundingClient.active()) {
            if (isFlying) PacketDistributor.sendToServer(new FrostfireFlightPacket(false));
            isFlying = false; currentVelocity = Vec3.ZERO; resetAttitude();
            lastJumpState = mc.options.keyJump.isDown(); jumpCooldownTicks = 0; return;
        }
        // The first fresh press opens a window of N ticks. A second press toggles flight if the
        // decremented counter is still above 0, so with N = 7 a press up to 6 ticks later counts.
        if (jumpCooldownTicks > 0) jumpCooldownTicks--;
        boolean jumpPressed = mc.options.keyJump.isDown();
        // Only a rising edge of the jump key counts, and only while no screen is open.
        if (mc.gui.screen() == null && jumpPressed && !lastJumpState) {
            if (jumpCooldownTicks > 0) {
                isFlying = !isFlying;
                PacketDistributor.sendToServer(new FrostfireFlightPacket(isFlying));
                // Landing forces standing so the flight pose does not linger.
                if (!isFlying) mc.player.setPose(net.minecraft.world.entity.Pose.STANDING);
                jumpCooldownTicks = 0;
            } else jumpCooldownTicks = PowerSettings.i("frostfire.general.tick_client_tick_client_ticks");
        }
        lastJumpState = jumpPressed;
        LocalPlayer player = mc.player;
        if (!isFlying) {
            currentVelocity = Vec3.ZERO;
            // Clears a fall-flying pose left over from flight.
            if (player.getPose() == net.minecraft.world.entity.Pose.FALL_FLYING) {
                player.setPose(net.minecraft.world.entity.Pose.STANDING);
            }
            resetAttitude(); return;
        }
        // Resetting fall distance every flying tick keeps flight from building up fall damage.
        player.resetFallDistance();
        Vec3 look = player.getLookAngle();
        double yaw = Math.toRadians(player.getYRot());
        // This is the horizontal right vector from yaw; yaw 0 gives (-1, 0, 0).
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // Movement keys are ignored while a screen is open.
        boolean controls = mc.gui.screen() == null;
        boolean forward = controls && mc.options.keyUp.isDown();
        boolean back = controls && mc.options.keyDown.isDown();
        boolean left = controls && mc.options.keyLeft.isDown();
        boolean rightKey = controls && mc.options.keyRight.isDown();
        boolean ascend = controls && mc.options.keyJump.isDown();
        boolean descend = controls && mc.options.keyShift.isDown();
        boolean afterburner = controls && (mc.options.keySprint.isDown() || player.isSprinting());
        // Stores the previous values before any change so getFlightRoll interpolates across
        // exactly this tick.
        previousRoll = roll; previousBank = bank;
        boolean rollEnabled = PowerSettings.b("frostfire.flight.roll_enabled");
        boolean rolling = rollEnabled && left != rightKey;
        float rollInput = rollEnabled ? (rightKey ? 1 : 0) - (left ? 1 : 0) : 0;
        // Roll velocity moves 24% of the way toward input times roll_speed each tick and drops to
        // 0 the moment input stops. With speed 10 from rest, it goes 2.4, then 4.22.
        rollVelocity = rollInput == 0 ? 0 : rollVelocity + (rollInput * PowerSettings.f("frostfire.flight.roll_speed") - rollVelocity) * 0.24f;
        if (rollEnabled) roll += rollVelocity;
        else { rollVelocity = 0; roll += net.minecraft.util.Mth.wrapDegrees(-roll) * 0.2f;
            if (Math.abs(roll) < 0.01f) roll = 0; }
        // Shifting roll and previousRoll together keeps the interpolation between them from
        // sweeping a full turn.
        if (roll > 180) { roll -= 360; previousRoll -= 360; }
        if (roll < -180) { roll += 360; previousRoll += 360; }
        // The yaw change is 0 on the first tick after a reset, because there is no baseline yet.
        float yawChange = flightYawReady ? net.minecraft.util.Mth.wrapDegrees(player.getYRot() - lastFlightYaw) : 0;
        lastFlightYaw = player.getYRot(); flightYawReady = true;
        // Target bank is the yaw change scaled by speed × 1.8, capped at 4, then clamped to ±38
        // degrees, and it is 0 while rolling. For example, 5 degrees of yaw at speed 1 gives 9.
        float targetBank = rolling ? 0 : net.minecraft.util.Mth.clamp(
                yawChange * (float) Math.min(4.0, currentVelocity.length() * 1.8), -38, 38);
        // Bank closes 16% of the gap each tick.
        bank += (targetBank - bank) * 0.16f;
        double angle = Math.toRadians(roll);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // bodyUp is perpendicular to right and look. The rolled axes rotate right and up by the
        // roll angle and place the boom rings and nozzles.
        Vec3 bodyUp = right.cross(look).normalize();
        Vec3 rolledRight = right.scale(cos).subtract(bodyUp.scale(sin));
        Vec3 rolledUp = bodyUp.scale(cos).add(right.scale(sin));
        // The combined roll plus bank is sent every fourth tick.
        if (player.tickCount % 4 == 0)
            PacketDistributor.sendToServer(new FrostfireFlightPacket(true, net.minecraft.util.Mth.wrapDegrees(roll + bank)));
        Vec3 moveIntent = FrostfireFlightDynamics.directionalIntent(
                look, right, forward, back, left, rightKey, rollEnabled);
        if (ascend) moveIntent = moveIntent.add(0, PowerSettings.d("frostfire.general.tick_client_add"), 0);
        if (descend) moveIntent = moveIntent.add(0, -PowerSettings.d("frostfire.general.tick_client_add_2"), 0);
        // Blocked components are zeroed before stepping, so a collision does not keep pushing into
        // the block.
        if (player.horizontalCollision) currentVelocity = new Vec3(0, currentVelocity.y, 0);
        if (player.verticalCollision) currentVelocity = new Vec3(currentVelocity.x, 0, currentVelocity.z);
        currentVelocity = FrostfireFlightDynamics.step(currentVelocity, moveIntent,
                PowerSettings.d("frostfire.flight.max_speed_kmh"),
                PowerSettings.d("frostfire.flight.cruise_speed_kmh"),
                afterburner,
                PowerSettings.d("frostfire.flight.acceleration"),
                PowerSettings.d("frostfire.flight.steering"),
                PowerSettings.d("frostfire.flight.braking"));
        // The fall-flying pose is used above 0.2 blocks per tick, since 0.2 squared is 0.04.
        player.setPose(currentVelocity.lengthSqr() > 0.04
                ? net.minecraft.world.entity.Pose.FALL_FLYING
                : net.minecraft.world.entity.Pose.STANDING);
        player.setDeltaMovement(currentVelocity);
        if (player.tickCount % PowerSettings.i("frostfire.general.tick_client_if") == 0) {
            double kmh = FrostfireFlightDynamics.kmh(currentVelocity);
            if (afterburner) player.sendOverlayMessage(Component.literal(
                    "§6Afterburner §f" + String.format("%.1f", kmh) + " km/h"));
            else if (moveIntent.lengthSqr() > 1.0e-4) player.sendOverlayMessage(ControlHints.component(
                    "§bThermal flight §f" + String.format("%.1f", kmh) + " km/h §7[Sprint: Boost | A/D: "
                            + (rollEnabled ? "Roll" : "Strafe") + "]"));
            else player.sendOverlayMessage(ControlHints.component(
                    "§bThermal hover §7[W/S: Thrust | A/D: " + (rollEnabled ? "Roll" : "Strafe") + "]"));
        }
        if (boomCooldown > 0) boomCooldown--;
        double threshold = PowerSettings.d("frostfire.flight.sonic_threshold");
        double speed = currentVelocity.length();
        // With threshold 2, the boom rearms below 1.5 and fires at 2 or more. After firing, the
        // cooldown blocks another boom for 60 ticks.
        if (speed < threshold * 0.75) boomArmed = true;
        if (boomArmed && boomCooldown == 0 && speed >= threshold) {
            boomArmed = false; boomCooldown = 60;
            com.selvonex.selvonex.client.PowerAudioClient.playLocal(
                    "frostfire.flight", 2, player.position(), 1.1f, 0.85f);
            if (PowerSettings.b("global.gameplay.animations_enabled")) for (int ring = 0; ring < 3; ring++)
            for (int i = 0; i < 48; i++) {
                // Each ring has 48 points spaced 7.5 degrees apart. The three rings use radii 0.8,
                // 1.1 and 1.4 in the rolled right-up plane, 0.9 above the feet. Particles drift
                // outward and slightly backward.
                double a = i * Math.PI / 24;
                Vec3 radial = rolledRight.scale(Math.cos(a)).add(rolledUp.scale(Math.sin(a)));
                Vec3 at = player.position().add(0, 0.9, 0).add(radial.scale(0.8 + ring * 0.3));
                Vec3 outward = radial.scale(0.28 + ring * 0.09).subtract(look.scale(0.12));
                mc.level.addParticle(ParticleTypes.CLOUD,
                        at.x, at.y, at.z, outward.x, outward.y, outward.z);
            }
        }
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        int detail = PowerSettings.i("frostfire.flight.trail_particles");
        // Thrust points opposite the velocity at half a block's length. Below speed 0.12 it points
        // straight down.
        Vec3 thrust = speed > 0.12 ? currentVelocity.normalize().scale(-0.5) : new Vec3(0, -0.35, 0);
        Vec3 center = player.position().add(0, 0.85, 0);
        for (int side : new int[] { -1, 1 }) for (int i = 0; i < detail; i++) {
            // Particles are spaced along the thrust. With detail 4, i = 2 and afterburner on, the
            // length is 2.4 × 2 / 4 = 1.2.
            double length = (afterburner ? 2.4 : 1.2) * i / Math.max(1, detail);
            // Two nozzles sit 0.34 either side along the rolled right axis. The left side emits
            // snowflakes and the right side flames.
            Vec3 nozzle = center.add(rolledRight.scale(side * 0.34)).add(thrust.scale(length));
            double flicker = 0.035 * Math.sin(player.tickCount * 1.8 + i * 2.4);
            nozzle = nozzle.add(rolledUp.scale(flicker));
            // Every trail point spawns on every third tick. The first point also spawns an extra
            // half-speed particle every sixth tick.
            if (player.tickCount % 3 == 0)
                mc.level.addParticle(side < 0 ? ParticleTypes.SNOWFLAKE : ParticleTypes.SMALL_FLAME,
                        nozzle.x, nozzle.y, nozzle.z, thrust.x, thrust.y, thrust.z);
            if (i == 0 && player.tickCount % 6 == 0)
                mc.level.addParticle(side < 0 ? ParticleTypes.SNOWFLAKE : ParticleTypes.SMALL_FLAME,
                        nozzle.x, nozzle.y, nozzle.z, thrust.x * 0.5, thrust.y * 0.5, thrust.z * 0.5);
        }
    }
}
