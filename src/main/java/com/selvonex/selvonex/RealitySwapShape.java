/*
 * Age-driven curves for the reality swap visuals, each built from HellfireShape.smooth ramps;
 * gesture, fade and link multiply a rising ramp by one minus a later falling ramp and return 0 for
 * negative ages.
 */
package com.selvonex.selvonex;

public final class RealitySwapShape {
    private RealitySwapShape() {}

    public static float gesture(float age) {
        if (age < 0F) return 0F;
        return HellfireShape.smooth(age / 4F)
                * (1F - HellfireShape.smooth((age - 20F) / 8F));
    }

    public static float fade(float age) {
        if (age < 0F) return 0F;
        return HellfireShape.smooth(age / 3F)
                * (1F - HellfireShape.smooth((age - 22F) / 14F));
    }

    /**
     * Unlike the other three curves, this one has no negative-age check and no falling ramp.
     */
    public static float opening(float age) { return HellfireShape.smooth(age / 9F); }
    public static float link(float age) {
        if (age < 0F) return 0F;
        return HellfireShape.smooth(age / 4F)
                * (1F - HellfireShape.smooth((age - 12F) / 10F));
    }
}
