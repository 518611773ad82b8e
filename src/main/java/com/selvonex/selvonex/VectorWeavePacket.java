/*
 * Sends a batch of vector-weave states with one sent value under selvonex:vector_weave. The
 * encoder writes sent, then a VarInt count, then each state's six fields in record order. The
 * decoder rejects a count outside 0..64 before sizing the list, then reads the states in the same
 * order. The compact constructor copies the list into an immutable one and applies the same cap of
 * 64.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record VectorWeavePacket(long sent, List<State> states) implements CustomPacketPayload {
    public static final Type<VectorWeavePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("selvonex", "vector_weave"));

    public static final StreamCodec<FriendlyByteBuf, VectorWeavePacket> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> {
                        b.writeLong(p.sent());
                        b.writeVarInt(p.states().size());
                        for (State q : p.states()) {
                            b.writeUUID(q.id());
                            b.writeUUID(q.caster());
                            Vec3.STREAM_CODEC.encode(b, q.origin());
                            b.writeLong(q.started());
                            b.writeVarInt(q.remaining());
                            b.writeVarInt(q.kind());
                        }
                    },
                    b -> {
                        long sent = b.readLong();
                        int count = b.readVarInt();
                        // This bound of 64 and the one in the compact constructor are separate
                        // literals, so changing one without the other would let a packet be built
                        // that the decoder refuses, or the reverse.
                        if (count < 0 || count > 64) {
                            throw new IllegalArgumentException("Invalid vector state count");
                        }
                        List<State> list = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            list.add(new State(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), b.readLong(), b.readVarInt(), b.readVarInt()));
                        }
                        return new VectorWeavePacket(sent, list);
                    });

    public VectorWeavePacket {
        // List.copyOf rejects a null list or null elements and detaches the record from the
        // caller's list, and the size check then runs on the copy.
        states = List.copyOf(states);
        if (states.size() > 64) throw new IllegalArgumentException("Too many vector states");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One entry in the batch, with its fields listed in the order the codec writes and reads them.
     */
    public record State(UUID id, UUID caster, Vec3 origin, long started, int remaining, int kind) {
    }
}
