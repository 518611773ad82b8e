/*
 * Routes payloads through PayloadRegistrar.CHANNEL using Forge's distributor targets: to the
 * server, to one player, to an entity's trackers plus itself, or to players within a radius.
 */
package com.selvonex.selvonex.port;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload packet) {
        PayloadRegistrar.CHANNEL.sendToServer(packet);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        PayloadRegistrar.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload packet) {
        PayloadRegistrar.CHANNEL.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    /**
     * Compares against distance squared, so a distance of 16 admits players whose m_20275_ result
     * is at most 256; except is skipped by identity, and passing null skips nobody.
     */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer except, double x, double y, double z, double distance, CustomPacketPayload packet) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player != except && player.m_20275_(x, y, z) <= distance * distance) sendToPlayer(player, packet);
        }
    }
}
