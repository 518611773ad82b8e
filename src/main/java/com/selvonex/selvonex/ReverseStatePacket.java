/*
 * Payload carrying one reversed flag. Its composite codec writes the flag as a single boolean and
 * rebuilds the record through its constructor.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ReverseStatePacket(boolean reversed) implements CustomPacketPayload {
    public static final Type<ReverseStatePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "reverse_state"));
    /**
     * ByteBufCodecs.BOOL pairs the accessor for encoding with the constructor for decoding, so a
     * new field means a new codec pair.
     */
    public static final StreamCodec<FriendlyByteBuf, ReverseStatePacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, ReverseStatePacket::reversed, ReverseStatePacket::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
