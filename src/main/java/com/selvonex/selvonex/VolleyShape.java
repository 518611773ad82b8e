/*
 * Shape curves for volley visuals, a tail length taken from distance, and a check that a received
 * VolleyVisualPacket holds values inside fixed bounds.
 */
package com.selvonex.selvonex;

import net.minecraft.world.phys.Vec3;

public final class VolleyShape {

    private VolleyShape() {}

    public static float gesture(float age) {
        return HellfireShape.smooth(age / 4f) * (1 - HellfireShape.smooth((age - 21f) / 11f));
    }

    public static float opening(float age) {
        return HellfireShape.smooth((age - 4f) / 12f);
    }

    public static double tail(double distance) {
        // The tail is clamped to between 0.5 and 7.5; a distance of 5 gives 2.4, and the cap is
        // reached at a distance of 13.5.
        return Math.min(7.5, Math.max(.5, (distance - 1) * .6));
    }

    /**
     * Rejects NaN, infinite values and any component whose size is over max.
     */
    private static boolean finite(Vec3 v, double max) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) <= max && Math.abs(v.y) <= max && Math.abs(v.z) <= max;
    }

    /**
     * The sample must be no more than 20 ticks ahead of now and less than 40 behind; announce
     * requires age 0, and only kind 0 may carry targets.
     */
    public static boolean valid(VolleyVisualPacket p, long now) {
        return finite(p.center(), 31_000_000) && finite(p.velocity(), 8)
                && finite(p.offset(), 4) && p.born() >= 0 && p.sampled() >= p.born()
                && p.sampled() <= now + 20 && now - p.sampled() < 40
                && p.age() >= 0 && p.age() <= 400 && p.kind() >= 0 && p.kind() <= 1
                && p.phase() >= 0 && p.phase() <= 4
                && p.normal() >= 0 && p.normal() < 6 && p.anchor() >= -1
                && p.targets().size() <= 24 && p.targets().stream().allMatch(t -> t.entity() >= 0)
                && (!p.announce() || p.age() == 0) && (p.kind() == 0 || p.targets().isEmpty());
    }
}
