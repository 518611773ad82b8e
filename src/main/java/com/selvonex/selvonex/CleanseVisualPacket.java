/*
 * Carries one Cleanse visual event across the network: an id, the caster, an origin point, a start
 * tick and a removed count. A paired writer and reader turn it into buffer bytes and back.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Payload describing one Cleanse visual effect. */
public record CleanseVisualPacket(
        java.util.UUID id, java.util.UUID caster, net.minecraft.world.phys.Vec3 origin, long started, int removed
) implements CustomPacketPayload {
    public static final Type<CleanseVisualPacket> TYPE = new Type<>(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("selvonex", "cleanse_visual")
    );
    /**
     * The reader must consume fields in exactly the order the writer emits them: two UUIDs, the
     * Vec3 through its own codec, a long, then a var-int. Reordering or adding a field on only one
     * side shifts every later read and corrupts the payload.
     */
    public static final StreamCodec<FriendlyByteBuf, CleanseVisualPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeUUID(packet.id());
                buffer.writeUUID(packet.caster());
                net.minecraft.world.phys.Vec3.STREAM_CODEC.encode(buffer, packet.origin());
                buffer.writeLong(packet.started());
                buffer.writeVarInt(packet.removed());
            },
            buffer -> new CleanseVisualPacket(
                    buffer.readUUID(),
                    buffer.readUUID(),
                    net.minecraft.world.phys.Vec3.STREAM_CODEC.decode(buffer),
                    buffer.readLong(),
                    buffer.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
