/*
 * Sends a single flying flag, encoded as one boolean and decoded straight back into a new packet.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server-authoritative powered-flight state. */
public record FlightAuthorityPacket(boolean flying) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FlightAuthorityPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "flight_authority"));

    /**
     * The whole wire form is one byte. Written as two lambdas rather than a composite, which
     * behaves the same for a single field.
     */
    public static final StreamCodec<FriendlyByteBuf, FlightAuthorityPacket> CODEC =
            StreamCodec.of((buf, packet) -> buf.writeBoolean(packet.flying),
                    buf -> new FlightAuthorityPacket(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
