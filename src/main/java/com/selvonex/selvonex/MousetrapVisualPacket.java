/*
 * Describes a mousetrap visual as a server-to-client payload: id, caster, center and start time,
 * encoded and decoded in that order.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record MousetrapVisualPacket(UUID id, UUID caster, Vec3 center, long started) implements CustomPacketPayload {
    public static final Type<MousetrapVisualPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("selvonex", "mousetrap_visual")
    );

    /**
     * The decoder reads fields in constructor argument order, which Java evaluates left to right,
     * so it must match the encoder's order.
     */
    public static final StreamCodec<FriendlyByteBuf, MousetrapVisualPacket> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.id());
        b.writeUUID(p.caster());
        Vec3.STREAM_CODEC.encode(b, p.center());
        b.writeLong(p.started());
    }, b -> new MousetrapVisualPacket(b.readUUID(), b.readUUID(), Vec3.STREAM_CODEC.decode(b), b.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
