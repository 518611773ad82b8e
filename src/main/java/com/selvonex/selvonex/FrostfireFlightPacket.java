/*
 * Carries a flying flag and a roll angle, encoded in that order as one boolean and one four-byte
 * float.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FrostfireFlightPacket(boolean flying, float roll) implements CustomPacketPayload {
    public static final Type<FrostfireFlightPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("selvonex", "frostfire_flight"));

    public static final StreamCodec<FriendlyByteBuf, FrostfireFlightPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        // The decoder reads the boolean and then the float to mirror this.
                        // Changing either side alone would misread every later byte.
                        buf.writeBoolean(packet.flying());
                        buf.writeFloat(packet.roll());
                    },
                    buf -> new FrostfireFlightPacket(buf.readBoolean(), buf.readFloat())
            );

    /** Zero-roll overload. */
    public FrostfireFlightPacket(boolean flying) {
        // Single-argument form for updates with no roll; it sends 0.0.
        this(flying, 0.0f);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
