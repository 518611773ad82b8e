/*
 * Holds the server whose tick has just ended. Post is the only concrete subclass, so every
 * listener subscribes to ServerTickEvent.Post.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.tick;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.server.MinecraftServer;

/**
 * Posted once per server tick; only the end-of-tick Post exists on Fabric.
 */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    /**
     * Protected in an abstract class, so each instance is a Post.
     */
    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
