/*
 * Timing curves for the icicle barrage visual: phase 0 lasts 36 ticks and any other phase lasts
 * 22. Each curve is 0 before age 0, eases in and then eases out.
 */
package com.selvonex.selvonex;

public final class IcicleBarrageShape {
    private IcicleBarrageShape() {}
    public static int lifetime(int phase) { return phase == 0 ? 36 : 22; }
    public static float gesture(float age) { return age < 0 ? 0 : HellfireShape.smooth(age / 4f) * (1 - HellfireShape.smooth((age - 20f) / 8f)); }
    public static float fade(float age) { return age < 0 ? 0 : HellfireShape.smooth(age / 3f) * (1 - HellfireShape.smooth((age - 22f) / 14f)); }
    public static float shatter(float age) { return age < 0 ? 0 : HellfireShape.smooth(age / 2f) * (1 - HellfireShape.smooth((age - 8f) / 14f)); }
}
