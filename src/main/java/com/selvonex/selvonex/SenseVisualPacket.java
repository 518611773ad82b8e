/*
 * Payload for one Spider-Sense visual. It carries the effect id, the caster, the origin point and
 * the start time, and a hand-written codec turns these into bytes and back.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record SenseVisualPacket(UUID id, UUID caster, Vec3 origin, long started)
        implements CustomPacketPayload {
    public static final Type<SenseVisualPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "sense_visual"));
    /**
     * The encoder writes the two UUIDs, the Vec3 and the long in that order, and the decoder reads
     * them in the same order; reordering one side alone would misread every field after it.
     */
    public static final StreamCodec<FriendlyByteBuf, SenseVisualPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.id());
                b.writeUUID(p.caster());
                Vec3.STREAM_CODEC.encode(b, p.origin());
                b.writeLong(p.started());
            }, b -> new SenseVisualPacket(b.readUUID(), b.readUUID(),
                    Vec3.STREAM_CODEC.decode(b), b.readLong()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
