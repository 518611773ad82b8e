// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A player's play-phase connection on the server: created, joined, closed. */
public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {
    }

    /** The play connection was created; payloads cannot be sent yet. */
    public static final Event<Init> INIT = EventFactory.createArrayBacked(Init.class,
            listeners -> (handler, server) -> {
                for (Init l : listeners) l.onPlayInit(handler, server);
            });

    /** The player joined; payloads can be sent through {@code sender}. */
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            listeners -> (handler, sender, server) -> {
                for (Join l : listeners) l.onPlayReady(handler, sender, server);
            });

    /** The connection was closed. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            listeners -> (handler, server) -> {
                for (Disconnect l : listeners) l.onPlayDisconnect(handler, server);
            });

    @FunctionalInterface
    public interface Init {
        void onPlayInit(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
