/*
 * Carries one caster's fire jet state as a single payload: whether it is active, how long it has
 * channelled, the beam's start and end points, whether it struck a surface along with that
 * surface's normal, and a particle profile number.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record FireJetSyncPacket(UUID caster, boolean active, int channelTicks, Vec3 start, Vec3 end,
                         boolean hitSurface, Vec3 impactNormal, int profile)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FireJetSyncPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "fire_jet_sync"));
    /**
     * The decoder builds the record positionally, so its reads must follow this write order
     * exactly; swapping the two Vec3 writes or reads would silently exchange start and end.
     */
    public static final StreamCodec<FriendlyByteBuf, FireJetSyncPacket> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeUUID(packet.caster);
        buffer.writeBoolean(packet.active);
        // Both ints use VarInt, so small non-negative values take one byte while negatives take
        // five.
        buffer.writeVarInt(packet.channelTicks);
        Vec3.STREAM_CODEC.encode(buffer, packet.start);
        Vec3.STREAM_CODEC.encode(buffer, packet.end);
        buffer.writeBoolean(packet.hitSurface);
        Vec3.STREAM_CODEC.encode(buffer, packet.impactNormal);
        buffer.writeVarInt(packet.profile);
    }, buffer -> new FireJetSyncPacket(buffer.readUUID(), buffer.readBoolean(), buffer.readVarInt(),
            Vec3.STREAM_CODEC.decode(buffer), Vec3.STREAM_CODEC.decode(buffer), buffer.readBoolean(),
            Vec3.STREAM_CODEC.decode(buffer), buffer.readVarInt()));

    /** Overload that defaults the particle profile to 0. */
    public FireJetSyncPacket(UUID caster, boolean active, int channelTicks, Vec3 start, Vec3 end,
                      boolean hitSurface, Vec3 impactNormal) {
        this(caster, active, channelTicks, start, end, hitSurface, impactNormal, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
