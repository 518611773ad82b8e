package com.selvonex.selvonex;

import net.minecraft.world.phys.Vec3;

/** Animation curves and packet validation for the spatial mantle. */
public final class SpatialMantleShape {
    private SpatialMantleShape() {}

    /** Hand gesture: quick rise, decaying after tick 20. */
    public static float gesture(float age) {
        return HellfireShape.smooth(age / 4F)
                * (1F - HellfireShape.smooth((age - 20F) / 12F));
    }

    /** Membrane opening, starting after 3 ticks. */
    public static float opening(float age) {
        // The argument is 0 at tick 3 and reaches 1 at tick 17.
        return HellfireShape.smooth((age - 3F) / 14F);
    }

    /** Velocity lean, capped at 0.65. */
    public static double echo(double speed) { return Math.min(.65D, Math.max(0D, speed * 1.5D)); }

    private static boolean finite(Vec3 v, double max) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) <= max && Math.abs(v.y) <= max && Math.abs(v.z) <= max;
    }

    /** Accepts only bounded, recent and consistent server samples. */
    public static boolean valid(SpatialMantlePacket p, long now) {
        // Samples may be at most 20 ticks ahead of the local clock and less than 40 ticks behind
        // it.
        return finite(p.center(), 31_000_000D) && finite(p.velocity(), 10_000D)
                && Float.isFinite(p.yaw()) && Float.isFinite(p.pitch())
                && Math.abs(p.yaw()) < 10_000_000F && Math.abs(p.pitch()) <= 180F
                && p.born() >= 0L && p.sampled() >= p.born() && p.sampled() <= now + 20L
                && now - p.sampled() < 40L
                && p.kind() >= 0 && p.kind() < 2 && p.phase() >= 0 && p.phase() < 2
                && p.remaining() >= 0 && p.remaining() <= 72_000
                && p.entity() >= 0
                && (!p.announce() || p.phase() == 0 && p.born() == p.sampled())
                && (p.phase() == 0 || p.remaining() == 0);
    }
}
