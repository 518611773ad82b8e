/*
 * Server-to-client snapshot of a spatial mantle. SpatialMantlePresentation builds these, and
 * SpatialMantleShape.valid checks them on arrival: kind and phase must be 0 or 1, remaining must
 * be 0 to 72000, and announce is only accepted with phase 0 and born equal to sampled.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Snapshot of a caster's spatial mantle, sent by the server for client-side rendering. */
public record SpatialMantlePacket(UUID id, UUID caster, Vec3 center, Vec3 velocity,
                                  long born, long sampled, int kind,
                                  int phase, int remaining, boolean announce,
                                  int entity, float yaw, float pitch)
        implements CustomPacketPayload {
    public static final Type<SpatialMantlePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "spatial_mantle"));
    /**
     * Encode and decode must keep this exact field order, because nothing in the bytes marks where
     * one field ends.
     */
    public static final StreamCodec<FriendlyByteBuf, SpatialMantlePacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.id());
                b.writeUUID(p.caster());
                Vec3.STREAM_CODEC.encode(b, p.center());
                Vec3.STREAM_CODEC.encode(b, p.velocity());
                b.writeLong(p.born());
                b.writeLong(p.sampled());
                // kind, phase, remaining and entity are written as VarInts, so small non-negative
                // values take one or a few bytes, while a negative value takes the full five.
                b.writeVarInt(p.kind());
                b.writeVarInt(p.phase());
                b.writeVarInt(p.remaining());
                b.writeBoolean(p.announce());
                b.writeVarInt(p.entity());
                b.writeFloat(p.yaw());
                b.writeFloat(p.pitch());
            }, b -> new SpatialMantlePacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b),
                    Vec3.STREAM_CODEC.decode(b), b.readLong(), b.readLong(),
                    b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean(),
                    b.readVarInt(), b.readFloat(), b.readFloat()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
