/*
 * Provides pure functions of their arguments. Kind 0 gets shorter gesture and release timings than
 * other kinds, and helper curves clamp prediction time and trail length. valid decides whether a
 * received LithicVisualPacket is plausible against the local game time.
 */
package com.selvonex.selvonex;

import java.util.HashSet;
import java.util.UUID;

// Gesture timing, prediction curves and packet checks for lithic
// visuals, kept free of rendering code.
public final class LithicShape {
	private LithicShape() {}

	public static int gestureTicks(int kind) {
		return kind == 0 ? 28 : 36;
	}

	public static int releaseTick(int kind) {
		return kind == 0 ? 16 : 24;
	}

	public static float gesture(float age, int kind) {
		if (age < 0f) return 0f;
		// Fades in over 4 ticks and fades out over 8 ticks starting at tick 20 for kind 0 or 28
		// otherwise, finishing at gestureTicks.
		return HellfireShape.smooth(age / 4f)
				* (1f - HellfireShape.smooth((age - (kind == 0 ? 20 : 28)) / 8f));
	}

	public static float release(float age, int kind) {
		return HellfireShape.smooth((age - releaseTick(kind)) / 5f);
	}

	public static double prediction(double elapsed) {
		// Non-finite elapsed time counts as 0.
		return Double.isFinite(elapsed) ? Math.clamp(elapsed, 0, 2) : 0;
	}

	public static double nearScale(double length) {
		return Double.isFinite(length) ? Math.clamp((length - 0.65) / 2.60, 0, 1) : 0;
	}

	public static double tail(double speed, double length) {
		if (!Double.isFinite(speed) || !Double.isFinite(length)) return 0;
		// Example: speed 2 and length 3.25 give min(4.8, 2.11) × 1 = 2.11.
		return Math.min(Math.min(7.0, Math.max(0, speed) * 2.4), Math.max(0, length) * 0.65)
				* nearScale(length);
	}

	public static boolean valid(LithicVisualPacket p, long now) {
		// The sample must lie between 2 ticks ahead and 12 ticks behind now (22 in phase 2), and
		// born must be at most 90 ticks before it. Announce is allowed only in phase 0 within 2
		// ticks of birth, and phases 2 and 3 carry neither members nor announce.
		if (p.kind() < 0 || p.kind() > 1
				|| p.phase() < 0
				|| p.phase() > 3
				|| p.born() > p.sampled() || p.born() < p.sampled() - 90
				|| p.sampled() > now + 2
				|| p.sampled() < now - (p.phase() == 2 ? 22 : 12)
				|| !Double.isFinite(p.center().lengthSqr()) || p.center().lengthSqr() > 1e16
				|| !Double.isFinite(p.extent().lengthSqr()) || !Double.isFinite(p.velocity().lengthSqr())
				|| p.velocity().lengthSqr() > 100 || p.extent().x < 0 || p.extent().y < 0
				|| p.extent().z < 0 || p.extent().x > 32 || p.extent().y > 32
				|| p.extent().z > 32
				|| p.phase() >= 2
						&& (!p.members().isEmpty() || p.announce())
				|| p.announce() && (p.phase() != 0
						|| p.sampled() - p.born() > 2)) return false;
		var ids = new HashSet<Integer>();
		var uuids = new HashSet<UUID>();
		for (var member : p.members()) {
			// A duplicate entity id or uuid rejects the whole packet, as does any member more than
			// 128 blocks from the centre or with velocity length above 10.
			if (member.entityId() < 0 || !ids.add(member.entityId())
					|| !uuids.add(member.uuid())
					|| !Double.isFinite(member.position().lengthSqr())
					|| member.position().distanceToSqr(p.center()) > 128 * 128
					|| !Double.isFinite(member.velocity().lengthSqr())
					|| member.velocity().lengthSqr() > 100) return false;
		}
		return true;
	}
}
