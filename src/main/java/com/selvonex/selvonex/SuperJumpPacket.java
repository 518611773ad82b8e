/*
 * Client-to-server request for a charged launch that carries only the client's charge as one
 * float; SuperJumpController.jump ignores non-finite values and caps the rest by the server's own
 * charge.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Requests a charged launch, handled by SuperJumpController. */
public record SuperJumpPacket(float charge) implements CustomPacketPayload {
	public static final Type<SuperJumpPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "super_jump"));
	public static final StreamCodec<FriendlyByteBuf, SuperJumpPacket> STREAM_CODEC =
		StreamCodec.composite(ByteBufCodecs.FLOAT, SuperJumpPacket::charge, SuperJumpPacket::new);
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
