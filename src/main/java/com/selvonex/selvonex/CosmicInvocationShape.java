package com.selvonex.selvonex;

/**
 * Animation curves for the invocation, keyed by age in ticks: hand gesture, overall fade, a
 * release ramp, scale and rotation. The enabled flag changes only scale and turn.
 */
public final class CosmicInvocationShape {
    public static final int LIFETIME = 64;
    public static final int HAND_TICKS = 34;

    private CosmicInvocationShape() {}

    public static float gesture(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 5f) * (1 - HellfireShape.smooth((age - 25) / 9f));
    }

    public static float fade(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 4f) * (1 - HellfireShape.smooth((age - 36) / 28f));
    }

    public static float release(float age) {
        return HellfireShape.smooth((age - 13) / 11f);
    }

    public static float scale(float age, boolean enabled) {
        // When disabled, the scale sinks toward 10% over about 60 ticks instead of staying full.
        return HellfireShape.smooth(age / 6f) * (enabled ? 1 : 1 - .90f * HellfireShape.smooth(age / 60f));
    }

    public static double turn(float age, boolean enabled) {
        // Enabled turns at a steady 0.075 per tick. Disabled turns the other way and slows, with
        // the factor capped at 0.5. At age 64 that gives -64 × 0.075 × 0.5 = -2.4.
        return enabled ? age * .075 : -age * .075 * (1 - Math.clamp(age / 128f, 0, .5f));
    }
}
