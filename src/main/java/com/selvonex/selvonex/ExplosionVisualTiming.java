package com.selvonex.selvonex;

/**
 * Timing curves for the custom explosion bursts.
 */
public final class ExplosionVisualTiming {
    private ExplosionVisualTiming() {}

    public static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    /** Symmetric smooth acceleration/deceleration. */
    public static double ease(double value) {
        value = clamp(value);
        // Smoothstep, 3v² − 2v³, with zero slope at both ends. For example, 0.25 gives 0.15625 and
        // 0.5 gives 0.5.
        return value * value * (3 - 2 * value);
    }

    /**
     * Total visual lifetime in ticks.
     */
    public static int lifetime(int exponent) {
        return switch (exponent) {
            case 2 -> 15;
            case 3 -> 19;
            case 4 -> 12;
            case 5 -> 52;
            case 6, 7 -> 18;
            case 8 -> 100;
            case 0 -> 24;
            default -> 12;
        };
    }

    public static double growth(double age, int exponent) {
        int duration = exponent == 8 ? 17 : exponent == 5 ? 10 : 5;
        // Cubic ease-out that reaches 1 at the duration. For exponent 5, age 5 gives 1 − 0.5³ =
        // 0.875.
        return 1 - Math.pow(1 - clamp(age / duration), 3);
    }

    /** Flame intensity: quick rise from 0.7 to full, then fades out. */
    public static float fire(double age, int exponent) {
        int life = lifetime(exponent);
        // Exponents 8 and 5 use fixed flame ends (37 and 34) well inside their lifetimes. The
        // others use two thirds of the lifetime, so exponent 2 gives 15 × 0.66 = 9.9.
        double flameEnd = exponent == 8 ? 37 : exponent == 5 ? 34 : life * 0.66;
        double pulse = 0.7 + 0.3 * ease(age / 1.3);
        // Fading starts at 16% of flameEnd and reaches zero at flameEnd.
        double decay = 1 - ease((age - flameEnd * 0.16) / (flameEnd * 0.84));
        return (float) (pulse * decay);
    }

    /** 0→1→0 separate smoke envelope that continues after the flame dies. */
    public static float smoke(double age, int exponent) {
        int life = lifetime(exponent);
        double rise = ease(age / (life * 0.30));
        // Smoke is full from 30% to 58% of the lifetime, then fades to zero at the lifetime.
        double decay = 1 - ease((age - life * 0.58) / (life * 0.42));
        return (float) (rise * decay);
    }
}
