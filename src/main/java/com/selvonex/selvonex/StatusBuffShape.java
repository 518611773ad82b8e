package com.selvonex.selvonex;

/** Pure timing law for short-lived Status self-buff gestures. Effects remain authoritative. */
public final class StatusBuffShape {
    /**
     * HAND_TICKS equals 24 + 8, where the gesture falloff ends. LIFETIME equals 28 + 20, where the
     * fade falloff ends. Change each pair together.
     */
    public static final int LIFETIME = 48, HAND_TICKS = 32;

    private StatusBuffShape() {}

    /** Lift -> focus -> release; the hands settle before the aura finishes fading. */
    public static float gesture(float age) {
        if (age < 0f) return 0f;
        return HellfireShape.smooth(age / 5f) * (1f - HellfireShape.smooth((age - 24f) / 8f));
    }

    /** Aura brightness that rises on cast and returns to zero at expiry. */
    public static float fade(float age) {
        if (age < 0f) return 0f;
        return HellfireShape.smooth(age / 4f) * (1f - HellfireShape.smooth((age - 28f) / 20f));
    }

    /** Release progress, ramping between ticks 13 and 24. */
    public static float release(float age) { return HellfireShape.smooth((age - 13f) / 11f); }

    /**
     * Only kinds 0 (Strength/Haste) and 1 (Regeneration/Resistance) exist. Tier is amplifier + 1.
     */
    public static boolean valid(int kind, int tier) {
        return kind >= 0 && kind <= 1 && tier >= 1 && tier <= 256;
    }
}
