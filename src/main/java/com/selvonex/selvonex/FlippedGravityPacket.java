/*
 * Holds the gravity-flip state sent to one recipient as a boolean, two UUID lists and a source
 * count. A composite codec serialises them, and its field order sets the wire layout.
 */
package com.selvonex.selvonex;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sync packet carrying the flipped-gravity state to one recipient:
 *   - {@code worldGravityFlipped}: world-wide gravity flip.
 *   - {@code personallyFlippedPlayers}: players flipped individually.
 *   - {@code exemptPlayers}: players exempt from being flipped.
 *   - {@code sources}: count of active sources.
 */
public record FlippedGravityPacket(
        boolean worldGravityFlipped,
        List<UUID> personallyFlippedPlayers,
        List<UUID> exemptPlayers,
        int sources) implements CustomPacketPayload {

    /**
     * Shorter constructor for callers that do not pass a count; it reports exactly one source.
     */
    public FlippedGravityPacket(boolean world, List<UUID> personal, List<UUID> exempt) {
        this(world, personal, exempt, 1);
    }

    public static final CustomPacketPayload.Type<FlippedGravityPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "flipped_gravity"));

    /**
     * Hand-written UUID codec that is lifted into a list codec below. Each UUID is written with
     * the buffer's own UUID methods, which use two longs, or sixteen bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, UUID> UUID_CODEC =
            new StreamCodec<>() {
                @Override
                public UUID decode(FriendlyByteBuf buf) {
                    return buf.readUUID();
                }

                @Override
                public void encode(FriendlyByteBuf buf, UUID val) {
                    buf.writeUUID(val);
                }
            };

    public static final StreamCodec<FriendlyByteBuf, FlippedGravityPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, FlippedGravityPacket::worldGravityFlipped,
                    UUID_CODEC.apply(ByteBufCodecs.list()), FlippedGravityPacket::personallyFlippedPlayers,
                    UUID_CODEC.apply(ByteBufCodecs.list()), FlippedGravityPacket::exemptPlayers,
                    ByteBufCodecs.VAR_INT, FlippedGravityPacket::sources,
                    FlippedGravityPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
