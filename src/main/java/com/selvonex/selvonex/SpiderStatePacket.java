/*
 * Payload telling the receiver whether the player has the spider power. A composite codec writes
 * that flag as a single boolean and rebuilds the record through its constructor.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SpiderStatePacket(boolean hasSpiderPower) implements CustomPacketPayload {
    public static final Type<SpiderStatePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "spider_state"));
    /**
     * The accessor is used to read the flag when encoding, and the constructor rebuilds the record
     * from the decoded boolean.
     */
    public static final StreamCodec<FriendlyByteBuf, SpiderStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SpiderStatePacket::hasSpiderPower,
            SpiderStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
