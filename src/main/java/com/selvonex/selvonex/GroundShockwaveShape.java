package com.selvonex.selvonex;

/** Pure timing and radius curves for the ground shockwave. */
public final class GroundShockwaveShape {
    private GroundShockwaveShape() {
    }

    public static float gesture(float age) {
        if (age < 0) return 0f;
        // Rises over the first 2 ticks, holds, then falls from age 18 to 28.
        return HellfireShape.smooth(age / 2f) * (1f - HellfireShape.smooth((age - 18f) / 10f));
    }

    public static float strike(float age) {
        // Moves from 0 to 1 between age 2 and age 6.
        return HellfireShape.smooth((age - 2f) / 4f);
    }

    public static float fade(float age) {
        if (age < 0) return 0f;
        // Rises like gesture but fades over twice as long, ending at age 36.
        return HellfireShape.smooth(age / 2f) * (1f - HellfireShape.smooth((age - 18f) / 18f));
    }

    /** Grows smoothly from 0.6 to 25 as age goes from 0 to 18. */
    public static double radius(float age) {
        return 0.6 + 24.4 * HellfireShape.smooth(age / 18f);
    }
}
