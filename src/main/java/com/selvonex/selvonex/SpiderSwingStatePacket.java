package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Starts or ends the client's web swing. The anchor and rope length matter only while swinging;
 * an ended swing sends Vec3.ZERO and 0.
 */
public record SpiderSwingStatePacket(boolean swinging, Vec3 anchor, double ropeLength) implements CustomPacketPayload {
    public static final Type<SpiderSwingStatePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "spider_swing_state"));
    public static final StreamCodec<FriendlyByteBuf, SpiderSwingStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SpiderSwingStatePacket::swinging,
            Vec3.STREAM_CODEC, SpiderSwingStatePacket::anchor,
            ByteBufCodecs.DOUBLE, SpiderSwingStatePacket::ropeLength,
            SpiderSwingStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
