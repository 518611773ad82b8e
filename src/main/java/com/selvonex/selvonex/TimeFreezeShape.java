/*
 * Fixed constants and envelope curves of age for the time-freeze visual.
 */
package com.selvonex.selvonex;

public final class TimeFreezeShape {
    public static final int DURATION = 600;
    public static final int GESTURE = 32;
    public static final int RELEASE = 12;
    public static final int MAX_RENDERED = 8;
    public static final double RADIUS = 50;

    private TimeFreezeShape() {
    }

    public static float gesture(float age) {
        // The rise term reaches its full argument at age 3. The fall term's argument runs from 0
        // at age 18 to 1 at age 32, which matches GESTURE.
        return HellfireShape.smooth(age / 3f) * (1f - HellfireShape.smooth((age - 18f) / 14f));
    }

    public static double waveRadius(float age) {
        return RADIUS * HellfireShape.smooth(age / 24f);
    }

    public static float release(float age) {
        return 1f - HellfireShape.smooth(age / 12f);
    }

    public static double handAngle(float age) {
        // t falls from 1 at age 0 to 0 at age 9 and is clamped after that. So the angle is -2π at
        // age 0, -π/2 at age 4.5 (t = 0.5), and 0 from age 9 on.
        double t = 1 - Math.clamp(age / 9f, 0, 1);
        return -2 * Math.PI * t * t;
    }
}
