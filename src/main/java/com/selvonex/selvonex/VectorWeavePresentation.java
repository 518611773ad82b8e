/*
 * Keeps one stamp per player, holding a random field id and a start tick, in a static map keyed by
 * player UUID, and turns each stamp into a VectorWeavePacket.State. startField replaces a player's
 * stamp, prune drops stamps for players outside the active set, and field reads a stamp or creates
 * one. snapshot sends each player in a level the states within 160 blocks, nearest first, and hit
 * sends an impact packet to the caster and to everyone tracking the caster.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class VectorWeavePresentation {
    public record Stamp(UUID id, long started) {}
    /**
     * Plain HashMap with no locking, so all calls are expected on one thread; entries last until
     * prune removes them.
     */
    private static final Map<UUID, Stamp> FIELDS = new HashMap<>();
    private VectorWeavePresentation() {}

    public static void startField(ServerPlayer p) {
        FIELDS.put(p.getUUID(), new Stamp(UUID.randomUUID(), p.level().getGameTime()));
    }
    public static void prune(Set<UUID> active) { FIELDS.keySet().retainAll(active); }
    public static VectorWeavePacket.State field(ServerPlayer p, int remaining) {
        // With no stamp, the start tick is set back by 200 minus remaining, so at tick 1000 with
        // 150 remaining, started becomes 950.
        Stamp stamp = FIELDS.computeIfAbsent(p.getUUID(), id -> new Stamp(UUID.randomUUID(), p.level().getGameTime() - (200 - remaining)));
        return new VectorWeavePacket.State(stamp.id(), p.getUUID(), p.position(), stamp.started(), remaining, 1);
    }

    public static void snapshot(ServerLevel level, List<VectorWeavePacket.State> all) {
        for (ServerPlayer observer : level.players()) {
            // Squared distances are compared against 25600 to avoid square roots; each observer
            // gets an own list of at most 64, and it may be empty.
            List<VectorWeavePacket.State> nearby = all.stream()
                .filter(q -> q.origin().distanceToSqr(observer.position()) <= 160 * 160)
                .sorted(Comparator.comparingDouble(q -> q.origin().distanceToSqr(observer.position())))
                .limit(64)
                .toList();
            PacketDistributor.sendToPlayer(observer, new VectorWeavePacket(level.getGameTime(), nearby));
        }
    }

    public static void hit(ServerPlayer caster, Vec3 at, int kind) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new VectorWeaveHitPacket(UUID.randomUUID(), caster.getUUID(), at, caster.level().getGameTime(), kind));
    }
}
