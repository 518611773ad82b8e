// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/** The client's configuration phase: started, completed (before play), closed. */
public final class ClientConfigurationConnectionEvents {
    private ClientConfigurationConnectionEvents() {
    }

    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class,
            listeners -> (handler, client) -> {
                for (Start l : listeners) l.onConfigurationStart(handler, client);
            });

    public static final Event<Complete> COMPLETE = EventFactory.createArrayBacked(Complete.class,
            listeners -> (handler, client) -> {
                for (Complete l : listeners) l.onConfigurationComplete(handler, client);
            });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            listeners -> (handler, client) -> {
                for (Disconnect l : listeners) l.onConfigurationDisconnect(handler, client);
            });

    @FunctionalInterface
    public interface Start {
        void onConfigurationStart(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Complete {
        void onConfigurationComplete(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
