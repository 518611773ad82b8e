/*
 * Timing constants and easing curves for the affliction effect; the curves are built from
 * HellfireShape.smooth, and the per-kind rules give kind 3 a longer life and a higher tier cap
 * than kinds 0 to 2.
 */
package com.selvonex.selvonex;

public final class AfflictionShape {
    public static final int GESTURE = 32;
    public static final int CAST = 48;
    public static final int RELEASE = 12;
    public static final int MAX_RENDERED = 16;
    private AfflictionShape() {}

    public static boolean validKind(int kind) { return kind >= 0 && kind <= 3; }

    /**
     * Kind 3 lasts 1200 ticks; every other kind lasts 8 * 20 = 160.
     */
    public static int lifetime(int kind) { return kind == 3 ? 1200 : 8 * 20; }

    public static int maximumTier(int kind) { return kind == 3 ? 2 : 1; }

    public static float wakeLength(double speed) {
        // Non-finite speeds and speeds above 1.5 give no wake; speed 0.1 gives (0.1 - 0.015) * 12
        // = 1.02, which is inside the 0..2.4 clamp.
        return !Double.isFinite(speed) || speed > 1.5 ? 0.0F
            : (float) Math.clamp((speed - 0.015) * 12.0, 0.0, 2.4);
    }

    public static float gesture(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 5)
            * (1 - HellfireShape.smooth((age - 24) / 8));
    }

    public static float cast(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 4)
            * (1 - HellfireShape.smooth((age - 28) / 20));
    }

    public static float opening(float age) { return HellfireShape.smooth((age - 11) / 12); }

    public static float release(float age) { return age < 0 ? 1 : 1 - HellfireShape.smooth(age / 12); }
}
