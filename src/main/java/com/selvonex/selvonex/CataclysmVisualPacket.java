/*
 * Network payload describing one Cataclysm visual. It carries two UUIDs, origin and direction
 * vectors, tick stamps for birth, sampling and phase start, and phase and charge counters. The
 * codec writes and reads these in one fixed order. valid lets a receiver check a packet against
 * its current tick.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record CataclysmVisualPacket(UUID id, UUID caster, Vec3 origin, Vec3 direction, long born, long sampled,
        long phaseStarted, int phase, int chargeTotal, int remaining)
		implements CustomPacketPayload {
	public static final Type<CataclysmVisualPacket> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("selvonex", "cataclysm_visual"));
	public static final StreamCodec<FriendlyByteBuf, CataclysmVisualPacket> CODEC = StreamCodec.of((b, p) -> {
		b.writeUUID(p.id());
		b.writeUUID(p.caster());
		Vec3.STREAM_CODEC.encode(b, p.origin());
		Vec3.STREAM_CODEC.encode(b, p.direction());
		b.writeLong(p.born());
		b.writeLong(p.sampled());
		b.writeLong(p.phaseStarted());
		b.writeVarInt(p.phase());
		b.writeVarInt(p.chargeTotal());
		b.writeVarInt(p.remaining());
	}, b -> new CataclysmVisualPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), Vec3.STREAM_CODEC.decode(b),
			b.readLong(), b.readLong(), b.readLong(), b.readVarInt(), b.readVarInt(), b.readVarInt()));

	public static boolean valid(CataclysmVisualPacket p, long now) {
		// Requires phase 0..3, a charge of at most 72,000 ticks, remaining within the charge, and
		// born <= phaseStarted <= sampled. sampled may be at most 2 ticks ahead of now and under
		// 16 behind. The origin must be within 1e8 blocks of zero, and the direction near unit
		// length.
		return p.phase() >= 0 && p.phase() <= 3 && p.chargeTotal() >= 0
				&& p.chargeTotal() <= 72_000 && p.remaining() >= 0
				&& p.remaining() <= p.chargeTotal() && p.born() >= 0
				&& p.phaseStarted() >= p.born() && p.phaseStarted() <= p.sampled()
				&& p.sampled() <= now + 2 && now - p.sampled() < 16
				&& Double.isFinite(p.origin().lengthSqr()) && p.origin().lengthSqr() < 1.0E16
				&& Double.isFinite(p.direction().lengthSqr())
				&& Math.abs(p.direction().lengthSqr() - 1.0) < 0.02
				&& (p.phase() != 0 || p.phaseStarted() == p.born()
						&& Math.abs(p.sampled() - p.born() + p.remaining() - p.chargeTotal()) <= 2)
				&& (p.phase() == 0 || p.phase() == 3
						|| p.remaining() == 0
								&& p.phaseStarted() - p.born() >= Math.max(0, p.chargeTotal() - 2));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
