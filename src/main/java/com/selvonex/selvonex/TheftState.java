/*
 * Network payload that carries the theft state as one JSON string. It is written and read with a
 * 262144-character cap, so a longer string fails to encode or decode.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Personal encoded Theft state. */
public record TheftState(String json) implements CustomPacketPayload {
    public static final Type<TheftState> TYPE=new Type<>(Identifier.fromNamespaceAndPath("selvonex","theft_state"));
    public static final StreamCodec<FriendlyByteBuf,TheftState> CODEC=StreamCodec.of(
        (b,v)->b.writeUtf(v.json,262144),
        b->new TheftState(b.readUtf(262144))
    );
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
