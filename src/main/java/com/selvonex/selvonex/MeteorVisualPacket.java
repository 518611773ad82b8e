/*
 * Describes one meteor as a server-to-client payload: its identity, caster, position and velocity,
 * two timestamps, an anchor entity id with an offset, and an impact flag. The codec writes the
 * nine fields in record order and reads them back in the same order.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record MeteorVisualPacket(UUID id, UUID caster, Vec3 center, Vec3 velocity, long born,
                                 long sampled, int anchor, Vec3 anchorOffset, boolean impact) implements CustomPacketPayload {
    public static final Type<MeteorVisualPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("selvonex", "meteor_visual")
    );

    /**
     * The decoder depends on constructor arguments being evaluated left to right to read the
     * fields in write order. Reordering the record components therefore means changing both the
     * encoder and the decoder list.
     */
    public static final StreamCodec<FriendlyByteBuf, MeteorVisualPacket> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.id());
        b.writeUUID(p.caster());
        Vec3.STREAM_CODEC.encode(b, p.center());
        Vec3.STREAM_CODEC.encode(b, p.velocity());
        b.writeLong(p.born());
        b.writeLong(p.sampled());
        b.writeVarInt(p.anchor());
        Vec3.STREAM_CODEC.encode(b, p.anchorOffset());
        b.writeBoolean(p.impact());
    }, b -> new MeteorVisualPacket(
            b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), Vec3.STREAM_CODEC.decode(b),
            b.readLong(), b.readLong(), b.readVarInt(), Vec3.STREAM_CODEC.decode(b), b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
