/*
 * Keeps the static TRACKED map that cast fills and tick revisits, and routes both through send.
 * send is the one place that prunes entries and builds each player's AfflictionVisualPacket target
 * list. cast records an expiry tick for each target and sends an announced update at once. tick
 * calls send for every group with placeholder ids, then drops groups whose level is gone or whose
 * map is empty. Because the state is static, it must be cleared when the server stops.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authored, client-displayed presentation for Status effects
 * (Weakness/Slowness/Nausea, and Speed on the caster). The vanilla effect
 * remains the truth; tracked targets are kept per dimension and kind, bounded
 * in number. Every 10 ticks, targets that have expired, died, left the
 * dimension, or lost the effect are pruned and the remaining state is sent to
 * every observer in the level.
 */
@EventBusSubscriber(modid = "selvonex")
public final class StatusAfflictionPresentation {
    private static final int MAX_TRACKED = 512;
    private static final UUID NONE = new UUID(0L, 0L);

    /**
     * Maps a kind to the effect it tracks. Any other kind throws, so cast fails before it touches
     * the map.
     */
    private static Holder<MobEffect> effect(int kind) {
        return switch (kind) {
            case 0 -> MobEffects.WEAKNESS;
            case 1 -> MobEffects.SLOWNESS;
            case 2 -> MobEffects.NAUSEA;
            case 3 -> MobEffects.SPEED;
            default -> throw new IllegalArgumentException("Unknown Status presentation kind");
        };
    }
    private record Group(ResourceKey<Level> dimension, int kind) {}
    /**
     * Each group maps an entity UUID to the game tick at which tracking ends. The map's insertion
     * order decides which entry is evicted when the group is full.
     */
    private static final Map<Group, LinkedHashMap<UUID, Long>> TRACKED = new HashMap<>();

    private StatusAfflictionPresentation() {}

    /**
     * getOrDefault with a throwaway empty map means these queries never create a group.
     */
    public static int trackedCount(ServerLevel level, int kind) {
        return TRACKED.getOrDefault(new Group(level.dimension(), kind),
            new LinkedHashMap<>()).size();
    }

    public static boolean isTracked(ServerLevel level, int kind, UUID id) {
        return TRACKED.getOrDefault(new Group(level.dimension(), kind),
            new LinkedHashMap<>()).containsKey(id);
    }

    public static void cast(ServerPlayer caster, List<LivingEntity> targets,
                            int kind) {
        ServerLevel level = caster.level();
        Holder<MobEffect> effect = effect(kind);
        LinkedHashMap<UUID, Long> tracked = TRACKED.computeIfAbsent(
            new Group(level.dimension(), kind), g -> new LinkedHashMap<>());
        // Only living targets that already hold the effect are taken, nearest to the caster first,
        // up to MAX_TRACKED. If more qualify, the farthest are dropped.
        for (LivingEntity target : targets.stream()
            .filter(t -> t.isAlive() && t.hasEffect(effect))
            .sorted(Comparator.comparingDouble(
                t -> t.distanceToSqr(caster)))
            .limit(MAX_TRACKED).toList()) {
            // Removing before the put frees the target's own slot and moves it to the newest
            // position, so refreshing a target never evicts another. A new target arriving when
            // 512 are tracked evicts the first key in iteration order.
            tracked.remove(target.getUUID());
            if (tracked.size() >= MAX_TRACKED) {
                tracked.remove(tracked.keySet().iterator().next());
            }
            tracked.put(target.getUUID(),
                level.getGameTime() + AfflictionShape.lifetime(kind));
        }
        send(level, kind, UUID.randomUUID(), caster.getUUID(),
            caster.position(), true);
    }

    private static void send(ServerLevel level, int kind, UUID cast, UUID caster,
                             Vec3 origin, boolean announce) {
        Group group = new Group(level.dimension(), kind);
        LinkedHashMap<UUID, Long> tracked = TRACKED.get(group);
        if (tracked == null) return;
        Holder<MobEffect> effect = effect(kind);
        ArrayList<LivingEntity> live = new ArrayList<>();
        long now = level.getGameTime();
        // Pruning and collecting live entities happen in one pass. That pass ensures getEffect
        // below finds the effect for every collected target.
        tracked.entrySet().removeIf(entry -> {
            Entity e = level.getEntity(entry.getKey());
            if (entry.getValue() > now && e instanceof LivingEntity living
                && living.isAlive() && living.hasEffect(effect)) {
                live.add(living);
                return false;
            }
            return true;
        });
        for (ServerPlayer observer : level.players()) {
            // Each observer gets the 64 nearest live targets within 128 blocks (16384 is 128
            // squared). A packet is sent even when the list is empty.
            List<AfflictionVisualPacket.Target> targets = live.stream()
                .filter(t -> t.distanceToSqr(observer) < 16384.0)
                .sorted(Comparator.comparingDouble(
                    t -> t.distanceToSqr(observer)))
                .limit(64L)
                .map(t -> {
                    MobEffectInstance inst = t.getEffect(effect);
                    // Remaining ticks are the least of the kind's lifetime, the ticks left before
                    // the tracked expiry and, unless the effect is infinite, the effect's
                    // duration. For example, a lifetime of 60, expiry 40 ticks away and 25 ticks
                    // of effect left give 25.
                    int remaining = (int) Math.min(
                        AfflictionShape.lifetime(kind),
                        tracked.get(t.getUUID()) - now);
                    if (!inst.isInfiniteDuration()) {
                        remaining = Math.min(remaining, inst.getDuration());
                    }
                    return new AfflictionVisualPacket.Target(t.getId(),
                        t.getUUID(), remaining,
                        Math.min(AfflictionShape.maximumTier(kind),
                            inst.getAmplifier()));
                }).toList();
            PacketDistributor.sendToPlayer(observer,
                new AfflictionVisualPacket(cast, caster, origin,
                    now, announce, kind, targets));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        if (e.getServer().getTickCount() % 10 != 0) return;
        // Iterates over a copy of the keys because groups are removed from TRACKED inside the
        // loop.
        for (Group group : new ArrayList<>(TRACKED.keySet())) {
            ServerLevel level = e.getServer().getLevel(group.dimension());
            if (level != null) {
                send(level, group.kind(), NONE, NONE, Vec3.ZERO, false);
            }
            // A group is dropped once its level is not found or pruning has emptied it. A later
            // cast creates it again.
            if (level == null || TRACKED.get(group).isEmpty()) {
                TRACKED.remove(group);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) { TRACKED.clear(); }
}
