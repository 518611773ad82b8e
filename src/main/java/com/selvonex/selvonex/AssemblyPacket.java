/*
 * Defines the two network payloads for the assembly feature. Input carries control bits, a hand
 * and a form selection; State carries an entity id plus hand, movement, shield, action, heading,
 * steering, posture and reach values. Each record's StreamCodec writes and reads its fields in one
 * fixed order, so a new field must go into both lambdas at the same position.
 */
package com.selvonex.selvonex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class AssemblyPacket {
    private AssemblyPacket() {
    }

    /**
     * When built by select, selection holds a Form ordinal; the two-argument constructor leaves it
     * at 0.
     */
    public record Input(int controls, int hand, int selection) implements CustomPacketPayload {
        public Input(int controls, int hand) {
            this(controls, hand, 0);
        }

        public static Input select(AssemblyRuntime.Form form, int hand) {
            // Selecting sends no control bits, and reordering the Form enum changes the number
            // sent for each form.
            return new Input(0, hand, form.ordinal());
        }

        public static final Type<Input> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("selvonex", "assembly_input"));
        public static final StreamCodec<FriendlyByteBuf, Input> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    // Each field travels as one byte and is read back unsigned, so only 0..255
                    // survive the trip; for example, controls 300 arrives as 44 and -1 arrives as
                    // 255.
                    buffer.writeByte(packet.controls);
                    buffer.writeByte(packet.hand);
                    buffer.writeByte(packet.selection);
                },
                buffer -> new Input(buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte()));

        @Override
        public Type<Input> type() {
            return TYPE;
        }
    }

    public record State(
            int entity,
            int leftHand,
            int rightHand,
            int movement,
            int shields,
            int action,
            float heading,
            int steer,
            int posture,
            float reach)
            implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("selvonex", "assembly_state"));
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    // The entity id is sent as a VarInt, so small ids take fewer bytes than a
                    // fixed int.
                    buffer.writeVarInt(packet.entity);
                    buffer.writeByte(packet.leftHand);
                    buffer.writeByte(packet.rightHand);
                    buffer.writeByte(packet.movement);
                    buffer.writeByte(packet.shields);
                    buffer.writeByte(packet.action);
                    buffer.writeFloat(packet.heading);
                    // steer is decoded with readByte, unlike the unsigned fields around it, so it
                    // keeps its sign in -128..127; writing -1 reads back as -1, not 255.
                    buffer.writeByte(packet.steer);
                    buffer.writeByte(packet.posture);
                    buffer.writeFloat(packet.reach);
                },
                buffer -> new State(
                        buffer.readVarInt(),
                        buffer.readUnsignedByte(),
                        buffer.readUnsignedByte(),
                        buffer.readUnsignedByte(),
                        buffer.readUnsignedByte(),
                        buffer.readUnsignedByte(),
                        buffer.readFloat(),
                        buffer.readByte(),
                        buffer.readUnsignedByte(),
                        buffer.readFloat()));

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }
}
