/*
 * Describes one timeline-anchor visual event under selvonex:timeline_anchor_visual: an id, a
 * caster, a center and a start value. The encoder writes the two UUIDs, the center through Vec3's
 * stream codec, and then the long. The decoder reads them back in the same order, and since the
 * buffer has no field tags, any added field must go in the same place on both sides.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record TimelineAnchorVisualPacket(UUID id, UUID caster, Vec3 center, long started)
        implements CustomPacketPayload {
    public static final Type<TimelineAnchorVisualPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "timeline_anchor_visual"));
    public static final StreamCodec<FriendlyByteBuf, TimelineAnchorVisualPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.id);
                b.writeUUID(p.caster);
                Vec3.STREAM_CODEC.encode(b, p.center);
                b.writeLong(p.started);
            }, b -> new TimelineAnchorVisualPacket(b.readUUID(), b.readUUID(),
                    Vec3.STREAM_CODEC.decode(b), b.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
