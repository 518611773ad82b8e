package com.selvonex.selvonex;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** Pure timing and validation helpers for strata visuals. */
public final class StrataShape {
	private StrataShape() {}

	/** Returns visual pose amount: 0 before age 0, rising over 4 ticks and fading after 24 ticks. */
	public static float gesture(float age) {
		if (age < 0) return 0;
		// The fade term begins at age 24 and spans 8 ticks, independently of the 4-tick rise.
		return HellfireShape.smooth(age / 4f) * (1 - HellfireShape.smooth((age - 24f) / 8f));
	}

	/** Opening amount, ramping from age 10 over the next 10 ticks. */
	public static float opening(float age) {
		return HellfireShape.smooth((age - 10f) / 10f);
	}

	/** Rejects packets before they can instantiate unbounded visual state or crash a frame sampler. */
	public static boolean valid(StrataVisualPacket p, long now) {
		// Kind must be 0 or 1, and the origin must lie within 1e8 blocks. A packet may be at most
		// 72_000 ticks old. Its sample time may be up to 2 ticks ahead of the local clock or 16
		// ticks behind it.
		if (p.kind() < 0 || p.kind() > 1 || !Double.isFinite(p.origin().lengthSqr()) || p.origin().lengthSqr() > 1.0e16
			|| p.born() > p.sampled() || p.sampled() - p.born() > 72_000L || p.sampled() > now + 2L || p.sampled() < now - 16L) return false;
		// Announcements must be sampled within 2 ticks of birth and can never also be ended.
		if (p.announce() && (p.sampled() - p.born() > 2L || p.ended())) return false;
		// Arena packets carry radius and wall height in 0..128, and walls require a finished
		// floor. Pillar packets must leave every arena field at zero.
		if (p.kind() == 1) { if (!p.columns().isEmpty() || p.radius() < 0 || p.radius() > 128 || p.wallHeight() < 0 || p.wallHeight() > 128 || (p.wallHeight() > 0 && !p.floorFinished()) || p.material() < 1 || net.minecraft.world.level.block.Block.stateById(p.material()).isAir()) return false; } else if (p.radius() != 0 || p.wallHeight() != 0 || p.floorFinished() || p.material() != 0 || p.headMask() != 0L) return false;
		java.util.HashSet<net.minecraft.core.BlockPos> bases = new java.util.HashSet<>();
		for (StrataVisualPacket.Column c : p.columns()) {
			double dx = c.base().getX() + 0.5 - p.origin().x, dz = c.base().getZ() + 0.5 - p.origin().z;
			// Duplicate bases are rejected, and the horizontal reach is 2100 blocks, since 2100
			// squared is 4.41e6. Values must satisfy 0 <= height <= target <= 153.
			if (!bases.add(c.base()) || dx*dx+dz*dz > 4.41e6
				|| Math.abs(c.base().getY() - p.origin().y) > 4096.0 || c.target() < 1 || c.target() > 153
				|| c.height() < 0 || c.height() > c.target() || (c.mask() & ~0b11111) != 0 || c.mask() < 0) return false;
		}
		// An empty column list passes.
		return true;
	}
}
