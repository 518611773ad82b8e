/*
 * Curve and validation helpers for ember visuals. kind 0 uses a 20-tick gesture and kind 1 a
 * 32-tick one. The helpers clamp non-finite or out-of-range inputs to safe values. valid() checks
 * an incoming packet's kind, phase, finite size, age and timing before use.
 */
package com.selvonex.selvonex;

public final class EmberShape {
    private EmberShape() {}

    public static int gestureTicks(int kind) { return kind == 0 ? 20 : 32; }

    public static float gesture(float age, int kind) {
        return age < 0 ? 0 : HellfireShape.smooth(age / 3f)
                * (1 - HellfireShape.smooth((age - (kind == 0 ? 12 : 20)) / (kind == 0 ? 8f : 12f)));
    }

    /**
     * Clamped to 0..2, and NaN or infinity becomes 0.
     */
    public static double prediction(double elapsed) { return Double.isFinite(elapsed) ? Math.clamp(elapsed, 0, 2) : 0; }

    public static double nearScale(double distance) {
        // Ramps from 0 at distance 0.5 to 1 at 3.1.
        return Double.isFinite(distance) ? Math.clamp((distance - .5) / 2.6, 0, 1) : 0;
    }

    public static double tail(double age, double distance) {
        // Takes the smallest of 9, age × 1.8 and distance × 0.74, then scales by nearScale. At age
        // 10 and distance 5: min(9, 18, 3.7) = 3.7, times 1 = 3.7.
        return Math.min(Math.min(9, Math.max(0, age) * 1.8), Math.max(0, distance) * .74) * nearScale(distance);
    }

    public static float domainFade(double age) {
        return HellfireShape.smooth((float) age / 12f)
                * (1 - HellfireShape.smooth((float) (age - 188) / 12f));
    }

    /** Rejects malformed or out-of-range ember visual packets. */
    public static boolean valid(EmberVisualPacket p, long now) {
        // Kind 1 has no phase 1. Age is capped at 46 for kind 0 and 200 for kind 1. The sample may
        // be at most 2 ticks ahead, and at most 22, 12 or 25 ticks behind depending on phase and
        // kind. Age must match sampled minus born within 2.
        if (p.kind() < 0 || p.kind() > 1 || p.phase() < 0 || p.phase() > 2
                || (p.kind() == 1 && p.phase() == 1) || !Double.isFinite(p.center().lengthSqr())
                || !Double.isFinite(p.velocity().lengthSqr()) || p.center().lengthSqr() > 1.0E16
                || p.age() < 0 || p.age() > (p.kind() == 0 ? 46 : 200) || p.born() > p.sampled()
                || p.sampled() > now + 2 || p.sampled() < now - (p.phase() == 1 ? 22 : p.kind() == 0 ? 12 : 25)
                || Math.abs(p.sampled() - p.born() - p.age()) > 2) return false;
        double speed = p.velocity().lengthSqr();
        // Kind 0 must move with squared speed 0.01 to 100, which is 0.1 to 10 per tick. Kind 1
        // must be stationary.
        return p.kind() == 0 ? speed >= .01 && speed <= 100 : speed == 0;
    }
}
