/*
 * Envelope curves of age for the timeline-anchor visual, following the same rise-times-fall
 * pattern as the time-speed curves.
 */
package com.selvonex.selvonex;

public final class TimelineAnchorShape {
    private TimelineAnchorShape() {
    }

    public static float gesture(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 4f)
                * (1f - HellfireShape.smooth((age - 20f) / 8f));
    }

    public static float fade(float age) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 3f)
                * (1f - HellfireShape.smooth((age - 21f) / 15f));
    }

    public static float settle(float age) {
        // The argument is 0 at age 6 and reaches 1 at age 16.
        return HellfireShape.smooth((age - 6f) / 10f);
    }
}
