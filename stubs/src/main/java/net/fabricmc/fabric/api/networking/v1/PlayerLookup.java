// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Finds the players a payload should go to. */
public final class PlayerLookup {
    /** How far (in blocks) a player sees entities; the stand-in's tracking range for every entity. */
    public static final double TRACKING_RANGE = 160.0;

    private PlayerLookup() {
    }

    /** Every player on the server; empty when there is no server. */
    public static Collection<ServerPlayer> all(MinecraftServer server) {
        if (server == null) return List.of();
        return List.copyOf(server.getPlayerList().getPlayers());
    }

    /** The players in one level. */
    public static Collection<ServerPlayer> level(ServerLevel level) {
        return List.copyOf(level.players());
    }

    /**
     * The players whose clients track the entity: players in its level within
     * {@link #TRACKING_RANGE} blocks, not counting the entity itself.
     */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return List.of();
        List<ServerPlayer> result = new ArrayList<>();
        Vec3 at = entity.position();
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.position().distanceToSqr(at) <= TRACKING_RANGE * TRACKING_RANGE) {
                result.add(player);
            }
        }
        return result;
    }

    /** The players in the level within {@code radius} blocks of {@code pos}. */
    public static Collection<ServerPlayer> around(ServerLevel level, Vec3 pos, double radius) {
        List<ServerPlayer> result = new ArrayList<>();
        double r2 = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(pos) <= r2) {
                result.add(player);
            }
        }
        return result;
    }
}
