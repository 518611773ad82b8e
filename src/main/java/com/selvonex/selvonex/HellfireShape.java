/*
 * Timing and pose math for a channelled fire cast, all derived from a tick count and holding no
 * state. smooth is a clamped smoothstep that turns ticks 20–34 into convergence and ticks 40–44
 * into release. handTarget mixes the two into a hand offset in sixteenths of a block, and
 * handPosition places that offset around the eye in world space.
 */
package com.selvonex.selvonex;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class HellfireShape {
    public static final int IGNITION_TICKS = 20;
    public static final int CHARGE_TICKS = IGNITION_TICKS + 20;
    public static final int MAX_CHANNEL_TICKS = 20 * 60 * 60;
    public static final int HANDS_MEET_TICK = IGNITION_TICKS + 14;
    public static final double IMPACT_RADIUS = 4.5;
    public static final double STREAM_RADIUS = 1.5;
    /**
     * Matches the reach handTarget computes once the hands meet: x = 1.5 and shoulder 5 give
     * sqrt(65 − 12.25) = sqrt(52.75), divided by 16 to get blocks.
     */
    public static final double HAND_REACH = Math.sqrt(52.75) / 16.0;
    public static final double EYE_TO_SHOULDER = 0.244;

    private HellfireShape() {
    }

    public static float smooth(float value) {
        float p = Mth.clamp(value, 0.0f, 1.0f);
        return p * p * (3.0f - 2.0f * p);
    }

    public static float convergence(float ticks) {
        return smooth((ticks - IGNITION_TICKS) / (HANDS_MEET_TICK - IGNITION_TICKS));
    }

    public static float release(float ticks) {
        return smooth((ticks - CHARGE_TICKS) / 4.0f);
    }

    public static Vec3 handTarget(float ticks, float pitchDegrees, int side) {
        double x = side * Mth.lerp(convergence(ticks), 9.0f, 1.5f);
        double shoulderX = side * 5;
        // For side 1 the reach grows from 7 at x = 9 to about 7.26 at x = 1.5.
        double reach = Math.sqrt(65.0 - (x - shoulderX) * (x - shoulderX));
        double angle = Mth.lerp(release(ticks), -1.05f - 0.10f * convergence(ticks),
                -Mth.HALF_PI + pitchDegrees * Mth.DEG_TO_RAD);
        return new Vec3(x, reach * Math.cos(angle), reach * Math.sin(angle));
    }

    public static Vec3 handPosition(Player player, float ticks, float partialTick, int side) {
        Vec3 target = handTarget(ticks, player.getViewXRot(partialTick), side);
        Vec3 offset = new Vec3(target.x / 16.0, -EYE_TO_SHOULDER - target.y / 16.0, -target.z / 16.0)
                .yRot(-player.getViewYRot(partialTick) * Mth.DEG_TO_RAD);
        return player.getEyePosition(partialTick).add(offset);
    }

    public static Vec3 muzzle(Player player) {
        return player.getEyePosition().add(0.0, -EYE_TO_SHOULDER, 0.0).add(player.getLookAngle().scale(HAND_REACH));
    }

    public static double streamRadius(double distance) {
        // Gives 0.20 at distance 0 and 1.5 from distance 8 on; at distance 4 it is 0.20 + 1.30 ×
        // 0.5 = 0.85.
        return 0.20 + (STREAM_RADIUS - 0.20) * smooth((float)(distance / 8.0));
    }
}
