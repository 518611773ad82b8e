/*
 * Time-based curves for the cleanse effect built from HellfireShape.smooth, plus a debris count
 * and an intensity taken from removed sites.
 */
package com.selvonex.selvonex;

public final class CleanseShape {
	private CleanseShape() {
	}

	public static float gesture(float elapsed) {
		// Negative elapsed time gives 0 before any curve is evaluated.
		if (elapsed < 0) {
			return 0;
		}
		float settle = HellfireShape.smooth(elapsed / 4f);
		float redesignation = 1 - HellfireShape.smooth((elapsed - 20f) / 8f);
		return settle * redesignation;
	}

	public static float fade(float elapsed) {
		if (elapsed < 0) {
			return 0;
		}
		float emergence = HellfireShape.smooth(elapsed / 3f);
		float dispersal = 1 - HellfireShape.smooth((elapsed - 23f) / 13f);
		return emergence * dispersal;
	}

	public static float opening(float elapsed) {
		return HellfireShape.smooth((elapsed - 4f) / 16f);
	}

	/** The removed-site count, clamped to 0..8. */
	public static int debris(int removedSites) {
		return Math.clamp(removedSites, 0, 8);
	}

	/** Intensity rises with the clamped removed-site count. */
	public static float intensity(int removedSites) {
		// Ranges from 0.6 to 1.0; for example, 3 sites give 0.75, and 12 sites clamp to 8 and give
		// 1.0.
		return 0.6f + debris(removedSites) * 0.05f;
	}
}
