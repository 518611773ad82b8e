package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * PunchStatePacket record.
 *
 * @param hasPunchPower whether the player has the punch power
 */
public record PunchStatePacket(boolean hasPunchPower) implements CustomPacketPayload {
    /**
     * The id must match the one registered on both client and server, or the payload cannot be
     * decoded.
     */
    public static final Type<PunchStatePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "punch_state"));
    /** Encoder used for the network payload. */
    public static final StreamCodec<FriendlyByteBuf, PunchStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PunchStatePacket::hasPunchPower, PunchStatePacket::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
