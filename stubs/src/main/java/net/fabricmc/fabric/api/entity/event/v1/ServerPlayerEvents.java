// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/** Player copy and respawn on the server. */
public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    /**
     * Fired when a new player object is made from an old one (respawn after death, or return from
     * the End); {@code alive} is true when the old player was still alive.
     */
    public static final Event<CopyFrom> COPY_FROM = EventFactory.createArrayBacked(CopyFrom.class,
            listeners -> (oldPlayer, newPlayer, alive) -> {
                for (CopyFrom l : listeners) l.copyFromPlayer(oldPlayer, newPlayer, alive);
            });

    /** Fired after a player was respawned into the world. */
    public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class,
            listeners -> (oldPlayer, newPlayer, alive) -> {
                for (AfterRespawn l : listeners) l.afterRespawn(oldPlayer, newPlayer, alive);
            });

    @FunctionalInterface
    public interface CopyFrom {
        void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
