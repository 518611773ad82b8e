// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** A connection's configuration phase on the server. */
public final class ServerConfigurationConnectionEvents {
    private ServerConfigurationConnectionEvents() {
    }

    /** Fired before the configuration tasks are queued. */
    public static final Event<Configure> BEFORE_CONFIGURE = EventFactory.createArrayBacked(Configure.class,
            listeners -> (handler, server) -> {
                for (Configure l : listeners) l.onSendConfiguration(handler, server);
            });

    /** Fired when the configuration phase starts; listeners queue their configuration tasks here. */
    public static final Event<Configure> CONFIGURE = EventFactory.createArrayBacked(Configure.class,
            listeners -> (handler, server) -> {
                for (Configure l : listeners) l.onSendConfiguration(handler, server);
            });

    /** Fired when the connection closes during configuration. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            listeners -> (handler, server) -> {
                for (Disconnect l : listeners) l.onConfigureDisconnect(handler, server);
            });

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
