/*
 * Stateless curve helpers for animation timing. Several of the shapes combine the clamped quintic
 * ease, and spring moves a critically damped value toward a target in one closed-form step per
 * call.
 */
package com.selvonex.selvonex;

public final class AnimationKinematics {
    private AnimationKinematics() {}

    public static double ease(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    public static double envelope(double age, double end) {
        // Fades in over 2.5 and out over the last 7 before end; with end 20, age 10 gives ease(4)
        // * (1 - ease(-3/7)) = 1 * (1 - 0) = 1.
        return age < 0 || age >= end ? 0 : ease(age / 2.5) * (1 - ease((age - end + 7) / 7.0));
    }

    public static double impulse(double age, double peak, double decay) {
        if (age < 0) return 0;
        double x = age / Math.max(0.01, peak);
        // The 0.01 floors keep a zero peak or decay from dividing by zero; past the peak the value
        // decays from 1 toward 0.
        return x <= 1 ? ease(x) : Math.exp(-(age - peak) / Math.max(0.01, decay));
    }

    public static float life(double phase) {
        return (float) (ease(phase / 0.16) * (1 - ease((phase - 0.48) / 0.52)));
    }

    public static double turbulence(double time, double position, double seed) {
        // The amplitudes sum to 0.60 + 0.28 + 0.12 = 1, so the result stays within -1..1.
        return Math.sin(position * 1.7 - time * 0.31 + seed) * 0.60
            + Math.sin(position * 3.1 - time * 0.53 + seed * 2.3) * 0.28
            + Math.sin(position * 6.7 - time * 0.87 + seed * 4.1) * 0.12;
    }

    public static double ballistic(double ticks, double up, double gravity) {
        return up * ticks - 0.5 * gravity * ticks * ticks;
    }

    public record Spring(double position, double velocity) {}

    /** Critically damped catch-up with a stable closed-form solution for any frame rate. */
    public static Spring spring(double position, double velocity, double target, double ticks,
                         double omega) {
        if (ticks <= 0) return new Spring(position, velocity);
        double offset = position - target;
        // j sets the closed form (offset + j*ticks) * e^(-omega*ticks) so that it starts at the
        // given velocity; differentiating that form gives the returned velocity.
        double j = velocity + omega * offset;
        double e = Math.exp(-omega * ticks);
        return new Spring(target + (offset + j * ticks) * e,
            (velocity - omega * j * ticks) * e);
    }
}
