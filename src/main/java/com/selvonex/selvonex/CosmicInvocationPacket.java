/*
 * Network payload for a cosmic invocation event: an id, the caster, an origin, a start time, a
 * kind number and an enabled flag. Encoding writes the fields in declaration order with kind as a
 * VarInt, and the decoder reads them back in the same order.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record CosmicInvocationPacket(UUID id, UUID caster, Vec3 origin, long started, int kind, boolean enabled) implements CustomPacketPayload {
    public static final Type<CosmicInvocationPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "cosmic_invocation"));
    public static final StreamCodec<FriendlyByteBuf, CosmicInvocationPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeUUID(p.id()); b.writeUUID(p.caster()); Vec3.STREAM_CODEC.encode(b, p.origin());
                b.writeLong(p.started()); b.writeVarInt(p.kind());
                b.writeBoolean(p.enabled());
            },
            b -> new CosmicInvocationPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), b.readLong(), b.readVarInt(), b.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
