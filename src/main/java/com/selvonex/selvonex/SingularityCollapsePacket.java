/*
 * Payload holding only the centre point of a singularity collapse. It is written and read with the
 * standard Vec3 stream codec.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record SingularityCollapsePacket(Vec3 center) implements CustomPacketPayload {
    public static final Type<SingularityCollapsePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "singularity_collapse"));

    /**
     * With a single field, the payload's bytes are exactly the Vec3 encoding of the centre.
     */
    public static final StreamCodec<FriendlyByteBuf, SingularityCollapsePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> Vec3.STREAM_CODEC.encode(buffer, packet.center()),
            buffer -> new SingularityCollapsePacket(Vec3.STREAM_CODEC.decode(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
