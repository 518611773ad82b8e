/*
 * Custom payload under the id selvonex:time_freeze whose codec writes and reads only isFrozen, as
 * a single BOOL. type() returns the shared TYPE so the payload can be matched to this codec.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TimeFreezePacket(boolean isFrozen) implements CustomPacketPayload {
    public static final Type<TimeFreezePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "time_freeze"));
    public static final StreamCodec<FriendlyByteBuf, TimeFreezePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, TimeFreezePacket::isFrozen,
            TimeFreezePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
