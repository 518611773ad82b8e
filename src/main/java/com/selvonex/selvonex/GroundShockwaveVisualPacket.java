/*
 * Payload for a ground shockwave visual, carrying its own id, the caster's UUID, an origin point
 * and a start time as a long. It is registered under its TYPE identifier, and STREAM_CODEC turns
 * it to and from bytes.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record GroundShockwaveVisualPacket(UUID id, UUID caster, Vec3 origin, long started)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<GroundShockwaveVisualPacket> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("selvonex", "ground_shockwave_visual"));
    /**
     * Reads mirror writes field for field, and Java evaluates constructor arguments left to right,
     * so the two UUIDs come back in the order they were written.
     */
    public static final StreamCodec<FriendlyByteBuf, GroundShockwaveVisualPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeUUID(p.id());
                b.writeUUID(p.caster());
                Vec3.STREAM_CODEC.encode(b, p.origin());
                b.writeLong(p.started());
            }, b -> new GroundShockwaveVisualPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), b.readLong()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
