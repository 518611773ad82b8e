/*
 * Holds the server's live powered-enemy map keyed by UUID, plus a separate UUID set that lets
 * isEnemy recognise enemies when no PoweredEnemy object is at hand; EnemyManager adds and removes
 * the map entries, and the helpers here read them.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Server-side registry of awakened enemy actors. */
public final class EnemyActors {
    /** UUIDs the client knows to belong to powered enemies. */
    public static final Set<UUID> CLIENT_IDS = ConcurrentHashMap.newKeySet();
    static final Map<UUID, PoweredEnemy> ACTORS = new LinkedHashMap<>();
    private EnemyActors() {}

    public static boolean isEnemy(Entity entity) {
        // A null entity yields false, because the instanceof test fails and the null check stops
        // the set lookup.
        return entity instanceof PoweredEnemy || entity != null && CLIENT_IDS.contains(entity.getUUID());
    }

    public static PoweredEnemy find(UUID id) { return ACTORS.get(id); }

    /** Real players plus the powered enemies belonging to this server. */
    public static List<ServerPlayer> all(MinecraftServer server) {
        ArrayList<ServerPlayer> result = new ArrayList<>(server.getPlayerList().getPlayers());
        // Enemies are appended after the real players, in insertion order, and only when their
        // level belongs to the given server.
        for (PoweredEnemy enemy : ACTORS.values()) if (enemy.level().getServer() == server) result.add(enemy);
        return result;
    }

    public static List<PoweredEnemy> enemies() { return List.copyOf(ACTORS.values()); }
}
