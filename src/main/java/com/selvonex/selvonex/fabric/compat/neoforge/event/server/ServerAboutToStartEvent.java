/*
 * Wraps a MinecraftServer in an Event for one server lifecycle stage; the server is set once at
 * construction and only read afterwards.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.server;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.server.MinecraftServer;

public final class ServerAboutToStartEvent extends Event {
    private final MinecraftServer server;

    public ServerAboutToStartEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
