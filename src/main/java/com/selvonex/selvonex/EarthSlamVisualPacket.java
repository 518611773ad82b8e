/*
 * Network payload carrying only the caster UUID and the origin of an earth-slam visual. The
 * encoder writes the UUID first and then the vector, and the decoder reads them back in that
 * order.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record EarthSlamVisualPacket(UUID caster, Vec3 origin) implements CustomPacketPayload {
    public static final Type<EarthSlamVisualPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "earth_slam_visual"));

    public static final StreamCodec<FriendlyByteBuf, EarthSlamVisualPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeUUID(packet.caster());
                Vec3.STREAM_CODEC.encode(buffer, packet.origin());
            },
            buffer -> new EarthSlamVisualPacket(buffer.readUUID(), Vec3.STREAM_CODEC.decode(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
