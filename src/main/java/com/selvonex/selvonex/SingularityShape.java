package com.selvonex.selvonex;

/** Age-based shape curves for Space Singularity. */
public final class SingularityShape {
    public static final int LIFETIME = 160;

    private SingularityShape() {}

    /** Core radius, growing linearly from 3.5 to 7 over the lifetime. */
    public static double coreRadius(float age) {
        // The ratio is clamped, so the radius stays between 3.5 and 7. For example, age 80 gives
        // 3.5 + 0.5 × 3.5 = 5.25.
        return 3.5 + Math.clamp((double) age / LIFETIME, 0D, 1D) * 3.5D;
    }

    /** Collapse progress over the last 20 ticks of the lifetime. */
    public static float collapse(float age) {
        // The argument runs from 0 at tick 140 to 1 at tick 160, which equals LIFETIME.
        return HellfireShape.smooth((age - 140F) / 20F);
    }

    /** Rendered radius: a short materialisation at the start, shrinking away during the collapse. */
    public static double visibleRadius(float age) {
        double grown = 0.12D + 0.88D * HellfireShape.smooth(age / 20F);
        // The 0.015 floor keeps the radius above zero when the collapse completes.
        return coreRadius(age) * grown * Math.max(0.015D, 1F - collapse(age));
    }

    /** Cast gesture curve. */
    public static float gesture(float age) {
        return HellfireShape.smooth(age / 5F) * (1F - HellfireShape.smooth((age - 10F) / 14F));
    }
}
