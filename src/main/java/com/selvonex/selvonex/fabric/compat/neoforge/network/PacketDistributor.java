/*
 * Sends custom payloads between client and server over Fabric networking. Client-to-server traffic
 * goes through the clientSender hook, which must be set before sendToServer is called. Each
 * server-side method picks a set of players with PlayerLookup and passes each one to sendToPlayer,
 * which hands the payload to ServerPlayNetworking. sendToAllPlayers reads the server from
 * PowersServer.server, which other code must assign first.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.network;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PacketDistributor {
    /**
     * Assigned by client-side code once a connection exists; while it is null, sendToServer throws
     * IllegalStateException instead of sending.
     */
    public static Consumer<CustomPacketPayload> clientSender;

    public static void sendToServer(CustomPacketPayload payload) {
        if (clientSender == null) {
            throw new IllegalStateException("No Fabric client connection");
        }
        clientSender.accept(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        // Depends on PowersServer.server holding the running server; ServerLifecycleHooks reads
        // the same field.
        for (ServerPlayer player : PlayerLookup.all(PowersServer.server)) {
            sendToPlayer(player, payload);
        }
    }

    public static void sendToPlayersInDimension(net.minecraft.server.level.ServerLevel level,
                                                CustomPacketPayload payload) {
        for (ServerPlayer player : PlayerLookup.level(level)) {
            sendToPlayer(player, payload);
        }
    }

    public static void sendToPlayersTrackingEntity(net.minecraft.world.entity.Entity entity,
                                                   CustomPacketPayload payload) {
        for (ServerPlayer player : PlayerLookup.tracking(entity)) {
            sendToPlayer(player, payload);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(net.minecraft.world.entity.Entity entity,
                                                          CustomPacketPayload payload) {
        sendToPlayersTrackingEntity(entity, payload);
        // The entity itself gets the payload only when it is a ServerPlayer; any other entity has
        // no connection to send to.
        if (entity instanceof ServerPlayer player) {
            sendToPlayer(player, payload);
        }
    }

    public static void sendToPlayersNear(net.minecraft.server.level.ServerLevel level,
                                         ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload) {
        for (ServerPlayer player : PlayerLookup.around(level, new Vec3(x, y, z), radius)) {
            // Compared by reference, so passing null as excluded sends to every player in range.
            if (player != excluded) {
                sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Shared holder for the current server, read by sendToAllPlayers and ServerLifecycleHooks;
     * code outside this class has to assign it.
     */
    public static final class PowersServer {
        public static MinecraftServer server;
    }
}
