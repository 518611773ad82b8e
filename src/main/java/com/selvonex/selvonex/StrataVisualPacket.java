/*
 * Carries one strata visual update from server to client: kind 0 holds pillar column samples, and
 * kind 1 holds arena settings with a 64-bit ring mask. The codec writes and reads the same fields
 * in the same order. The decoder and the constructor both cap the column list at MAX_COLUMNS.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Server-sampled pillar columns and arena state for client-side strata visuals. */
public record StrataVisualPacket(UUID id, UUID caster, Vec3 origin, long born, long sampled, int kind, boolean announce,
		boolean ended, List<Column> columns, int radius, int wallHeight, boolean floorFinished, int material, long headMask) implements CustomPacketPayload {
	public static final int MAX_COLUMNS = 64;
	public static final Type<StrataVisualPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "strata_visual"));
	/**
	 * The field order here must match the decoder exactly, so any change needs both sides updated.
	 */
	public static final StreamCodec<FriendlyByteBuf, StrataVisualPacket> STREAM_CODEC = StreamCodec.of((b, p) -> {
		b.writeUUID(p.id()); b.writeUUID(p.caster()); Vec3.STREAM_CODEC.encode(b, p.origin()); b.writeLong(p.born()); b.writeLong(p.sampled()); b.writeVarInt(p.kind()); b.writeBoolean(p.announce()); b.writeBoolean(p.ended());
		b.writeVarInt(p.columns().size()); for (Column c : p.columns()) { b.writeBlockPos(c.base()); b.writeVarInt(c.height()); b.writeVarInt(c.target()); b.writeVarInt(c.mask()); }
		b.writeVarInt(p.radius()); b.writeVarInt(p.wallHeight()); b.writeBoolean(p.floorFinished()); b.writeVarInt(p.material()); b.writeLong(p.headMask());
	}, b -> {
		UUID id = b.readUUID(), owner = b.readUUID(); Vec3 origin = Vec3.STREAM_CODEC.decode(b); long born = b.readLong(), sampled = b.readLong(); int kind = b.readVarInt(); boolean announce = b.readBoolean(), ended = b.readBoolean(); int n = b.readVarInt();
		// Rejects the count before allocating, so a corrupt length cannot size a huge list.
		if (n < 0 || n > MAX_COLUMNS) throw new IllegalArgumentException("Invalid pillar sample count");
		List<Column> cols = new ArrayList<>(n); for (int i=0;i<n;i++) cols.add(new Column(b.readBlockPos(), b.readVarInt(), b.readVarInt(), b.readVarInt()));
		// The trailing reads sit in argument position, and Java evaluates arguments left to right,
		// so they come off the buffer as radius, wallHeight, floorFinished, material, headMask.
		return new StrataVisualPacket(id, owner, origin, born, sampled, kind, announce, ended, cols, b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readVarInt(), b.readLong());
	});
	/**
	 * Copies columns into an unmodifiable list before the size check, so later changes to the
	 * caller's list cannot reach the packet.
	 */
	public StrataVisualPacket { columns = List.copyOf(columns); if (columns.size() > MAX_COLUMNS) throw new IllegalArgumentException("Too many pillar samples"); }
	@Override public Type<? extends CustomPacketPayload> type(){ return TYPE; }
	public record Column(BlockPos base, int height, int target, int mask) {}
}
