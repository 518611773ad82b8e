/*
 * Packs a list of block positions into one payload through a single-field composite codec.
 */
package com.selvonex.selvonex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S→C packet carrying the full current set of freeze zone positions.
 */
public record FreezeZonesSyncPacket(List<BlockPos> zones) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FreezeZonesSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "freeze_zones_sync"));

    public static final StreamCodec<FriendlyByteBuf, FreezeZonesSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    FreezeZonesSyncPacket::zones,
                    FreezeZonesSyncPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
