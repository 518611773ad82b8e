/*
 * Wraps a MinecraftServer in an Event for one server lifecycle stage; its only state is that
 * server, fixed at construction.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.server;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.server.MinecraftServer;

public final class ServerStartedEvent extends Event {
    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
