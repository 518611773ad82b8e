/*
 * Payload for one icicle barrage visual, carrying the icicle's id, the caster's UUID, a position,
 * the game time and a phase, written and read in that order.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record IcicleBarrageVisualPacket(UUID id, UUID caster, Vec3 origin, long started, int phase)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<IcicleBarrageVisualPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "icicle_barrage_visual"));
    public static final StreamCodec<FriendlyByteBuf, IcicleBarrageVisualPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.id());
                b.writeUUID(p.caster());
                Vec3.STREAM_CODEC.encode(b, p.origin());
                b.writeLong(p.started());
                // IcicleEntity sends 1 when the icicle struck a block or an entity, and 2 when it
                // expired in open air.
                b.writeVarInt(p.phase());
            }, b -> new IcicleBarrageVisualPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b),
                    b.readLong(), b.readVarInt()));
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
