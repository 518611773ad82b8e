/*
 * Keeps one mantle visual per player and kind in a static map. create sends the opening packet,
 * and sample refreshes each live mantle every 4 game ticks. A closing packet (phase 1, remaining
 * 0) is sent when a mantle is stopped, leaves the wanted set, its player goes offline or the
 * player changes level. Each public entry point first calls session, which drops the map when a
 * different server instance is seen.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server-side lifecycle of spatial mantle visuals: starts, periodic samples and explicit closing packets. */
public final class SpatialMantlePresentation {
    /**
     * Keying by owner and kind lets the same player hold a phase mantle and a personal-gravity
     * mantle at once.
     */
    private record Key(UUID owner, int kind) {}

    /**
     * last holds the most recent packet sent, which lets close end the visual without a live
     * player; it is null only in the short-lived stamp inside create.
     */
    private record Stamp(UUID id, UUID owner, int kind, long born, ServerLevel level,
                         SpatialMantlePacket last) {}

    private static final Map<Key, Stamp> ACTIVE = new HashMap<>();
    private static MinecraftServer server;

    private SpatialMantlePresentation() {}

    private static void session(MinecraftServer current) {
        if (server != current) { ACTIVE.clear(); server = current; }
    }

    /**
     * 16384 is 128 squared, so a viewer 100 blocks away (10000) gets the packet and one 130 blocks
     * away (16900) does not; the caster always gets it.
     */
    private static void send(ServerLevel level, SpatialMantlePacket p) {
        for (ServerPlayer viewer : level.players()) {
            if (viewer.getUUID().equals(p.caster())
                    || viewer.position().distanceToSqr(p.center()) < 16384D) {
                PacketDistributor.sendToPlayer(viewer, p);
            }
        }
    }

    /**
     * id and born come from the stamp, while position, motion, rotation and the sample time are
     * read fresh from the player.
     */
    private static SpatialMantlePacket packet(ServerPlayer p, Stamp s, int remaining,
                                              boolean announce, int phase) {
        return new SpatialMantlePacket(s.id(), p.getUUID(), p.position(), p.getDeltaMovement(),
                s.born(), p.level().getGameTime(), s.kind(), phase, remaining, announce, p.getId(),
                p.getYRot(), p.getXRot());
    }

    private static void create(ServerPlayer p, int kind, int remaining, boolean announce) {
        session(p.level().getServer());
        Key key = new Key(p.getUUID(), kind);
        // Stopping an existing mantle of the same kind first means viewers get a close for the old
        // id before the new id starts.
        stop(p, kind);
        Stamp s = new Stamp(UUID.randomUUID(), p.getUUID(), kind, p.level().getGameTime(), p.level(), null);
        // Built in the same tick as born, so sampled equals born, which valid needs whenever
        // announce is true.
        SpatialMantlePacket sample = packet(p, s, remaining, announce, 0);
        ACTIVE.put(key, new Stamp(s.id(), s.owner(), s.kind(), s.born(), s.level(), sample));
        send(s.level(), sample);
    }

    /** 0 phase, 1 personal gravity. */
    public static void start(ServerPlayer p, int kind) {
        // Kind 0 takes its length from the phase ticks setting, and any other kind from the
        // gravity ticks setting.
        create(p, kind, kind == 0
                ? PowerSettings.i("space.phase.phase_ticks_phase_ticks")
                : PowerSettings.i("space.gravity.gravity_ticks_gravity_ticks"), true);
    }

    public static void stop(ServerPlayer p, int kind) {
        session(p.level().getServer());
        Stamp s = ACTIVE.remove(new Key(p.getUUID(), kind));
        if (s == null) return;
        // If the player is still in the mantle's level, the close uses their current position;
        // otherwise close reuses the last sample in the old level.
        if (s.level() == p.level()) send(s.level(), packet(p, s, 0, false, 1));
        else close(s);
    }

    private static void close(Stamp s) {
        SpatialMantlePacket p = s.last();
        if (p == null) return;
        // Velocity is zeroed and the time is taken from the stamp's own level, so the close is
        // stamped in the clock of the level it is sent to.
        send(s.level(), new SpatialMantlePacket(p.id(), p.caster(), p.center(), Vec3.ZERO,
                p.born(), s.level().getGameTime(), p.kind(), 1, 0, false,
                p.entity(), p.yaw(), p.pitch()));
    }

    public static void sample(MinecraftServer current, Map<UUID, Integer> phases,
                              Map<UUID, Integer> personal) {
        session(current);
        // The two maps become one wanted set keyed by kind 0 or 1; a player found in both maps
        // gets two entries.
        HashMap<Key, Integer> wanted = new HashMap<>();
        phases.forEach((id, left) -> wanted.put(new Key(id, 0), left));
        personal.forEach((id, left) -> wanted.put(new Key(id, 1), left));
        // Iterating a copy of the keys lets entries be removed from ACTIVE inside the loop.
        for (Key key : new ArrayList<>(ACTIVE.keySet())) {
            ServerPlayer p = current.getPlayerList().getPlayer(key.owner());
            Stamp s = ACTIVE.get(key);
            // An entry survives only while its player is online, still wanted and in the same
            // level; anything else is closed.
            if (p != null && wanted.containsKey(key) && p.level() == s.level()) continue;
            ACTIVE.remove(key);
            close(s);
        }
        for (Map.Entry<Key, Integer> e : wanted.entrySet()) {
            ServerPlayer p = current.getPlayerList().getPlayer(e.getKey().owner());
            if (p == null) continue;
            Stamp s = ACTIVE.get(e.getKey());
            // Newly wanted mantles are created without announce, and creating one also sends its
            // first sample.
            if (s == null) { create(p, e.getKey().kind(), e.getValue(), false); continue; }
            // For example, game times 1002 and 1003 send nothing and 1004 sends, keeping samples
            // well inside the 40-tick freshness window that valid enforces.
            if (p.level().getGameTime() % 4L != 0L) continue;
            SpatialMantlePacket sample = packet(p, s, e.getValue(), false, 0);
            ACTIVE.put(e.getKey(), new Stamp(s.id(), s.owner(), s.kind(), s.born(), s.level(), sample));
            send(s.level(), sample);
        }
    }
}
