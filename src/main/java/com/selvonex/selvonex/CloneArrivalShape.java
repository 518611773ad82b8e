/*
 * Animation envelopes keyed by age in ticks, each built from HellfireShape.smooth ramps. gesture
 * rises over age/3 and falls over (age-18)/8; fade uses age/2 and (age-18)/16. Both return 0 for
 * negative age. opening ramps over (age-6)/14.
 */
package com.selvonex.selvonex;

public final class CloneArrivalShape {
    private CloneArrivalShape() {}

    public static float gesture(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 3f) * (1 - HellfireShape.smooth((age - 18) / 8f));
    }

    public static float fade(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 2f) * (1 - HellfireShape.smooth((age - 18) / 16f));
    }

    public static float opening(float age) {
        return HellfireShape.smooth((age - 6) / 14f);
    }
}
