/*
 * Payload that tells clients to show a Status self-buff. The handler sends kind 0 for
 * Strength/Haste or 1 for Regeneration/Resistance, a 1-based tier, the caster and the game time
 * the buff started. The codec writes and reads the six fields in the same order, so any new field
 * must be added at the same position on both sides.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record StatusBuffVisualPacket(UUID id, UUID caster, Vec3 origin,
    long started, int kind, int tier) implements CustomPacketPayload {
    public static final Type<StatusBuffVisualPacket> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("selvonex", "status_buff_visual"));
    public static final StreamCodec<FriendlyByteBuf, StatusBuffVisualPacket> STREAM_CODEC =
        StreamCodec.of((b, p) -> { b.writeUUID(p.id()); b.writeUUID(p.caster());
            Vec3.STREAM_CODEC.encode(b, p.origin()); b.writeLong(p.started());
            b.writeVarInt(p.kind()); b.writeVarInt(p.tier()); },
            b -> new StatusBuffVisualPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b),
                b.readLong(), b.readVarInt(), b.readVarInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
