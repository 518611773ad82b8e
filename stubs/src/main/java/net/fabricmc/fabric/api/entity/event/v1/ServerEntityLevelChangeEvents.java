// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Fired after an entity or a player moved from one level (dimension) to another. */
public final class ServerEntityLevelChangeEvents {
    private ServerEntityLevelChangeEvents() {
    }

    /** A non-player entity was recreated in the destination level. */
    public static final Event<AfterEntityChange> AFTER_ENTITY_CHANGE_LEVEL = EventFactory.createArrayBacked(
            AfterEntityChange.class, listeners -> (original, copy, origin, destination) -> {
                for (AfterEntityChange l : listeners) l.afterChangeLevel(original, copy, origin, destination);
            });

    /** A player was moved to the destination level. */
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = EventFactory.createArrayBacked(
            AfterPlayerChange.class, listeners -> (player, origin, destination) -> {
                for (AfterPlayerChange l : listeners) l.afterChangeLevel(player, origin, destination);
            });

    @FunctionalInterface
    public interface AfterEntityChange {
        void afterChangeLevel(Entity originalEntity, Entity newEntity, ServerLevel origin, ServerLevel destination);
    }

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
