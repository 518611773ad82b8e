/*
 * Timing curves for the earth slam: a pose that eases out, a front that advances 0.85 per tick up
 * to 10, and a rock-lift arc.
 */
package com.selvonex.selvonex;

public final class EarthSlamShape {
    public static final int LIFETIME = 32;
    private EarthSlamShape() {}

    public static float pose(float age) {
        return 1 - HellfireShape.smooth((age - 2) / 18f);
    }

    public static float front(float age) {
        return Math.clamp(age * .85f, 0, 10f);
    }

    public static double rockLift(float progress, double height) {
        // A parabola that is zero at both ends and reaches height at progress 0.5. For example,
        // progress 0.25 gives 4 × 0.25 × 0.75 = 0.75 of the height. Progress outside (0,1) gives
        // 0.
        return progress <= 0 || progress >= 1 ? 0 : 4 * progress * (1 - progress) * height;
    }
}
