/*
 * Provides pure timing curves for the meteor visual, each keyed by age and built on
 * HellfireShape.smooth. The int constants give the gesture and afterglow lengths and the render
 * and cache limits.
 */
package com.selvonex.selvonex;

public final class MeteorShape {
    public static final int GESTURE = 30;
    public static final int AFTERGLOW = 24;
    public static final int MAX_RENDERED = 8;
    public static final int MAX_CACHED = 32;

    private MeteorShape() {
    }

    /**
     * The argument of rise reaches 1 at age 3; the argument of settle runs from 0 at age 15 to 1
     * at age 30, which matches GESTURE.
     */
    public static float gesture(float age) {
        float rise = HellfireShape.smooth(age / 3.0F);
        float settle = 1.0F - HellfireShape.smooth((age - 15.0F) / 15.0F);
        return rise * settle;
    }

    public static float fade(float age) {
        return 1.0F - HellfireShape.smooth(age / (float) AFTERGLOW);
    }

    public static double tailLength(float age) {
        return 24.0F * HellfireShape.smooth(age / 5.0F);
    }

    /**
     * Confines the delta to 0..5, so -2 becomes 0 and 7 becomes 5.
     */
    public static double prediction(double delta) {
        return Math.clamp(delta, 0.0D, 5.0D);
    }
}
