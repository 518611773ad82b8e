/*
 * Returns the server stored in PacketDistributor.PowersServer, which stays null until some other
 * code assigns that field.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.server;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    public static MinecraftServer getCurrentServer() {
        return PacketDistributor.PowersServer.server;
    }
}
