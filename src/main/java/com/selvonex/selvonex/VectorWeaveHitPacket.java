/*
 * Describes one vector-weave hit event under selvonex:vector_weave_hit: an id, a caster, an
 * origin, a start value and an integer kind. The encoder writes the fields in declaration order,
 * using Vec3's stream codec for the origin, and the decoder reads them back in that order. The
 * kind is sent as a plain VarInt with no range check, so whatever reads it gives the values their
 * meaning.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record VectorWeaveHitPacket(UUID id, UUID caster, Vec3 origin, long started, int kind)
        implements CustomPacketPayload {
    public static final Type<VectorWeaveHitPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "vector_weave_hit"));

    public static final StreamCodec<FriendlyByteBuf, VectorWeaveHitPacket> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> {
                        b.writeUUID(p.id());
                        b.writeUUID(p.caster());
                        Vec3.STREAM_CODEC.encode(b, p.origin());
                        b.writeLong(p.started());
                        b.writeVarInt(p.kind());
                    },
                    b -> new VectorWeaveHitPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), b.readLong(), b.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
