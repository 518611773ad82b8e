/*
 * Envelope and scaling helpers for the time-speed visual. gesture and fade return 0 for negative
 * age, and otherwise multiply a smooth rise by one minus a smooth fall.
 */
package com.selvonex.selvonex;

public final class TimeSpeedShape {
    private TimeSpeedShape() {
    }

    public static float gesture(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 4f)
                * (1f - HellfireShape.smooth((age - 20f) / 8f));
    }

    public static float fade(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 3f)
                * (1f - HellfireShape.smooth((age - 22f) / 14f));
    }

    public static float opening(float age) {
        return HellfireShape.smooth(age / 7f)
                * (1f - 0.3f * HellfireShape.smooth((age - 22f) / 14f));
    }

    public static int detailTier(int tier) {
        return Math.clamp(tier, 1, 4);
    }

    public static float intensity(int tier) {
        // The tier is clamped to 1..4, so intensity is 0.79, 0.86, 0.93 or 1.00. A tier of 0 gives
        // 0.79 and a tier of 9 gives 1.00.
        return 0.72f + detailTier(tier) * 0.07f;
    }

    public static double wakeLength(double speed) {
        // A NaN or infinite speed falls back to the base length of 1.2. Otherwise speed is clamped
        // to 0..2, giving 1.2 to 2.1; a speed of 1 gives 1.65.
        return !Double.isFinite(speed) ? 1.2D
                : 1.2D + Math.clamp(speed, 0, 2) * 0.45D;
    }
}
