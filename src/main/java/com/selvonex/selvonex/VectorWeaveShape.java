/*
 * Envelope curves over an age in ticks, each built from HellfireShape.smooth terms that rise and
 * then fade; lifetime gives 600 ticks for kind 0 and 200 ticks for any other kind.
 */
package com.selvonex.selvonex;

/**
 * Timing and envelope formulas for the vector weave visuals.
 */
public final class VectorWeaveShape {
    private VectorWeaveShape() {}
    public static int lifetime(int kind) { return kind == 0 ? 600 : 200; }
    public static float gesture(float age) {
        if (age < 0) return 0;
        // The rise term's argument reaches 1 at age 5, and the fade term's argument runs from 0 at
        // age 24 to 1 at age 32.
        return HellfireShape.smooth(age / 5f) * (1 - HellfireShape.smooth((age - 24f) / 8f));
    }
    public static float opening(float age) { return HellfireShape.smooth((age - 10f) / 12f); }
    public static float cast(float age) {
        if (age < 0) return 0;
        return HellfireShape.smooth(age / 4f) * (1 - HellfireShape.smooth((age - 28f) / 20f));
    }
    /**
     * The second term follows the ticks remaining rather than the age, so the curve drops as
     * remaining nears zero.
     */
    public static float sustain(float age, float remaining) {
        if (age < 0) return 0;
        return HellfireShape.smooth(age / 5f) * HellfireShape.smooth(remaining / 12f);
    }
    public static float hit(float age) {
        // Returns zero before age 0 and from age 10 on, whatever the smooth terms would give.
        if (age < 0 || age >= 10) return 0;
        return HellfireShape.smooth(age / 2f) * (1 - HellfireShape.smooth((age - 3f) / 7f));
    }
}
