/*
 * Supplies timing constants and easing curves for the levitation visual, built on
 * HellfireShape.smooth.
 */
package com.selvonex.selvonex;

// Timing and size curves for the levitation visual.
public final class LevitationShape {
	public static final int GESTURE = 26;
	public static final int RELEASE = 8;
	public static final int MAX_CASTS = 16;
	public static final int MAX_RENDERED = 24;

	private LevitationShape() {}

	public static float gesture(float age) {
		// The ramp-in spans ticks 0 to 3 and the fade spans ticks 12 to 26, which ends at GESTURE.
		return HellfireShape.smooth(age / 3f) * (1f - HellfireShape.smooth((age - 12f) / 14f));
	}

	public static float fade(float remaining) {
		return HellfireShape.smooth(remaining / (float) RELEASE);
	}

	public static double radius(double width) {
		// Example: width 0.6 gives 0.59, and narrow widths floor at 0.48.
		return Math.max(0.48, width * 0.65 + 0.20);
	}
}
