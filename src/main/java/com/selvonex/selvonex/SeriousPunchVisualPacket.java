/*
 * Payload for the serious punch visual. It carries the caster, an active flag, the origin and a
 * direction, and a hand-written stream codec turns these into bytes and back.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record SeriousPunchVisualPacket(UUID caster, boolean active, Vec3 origin, Vec3 direction)
        implements CustomPacketPayload {
    public static final Type<SeriousPunchVisualPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "serious_punch_visual"));

    /**
     * Byte order is UUID, boolean, origin, then direction; both Vec3 values use the same codec, so
     * swapping their order on only one side would go undetected and flip origin and direction.
     */
    public static final StreamCodec<FriendlyByteBuf, SeriousPunchVisualPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeUUID(p.caster());
                buf.writeBoolean(p.active());
                Vec3.STREAM_CODEC.encode(buf, p.origin());
                Vec3.STREAM_CODEC.encode(buf, p.direction());
            }, buf -> new SeriousPunchVisualPacket(
                    buf.readUUID(), buf.readBoolean(),
                    Vec3.STREAM_CODEC.decode(buf), Vec3.STREAM_CODEC.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
