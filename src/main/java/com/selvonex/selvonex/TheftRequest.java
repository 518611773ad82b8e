/*
 * Network payload carrying a theft command as an action code, a selection index and a revision
 * number. The codec writes them as variable-length integers in that order, and the reader reads
 * them back in the same order.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Typed Theft command. */
public record TheftRequest(int action,int selection,long revision) implements CustomPacketPayload {
    public static final Type<TheftRequest> TYPE=new Type<>(Identifier.fromNamespaceAndPath("selvonex","theft_request"));
    public static final StreamCodec<FriendlyByteBuf,TheftRequest> CODEC=StreamCodec.of(
        (b,v)->{b.writeVarInt(v.action);b.writeVarInt(v.selection);b.writeVarLong(v.revision);},
        b->new TheftRequest(b.readVarInt(),b.readVarInt(),b.readVarLong())
    );
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
