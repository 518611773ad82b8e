/*
 * Wraps a MinecraftServer in an Event for one server lifecycle stage; listeners read the server,
 * which cannot change after construction.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.server;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.server.MinecraftServer;

public final class ServerStartingEvent extends Event {
    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
