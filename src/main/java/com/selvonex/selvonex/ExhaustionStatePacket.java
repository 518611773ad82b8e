/*
 * Carries the player's exhaustion value and maximum, together with flags for whether they have any
 * ability and whether they own assembly, from the server to the client.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server-to-client synchronization for the numeric exhaustion readout. */
public record ExhaustionStatePacket(float value, float maximum, boolean hasPower, boolean assembly) implements CustomPacketPayload {
	public static final Type<ExhaustionStatePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "exhaustion"));
	/**
	 * The reader must consume the fields in the same order the writer emits them: two floats, then
	 * two booleans.
	 */
	public static final StreamCodec<FriendlyByteBuf, ExhaustionStatePacket> STREAM_CODEC = StreamCodec.of((b,p)->{b.writeFloat(p.value);b.writeFloat(p.maximum);b.writeBoolean(p.hasPower);b.writeBoolean(p.assembly);}, b->new ExhaustionStatePacket(b.readFloat(),b.readFloat(),b.readBoolean(),b.readBoolean()));
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
