/*
 * Describes one time-speed visual event sent under selvonex:time_speed_visual: an id, a caster, an
 * origin, a start value and a tier. The encoder writes the fields in declaration order, using
 * Vec3's own stream codec for the origin, and the decoder reads them in the same order. The tier
 * travels as a VarInt with no range check here.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record TimeSpeedVisualPacket(UUID id, UUID caster, Vec3 origin, long started, int tier)
        implements CustomPacketPayload {
    public static final Type<TimeSpeedVisualPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "time_speed_visual"));
    public static final StreamCodec<FriendlyByteBuf, TimeSpeedVisualPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.id);
                b.writeUUID(p.caster);
                Vec3.STREAM_CODEC.encode(b, p.origin);
                b.writeLong(p.started);
                b.writeVarInt(p.tier);
            }, b -> new TimeSpeedVisualPacket(b.readUUID(), b.readUUID(),
                    Vec3.STREAM_CODEC.decode(b), b.readLong(), b.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
