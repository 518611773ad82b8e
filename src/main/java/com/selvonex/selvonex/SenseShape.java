package com.selvonex.selvonex;

/** Age-based animation curves for Spider-Sense. */
public final class SenseShape {
    private SenseShape() {}

    /** Hand gesture: quick rise, decaying after tick 20. */
    public static float gesture(float age) {
        if (age < 0F) return 0F;
        return HellfireShape.smooth(age / 4F)
                * (1F - HellfireShape.smooth((age - 20F) / 8F));
    }

    /** Overall intensity: fades in, then releases smoothly after tick 22. */
    public static float fade(float age) {
        if (age < 0F) return 0F;
        return HellfireShape.smooth(age / 3F)
                * (1F - HellfireShape.smooth((age - 22F) / 14F));
    }

    /** Opening widens over 9 ticks and eases back slightly late in the effect. */
    public static float opening(float age) {
        return HellfireShape.smooth(age / 9F)
                * (1F - 0.15F * HellfireShape.smooth((age - 22F) / 14F));
    }

    /** Sine pulse for the given beat; beats start 6 ticks apart and last 14 ticks. */
    public static float pulse(float age, int beat) {
        // Beat n starts at tick 9 + 6n and spans 14 ticks. For example, beat 2 runs from age 21 to
        // 35.
        float t = (age - 9F - beat * 6) / 14F;
        // Outside its window a beat contributes nothing. The open upper bound keeps the end tick
        // at 0 rather than sin(π).
        if (t < 0F || t >= 1F) return 0F;
        // Peaks at 1 halfway through the beat, 7 ticks after it starts.
        return (float) Math.sin(t * Math.PI);
    }
}
