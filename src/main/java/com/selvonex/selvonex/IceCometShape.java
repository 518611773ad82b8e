/*
 * Easing helpers for an ice comet: prediction clamps elapsed time to 0..2, and nearScale ramps
 * from 0 to 1 between distances 0.45 and 3.05.
 */
package com.selvonex.selvonex;

public final class IceCometShape {
    private IceCometShape() {
    }

    public static double prediction(double elapsed) {
        return Math.clamp(elapsed, 0.0, 2.0);
    }

    public static double nearScale(double distance) {
        return Math.clamp((distance - 0.45) / 2.60, 0.0, 1.0);
    }

    public static float gesture(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 2.0f) * (1 - HellfireShape.smooth((age - 12.0f) / 8.0f));
    }
}
