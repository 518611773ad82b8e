/*
 * Payload carrying one Spider-Sense duration in ticks. A composite codec writes it as a fixed
 * four-byte int and rebuilds the record through its constructor.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SpiderSensePacket(int durationTicks) implements CustomPacketPayload {
    public static final Type<SpiderSensePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "spider_sense"));
    /**
     * ByteBufCodecs.INT always uses four bytes, so negative or large durations keep the same wire
     * size.
     */
    public static final StreamCodec<FriendlyByteBuf, SpiderSensePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SpiderSensePacket::durationTicks,
            SpiderSensePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
