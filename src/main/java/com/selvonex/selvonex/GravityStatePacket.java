/*
 * Packs a target roll angle and two flags, normal controls and flight permission, into one
 * payload.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record GravityStatePacket(float targetRoll, boolean normalControls, boolean canFly)
    implements CustomPacketPayload {
    public static final Type<GravityStatePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "gravity_state"));

    /**
     * The wire layout is a float followed by two booleans, six bytes in all. Decoded values reach
     * the constructor by position, so swapping the two boolean pairs here without swapping them in
     * the record would mix up normalControls and canFly.
     */
    public static final StreamCodec<FriendlyByteBuf, GravityStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT,
                    GravityStatePacket::targetRoll,
                    ByteBufCodecs.BOOL,
                    GravityStatePacket::normalControls,
                    ByteBufCodecs.BOOL,
                    GravityStatePacket::canFly,
                    GravityStatePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
