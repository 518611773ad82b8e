/*
 * Curves and sizes for an impact web visual. unfurl rises as 1 − e^(−5t) over 8 ticks, with a 6.5%
 * wobble of three half-waves. fade holds at 1 until age 222 and reaches 0 at 240, and cageRadius
 * never drops below 0.36.
 */
package com.selvonex.selvonex;

public final class ImpactWebShape {
    public static final int GESTURE = 22;
    public static final int MAX_DRAWN = 32;
    public static final int MAX_HISTORY = 10;

    private ImpactWebShape() {}

    public static float gesture(float age) {
        return HellfireShape.smooth(age / 2.0f) * (1.0f - HellfireShape.smooth((age - 9.0f) / 13.0f));
    }

    public static double unfurl(float age) {
        double t = Math.clamp(age / 8.0f, 0.0f, 1.0f);
        return (1.0 - Math.exp(-5.0 * t))
                * (1.0 + 0.065 * Math.sin(t * Math.PI * 3.0));
    }

    public static double dartScale(double cameraDistance) {
        return Math.clamp((cameraDistance - 0.35) / 2.40, 0.0, 1.0);
    }

    public static float fade(float age) {
        return 1.0f - HellfireShape.smooth((age - 222.0f) / 18.0f);
    }

    public static double cageRadius(double width) {
        return Math.max(0.36, width * 0.58 + 0.12);
    }
}
