/*
 * Network payload for one reality swap visual. It carries the effect id, the caster and target
 * ids, the start and end positions, a start time and a yaw, and its hand-written codec turns these
 * into bytes and back.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record RealitySwapVisualPacket(UUID id, UUID caster, UUID target,
                                      Vec3 origin, Vec3 destination,
                                      long started, float yaw)
        implements CustomPacketPayload {
    /**
     * The namespaced identifier names this payload's channel, so the sending and receiving sides
     * must register the same one.
     */
    public static final Type<RealitySwapVisualPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "reality_swap_visual"));
    /**
     * Fields are written in record order and read back in that same order, and the bytes carry no
     * field tags, so the encoder and decoder lambdas must always change together.
     */
    public static final StreamCodec<FriendlyByteBuf, RealitySwapVisualPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.id()); b.writeUUID(p.caster()); b.writeUUID(p.target());
                Vec3.STREAM_CODEC.encode(b, p.origin());
                Vec3.STREAM_CODEC.encode(b, p.destination());
                b.writeLong(p.started()); b.writeFloat(p.yaw());
            }, b -> new RealitySwapVisualPacket(b.readUUID(), b.readUUID(), b.readUUID(),
                    Vec3.STREAM_CODEC.decode(b), Vec3.STREAM_CODEC.decode(b),
                    b.readLong(), b.readFloat()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
