/*
 * Announces that a player cast a physical ability of a given kind, carrying the caster, kind,
 * origin, look direction and game-time stamp. send builds the payload from the player's current
 * state and delivers it to the player and to everyone tracking them.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record PhysicalCastPacket(UUID caster, int kind, Vec3 origin, Vec3 direction, long born)
        implements CustomPacketPayload {
    public static final Type<PhysicalCastPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("selvonex", "physical_cast")
    );

    /**
     * The read order in the decoder's argument list must match this write order, because Java
     * evaluates those arguments left to right.
     */
    public static final StreamCodec<FriendlyByteBuf, PhysicalCastPacket> CODEC = StreamCodec.of((b, p) -> {
        b.writeUUID(p.caster());
        b.writeVarInt(p.kind());
        Vec3.STREAM_CODEC.encode(b, p.origin());
        Vec3.STREAM_CODEC.encode(b, p.direction());
        b.writeLong(p.born());
    }, b -> new PhysicalCastPacket(b.readUUID(), b.readVarInt(),
            Vec3.STREAM_CODEC.decode(b), Vec3.STREAM_CODEC.decode(b), b.readLong()));

    /**
     * origin is the player's feet position and direction is the unit look vector. born is the
     * level's game time when sent.
     */
    public static void send(ServerPlayer player, int kind) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new PhysicalCastPacket(player.getUUID(), kind, player.position(),
                        player.getLookAngle(), player.level().getGameTime())
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
