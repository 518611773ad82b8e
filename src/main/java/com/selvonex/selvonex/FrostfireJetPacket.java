/*
 * Payload with one channeling flag, written as a single boolean byte by a one-field composite
 * codec.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FrostfireJetPacket(boolean channeling) implements CustomPacketPayload {
    public static final Type<FrostfireJetPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "frostfire_jet_packet"));
    public static final StreamCodec<FriendlyByteBuf, FrostfireJetPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    FrostfireJetPacket::channeling,
                    FrostfireJetPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
