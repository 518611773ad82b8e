/*
 * Network payload carrying an integer ability code and a sneaking flag. STREAM_CODEC serialises
 * both fields and rebuilds the record, and type() returns the shared TYPE keyed by the
 * selvonex:ability_packet identifier, which ties the payload to its registration.
 */
package com.selvonex.selvonex;

public record AbilityPacket(int abilityType, boolean sneaking) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<AbilityPacket> TYPE = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("selvonex", "ability_packet"));
        /**
         * The int travels as four fixed bytes, then the boolean, in the same order as the
         * constructor's arguments.
         */
        public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, AbilityPacket> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
                net.minecraft.network.codec.ByteBufCodecs.INT, AbilityPacket::abilityType,
                net.minecraft.network.codec.ByteBufCodecs.BOOL, AbilityPacket::sneaking,
                AbilityPacket::new
        );

        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() { return TYPE; }
    }
