/*
 * Event type for the bridged end-of-tick post; getServer looks the server up through
 * ServerLifecycleHooks on each call rather than storing it.
 */
package com.selvonex.selvonex.port;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.ServerLifecycleHooks;

public abstract class ServerTickEvent extends Event {
    public MinecraftServer getServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    public static final class Post extends ServerTickEvent {}
}
