/*
 * Tracks, per dimension, the entities a Levitation cast hit and sends each player in that level a
 * LevitationVisualPacket about the nearby ones still levitating. cast adds every given target
 * without filtering and sends an announced update right away. tick repeats the update every 10
 * server ticks with placeholder ids. send removes any id whose entity is missing, dead or no
 * longer levitating. There is no expiry tick and no size cap, so tracking ends only when the
 * entity fails that check.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authored, client-displayed levitation presentation. The vanilla
 * Levitation effect is the truth. Every observer in the level receives the
 * same periodic update, so late joiners see the already-running animation.
 */
@EventBusSubscriber(modid = "selvonex")
public final class StatusLevitationPresentation {
    /**
     * One set of entity UUIDs per dimension. A UUID is dropped by the first send that finds it no
     * longer qualifies.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED = new HashMap<>();
    private static final UUID NONE = new UUID(0L, 0L);

    private StatusLevitationPresentation() {}

    public static int trackedCount(ServerLevel level) {
        return TRACKED.getOrDefault(level.dimension(), Set.of()).size();
    }

    public static void cast(ServerPlayer caster, List<LivingEntity> targets) {
        ServerLevel level = caster.level();
        Set<UUID> ids = TRACKED.computeIfAbsent(level.dimension(), d -> new HashSet<>());
        // Targets are added unfiltered, so any without Levitation are removed by the send that
        // follows.
        for (LivingEntity target : targets) ids.add(target.getUUID());
        send(level, UUID.randomUUID(), caster.getUUID(), caster.position(), true);
    }

    private static void send(ServerLevel level, UUID cast, UUID caster, Vec3 origin,
                             boolean announce) {
        ArrayList<LivingEntity> live = new ArrayList<>();
        Set<UUID> ids = TRACKED.get(level.dimension());
        if (ids != null) {
            ids.removeIf(id -> {
                Entity entity = level.getEntity(id);
                if (entity instanceof LivingEntity living && living.isAlive()
                    && living.hasEffect(MobEffects.LEVITATION)) {
                    live.add(living);
                    return false;
                }
                return true;
            });
        }
        // Each observer gets the 64 nearest live targets within 128 blocks. Remaining time is
        // capped at 160 ticks, and infinite effects are sent as 160. The amplifier is sent as at
        // most 1.
        for (ServerPlayer observer : level.players()) {
            List<LevitationVisualPacket.Target> targets = live.stream()
                .filter(t -> t.distanceToSqr(observer) < 128 * 128)
                .sorted(Comparator.comparingDouble(t -> t.distanceToSqr(observer)))
                .limit(64).map(t -> {
                    // The effect is present because the pruning above checked hasEffect during
                    // this same call.
                    MobEffectInstance effect = t.getEffect(MobEffects.LEVITATION);
                    return new LevitationVisualPacket.Target(t.getId(), t.getUUID(),
                        effect.isInfiniteDuration() ? 160
                            : Math.min(160, effect.getDuration()),
                        Math.min(1, effect.getAmplifier()));
                }).toList();
            PacketDistributor.sendToPlayer(observer, new LevitationVisualPacket(cast,
                caster, origin, level.getGameTime(), announce, targets));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 10 != 0) return;
        // Iterates over a copy of the keys because dimensions are removed inside the loop. A
        // dimension is dropped when its level is not found or its set is empty.
        for (ResourceKey<Level> dimension : new ArrayList<>(TRACKED.keySet())) {
            ServerLevel level = event.getServer().getLevel(dimension);
            if (level != null) send(level, NONE, NONE, Vec3.ZERO, false);
            if (level == null || TRACKED.get(dimension).isEmpty()) TRACKED.remove(dimension);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { TRACKED.clear(); }
}
