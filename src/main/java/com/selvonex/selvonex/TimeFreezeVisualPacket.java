/*
 * Sends up to MAX_ZONES freeze zones to clients in one payload under selvonex:time_freeze_visual.
 * The encoder writes a VarInt count, then each zone's fields in record order, and the decoder
 * reads them back in exactly that order. The buffer has no field tags, so both sides must change
 * together. The compact constructor copies the list into an immutable one and applies the same cap
 * when the packet is built.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TimeFreezeVisualPacket(List<Zone> zones) implements CustomPacketPayload {
    public static final int MAX_ZONES = 32;
    public static final Type<TimeFreezeVisualPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "time_freeze_visual"));
    public static final StreamCodec<FriendlyByteBuf, TimeFreezeVisualPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeVarInt(p.zones.size());
                for (Zone z : p.zones) {
                    b.writeUUID(z.id()); b.writeUUID(z.caster()); b.writeBlockPos(z.center());
                    b.writeVarInt(z.remaining()); b.writeVarInt(z.duration());
                    b.writeDouble(z.radius());
                    b.writeLong(z.born());
                }
            }, b -> {
                int count = b.readVarInt();
                // Rejects a negative or oversized count read from the buffer before the list is
                // sized from it.
                if (count < 0 || count > MAX_ZONES) {
                    throw new IllegalArgumentException("Invalid visual zone count");
                }
                List<Zone> zones = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    zones.add(new Zone(
                            b.readUUID(), b.readUUID(), b.readBlockPos(),
                            b.readVarInt(), b.readVarInt(),
                            b.readDouble(), b.readLong()));
                }
                return new TimeFreezeVisualPacket(zones);
            });

    public TimeFreezeVisualPacket {
        // List.copyOf rejects a null list or null elements and detaches the record from the
        // caller's list. The size check then runs on the copy.
        zones = List.copyOf(zones);
        if (zones.size() > MAX_ZONES) {
            throw new IllegalArgumentException("Too many visual zones");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public record Zone(UUID id, UUID caster, BlockPos center, int remaining, int duration, double radius, long born) {
        /**
         * Shorter form that fills in duration 600 and radius 50 from TimeFreezeShape, with born
         * set to -1.
         */
        public Zone(UUID id, UUID caster, BlockPos center, int remaining) {
            this(id, caster, center, remaining, TimeFreezeShape.DURATION, TimeFreezeShape.RADIUS, -1L);
        }
    }
}
