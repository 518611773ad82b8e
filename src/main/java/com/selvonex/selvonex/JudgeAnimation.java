/*
 * Age-driven curves for a lawbook animation, all built on a clamped smoothstep over doubles. The
 * book appears over 5 ticks and fades between ages 38 and 50, spins one full turn between 2 and
 * 10, and opens between 3 and 10. The two leaves then turn one after another.
 */
package com.selvonex.selvonex;

public final class JudgeAnimation {
    public static final int LEAVES = 2;
    private JudgeAnimation() {}

    public static float smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return (float) (x * x * (3.0 - 2.0 * x));
    }

    public static float book(double age) {
        return age < 0.0 ? 0.0f
            : smooth(age / 5.0) * (1.0f - smooth((age - 38.0) / 12.0));
    }

    public static float opening(double age) { return smooth((age - 3.0) / 7.0); }

    public static double spin(double age) { return Math.PI * 2.0 * smooth((age - 2.0) / 8.0); }

    public static double pageAngle(double age) {
        // About 1.536 rad while the book is closed, and 0.20 rad once it is fully open.
        return 0.20 + 1.3357963267948967 * (1.0f - opening(age));
    }

    public static float leafProgress(double age, int leaf) {
        // Leaf 0 turns over ages 10–16 and leaf 1 over ages 16–22, which is when selected becomes
        // true.
        return smooth((age - 10.0 - leaf * 6.0) / 6.0);
    }

    public record PagePoint(double side, double forward) {}

    public static PagePoint leafPoint(double age, int leaf, double fraction, double width) {
        double progress = leafProgress(age, leaf);
        double angle = pageAngle(age);
        // Swings the leaf from angle a to π − a, mirroring it across the spine, and bends it most
        // at mid-turn and mid-width.
        angle += (Math.PI - 2.0 * angle) * progress;
        angle += 0.18 * Math.sin(Math.PI * progress) * Math.sin(Math.PI * fraction);
        return new PagePoint(Math.cos(angle) * width * fraction, Math.sin(angle) * width * fraction);
    }

    public static double leafLift(double age, int leaf) {
        double progress = leafProgress(age, leaf);
        return 0.020 + 0.006 * (leaf == 0 ? 1.0 - progress : progress);
    }

    public static float expansion(double age) { return smooth((age - 22.0) / 18.0); }

    public static float collapse(double age) { return 1.0f - smooth(age / 12.0); }

    public static boolean selected(double age) { return age >= 22.0; }
}
