/*
 * Payload describing an ice comet for clients: the comet's and caster's UUIDs, a center and a
 * velocity, two time stamps, an age and a phase. The codec writes two UUIDs, two vectors, two
 * longs and two VarInts, then reads them back in the same order.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record IceCometVisualPacket(UUID id, UUID caster, Vec3 center, Vec3 velocity, long born,
    long sampled, int age, int phase) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<IceCometVisualPacket> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("selvonex", "ice_comet_visual"));
    public static final StreamCodec<FriendlyByteBuf, IceCometVisualPacket> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.writeUUID(p.id());
            b.writeUUID(p.caster());
            Vec3.STREAM_CODEC.encode(b, p.center());
            Vec3.STREAM_CODEC.encode(b, p.velocity());
            b.writeLong(p.born());
            b.writeLong(p.sampled());
            // VarInts keep small ages and phases to a byte or two, but any negative value takes
            // five bytes.
            b.writeVarInt(p.age());
            b.writeVarInt(p.phase());
        },
        b -> new IceCometVisualPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b),
            Vec3.STREAM_CODEC.decode(b), b.readLong(), b.readLong(), b.readVarInt(), b.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
