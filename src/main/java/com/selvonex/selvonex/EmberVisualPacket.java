/*
 * Defines a custom network payload for one ember visual, holding two UUIDs, a centre, a velocity,
 * two long timestamps and three small integers, with a stream codec that writes and reads them in
 * one fixed order.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record EmberVisualPacket(UUID id, UUID caster, Vec3 center, Vec3 velocity, long born, long sampled, int age, int phase, int kind) implements CustomPacketPayload {
    public static final Type<EmberVisualPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "ember_visual"));
    /**
     * The encoder and the decoder below must list the fields in the same order, and varints keep
     * the small age, phase and kind values short on the wire.
     */
    public static final StreamCodec<FriendlyByteBuf, EmberVisualPacket> STREAM_CODEC = StreamCodec.of((b,p)-> {
        b.writeUUID(p.id); b.writeUUID(p.caster); Vec3.STREAM_CODEC.encode(b,p.center); Vec3.STREAM_CODEC.encode(b,p.velocity);
        b.writeLong(p.born); b.writeLong(p.sampled); b.writeVarInt(p.age); b.writeVarInt(p.phase); b.writeVarInt(p.kind);
    }, b-> new EmberVisualPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), Vec3.STREAM_CODEC.decode(b), b.readLong(), b.readLong(), b.readVarInt(), b.readVarInt(), b.readVarInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
