/*
 * Carries a frostfire power flag as one boolean byte through a single-field composite codec.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FrostfireStatePacket(boolean hasFrostfirePower) implements CustomPacketPayload {
    /**
     * This identifier path differs from FrostfireJetPacket's. That difference is what keeps two
     * otherwise identical one-boolean layouts apart.
     */
    public static final Type<FrostfireStatePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "frostfire_state"));
    public static final StreamCodec<FriendlyByteBuf, FrostfireStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    FrostfireStatePacket::hasFrostfirePower,
                    FrostfireStatePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
