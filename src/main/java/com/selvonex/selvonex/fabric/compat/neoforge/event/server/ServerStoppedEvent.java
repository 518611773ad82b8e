/*
 * Wraps a MinecraftServer in an Event for one server lifecycle stage; the server reference is
 * final and exposed only through getServer.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.server;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.server.MinecraftServer;

public final class ServerStoppedEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
