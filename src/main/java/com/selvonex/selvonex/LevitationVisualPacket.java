/*
 * Defines the network payload for one levitation cast: ids for the cast and caster, an origin, a
 * sample time, an announce flag and at most 64 targets. STREAM_CODEC writes the fields in a fixed
 * order and reads them back in the same order. Both the decoder and the constructor enforce the
 * target limit.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record LevitationVisualPacket(UUID cast, UUID caster, Vec3 origin, long sampled, boolean announce, List<Target> targets) implements CustomPacketPayload {
	// Upper bound on targets, enforced both when decoding and when constructing.
	public static final int MAX_TARGETS = 64;
	public static final Type<LevitationVisualPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "levitation_visual"));
	public static final StreamCodec<FriendlyByteBuf, LevitationVisualPacket> STREAM_CODEC = StreamCodec.of((b, p) -> {
		b.writeUUID(p.cast());
		b.writeUUID(p.caster());
		Vec3.STREAM_CODEC.encode(b, p.origin());
		b.writeLong(p.sampled());
		b.writeBoolean(p.announce());
		// The count goes ahead of the targets as a varint so the decoder can check it before
		// reading entries.
		b.writeVarInt(p.targets().size());
		for (var t : p.targets()) {
			b.writeVarInt(t.entityId());
			b.writeUUID(t.uuid());
			b.writeVarInt(t.remaining());
			b.writeVarInt(t.tier());
		}
	}, b -> {
		var cast = b.readUUID();
		var caster = b.readUUID();
		Vec3 origin = Vec3.STREAM_CODEC.decode(b);
		var sampled = b.readLong();
		var announce = b.readBoolean();
		var count = b.readVarInt();
		// A negative or oversized count is rejected before the ArrayList is sized from it.
		if (count < 0 || count > MAX_TARGETS) throw new IllegalArgumentException("Invalid visual target count");
		var targets = new ArrayList<Target>(count);
		for (int i = 0; i < count; i++) {
			targets.add(new Target(b.readVarInt(), b.readUUID(), b.readVarInt(), b.readVarInt()));
		}
		return new LevitationVisualPacket(cast, caster, origin, sampled, announce, targets);
	});

	public LevitationVisualPacket {
		// Copying first means later changes to the caller's list cannot alter the packet, and
		// List.copyOf also throws on null elements.
		targets = List.copyOf(targets);
		if (targets.size() > MAX_TARGETS) throw new IllegalArgumentException("Too many visual targets");
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public record Target(int entityId, UUID uuid, int remaining, int tier) {}
}
