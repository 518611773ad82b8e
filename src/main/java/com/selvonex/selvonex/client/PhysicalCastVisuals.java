/*
 * Keeps the latest physical cast packet per caster on the client and turns it into animation ages,
 * first-person palm positions and ground particles. Packets from receive are checked, ordered by
 * their born tick and stored in CASTS. A channel cast (kind 6) also records its last refresh tick
 * in CHANNELS. Each client tick drops expired casts and, once per game tick, spawns particles for
 * kinds 2, 3 and 4. Both entry points clear all state when the client level object changes, so no
 * cast carries over between worlds.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.PhysicalCastPacket;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side tracking of physical casts, with their hand poses and ground particles.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class PhysicalCastVisuals {
    /**
     * Insertion order lets the oldest caster be evicted first once the 32-entry cap is reached.
     */
    private static final Map<UUID, PhysicalCastPacket> CASTS = new LinkedHashMap<>();
    /**
     * Game tick of the latest kind 6 packet per caster; used to expire a channel 30 ticks after
     * its last refresh instead of by lifetime.
     */
    private static final Map<UUID, Long> CHANNELS = new HashMap<>();
    private static Object level;
    /**
     * Game tick of the last particle pass; -1 means none has run since the level changed.
     */
    private static long sampled = -1L;

    private PhysicalCastVisuals() {
    }

    public static int kind(UUID id) {
        PhysicalCastPacket p = CASTS.get(id);
        return p == null ? 0 : p.kind();
    }

    /**
     * Lifetime in ticks: kind 6 gives 220, any other kind of 5 or more gives 24, 0 gives 18, 1
     * gives 24, 4 gives 28, and 2 or 3 give 32.
     */
    public static int lifetime(int kind) {
        return kind == 6 ? 220 : kind >= 5 ? 24 : kind == 0 ? 18 : kind == 1 ? 24 : kind == 4 ? 28 : 32;
    }

    /**
     * Returns -1 when there is no cast or no level. A channel's age stops at 12, so its pose holds
     * steady however long it is refreshed.
     */
    public static float age(UUID id, float partial) {
        Minecraft mc = Minecraft.getInstance();
        PhysicalCastPacket p = CASTS.get(id);
        return p == null || mc.level == null ? -1 : p.kind() == 6
                ? Math.min(12f, mc.level.getGameTime() - p.born() + partial)
                : mc.level.getGameTime() - p.born() + partial;
    }

    public static void receive(PhysicalCastPacket p) {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) {
            CASTS.clear();
            CHANNELS.clear();
            level = mc.level;
        }
        if (mc.level == null) {
            return;
        }
        // Drops packets with an unknown kind, a non-finite vector, a direction not within 0.02 of
        // unit squared length, or an origin more than 1e8 blocks out.
        if (p.kind() < 0 || p.kind() > 11
                || !Double.isFinite(p.origin().lengthSqr()) || !Double.isFinite(p.direction().lengthSqr())
                || Math.abs(p.direction().lengthSqr() - 1) > 2.0e-2 || p.origin().lengthSqr() > 1.0e16) {
            return;
        }
        long now = mc.level.getGameTime();
        // Allows up to 2 ticks of clock skew into the future; packets already past their lifetime
        // are ignored.
        if (p.born() > now + 2 || now - p.born() >= lifetime(p.kind())) {
            return;
        }
        PhysicalCastPacket previous = CASTS.get(p.caster());
        // Kind 11 ends an ongoing channel (kind 6) of the same caster.
        if (p.kind() == 11) {
            // The stop only applies to a channel born no later than itself, so a late stop cannot
            // end a newer channel.
            if (previous != null && previous.kind() == 6 && p.born() >= previous.born()) {
                CASTS.remove(p.caster());
                CHANNELS.remove(p.caster());
            }
            return;
        }
        if (p.kind() == 6) {
            CHANNELS.put(p.caster(), now);
            // A repeated channel packet only refreshes CHANNELS and keeps the stored packet, so
            // born, and with it the age, is not reset.
            if (previous != null && previous.kind() == 6) {
                return;
            }
        }
        // An older packet never replaces a newer one from the same caster.
        if (previous != null && previous.born() > p.born()) {
            return;
        }
        // The cap only applies to new casters; replacing an existing caster's entry does not grow
        // the map.
        if (previous == null && CASTS.size() >= 32) {
            CASTS.remove(CASTS.keySet().iterator().next());
        }
        CASTS.put(p.caster(), p);
    }

    /**
     * Gives a camera-space palm position for side -1 (right) or 1 (left), based on the local
     * player's cast kind. exit blends toward a lowered rest pose over the last 6 ticks. For kind 0
     * (lifetime 18), age 12 gives (12-18+6)/6 = 0 and age 18 gives 1.
     */
    public static Vec3 hand(float age, int side) {
        Minecraft mc = Minecraft.getInstance();
        int kind = mc.player == null ? 0 : kind(mc.player.getUUID());
        double push = AnimationKinematics.impulse(age, 2.0, 5.0);
        double lift = AnimationKinematics.ease(age / 10.0);
        Vec3 palm = switch (kind) {
            case 0 -> side < 0 ? new Vec3(0.28, -0.24, -0.78 - .06 * push) : new Vec3(-.32, -.35, -.67);
            case 1 -> side < 0 ? new Vec3(0.30, -0.26, -0.82 + 0.14 * lift) : new Vec3(-.28, -.37, -.64);
            case 5, 6, 8 -> side < 0 ? new Vec3(0.30, -0.24, -0.92) : new Vec3(-.32, -.42, -.60);
            case 2 -> new Vec3(-side * (.31 + lift * .05), -.27 - lift * .06, -.78);
            case 3 -> new Vec3(-side * .33, -.40 + lift * .18, -.72 - lift * .10);
            default -> new Vec3(-side * (0.38 - 0.15 * lift), -0.30, -0.76);
        };
        double exit = AnimationKinematics.ease((age - lifetime(kind) + 6) / 6.0);
        return CameraHandMotion.follow(palm.lerp(new Vec3(-side * 0.42, -0.82, -0.36), exit), side);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        final Minecraft mc = Minecraft.getInstance();
        // Also resets sampled so particles start again in the new level.
        if (level != mc.level) {
            CASTS.clear();
            CHANNELS.clear();
            level = mc.level;
            sampled = -1;
        }
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        // A channel counts from its last refresh, or from born if no refresh is recorded; other
        // kinds expire at their lifetime.
        CASTS.values().removeIf(p -> p.kind() == 6
                ? now - CHANNELS.getOrDefault(p.caster(), p.born()) > 30L
                : now - p.born() >= lifetime(p.kind()));
        // Removes channel refresh ticks for casters whose casts were just dropped.
        CHANNELS.keySet().retainAll(CASTS.keySet());
        // Expiry may run on every client tick, but particles spawn at most once per game tick.
        if (sampled == now) {
            return;
        }
        sampled = now;
        for (PhysicalCastPacket p : CASTS.values()) {
            if (p.kind() != 2 && p.kind() != 3 && p.kind() != 4) {
                continue;
            }
            int age = (int) (now - p.born());
            // Particles only appear during the first 22 ticks of a cast.
            if (age < 0 || age > 22) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                if (p.kind() == 4) {
                    // Kind 4 places two particles on opposite sides of a 0.7-block circle. The
                    // circle rises 0.02 per tick, and each particle's velocity points back toward
                    // the centre.
                    double angle = age * 0.29 + i * Math.PI;
                    Vec3 at = p.origin().add(Math.cos(angle) * 0.7, 0.6 + age * 0.02, Math.sin(angle) * 0.7);
                    mc.level.addParticle(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z,
                            -Math.cos(angle) * .025, 0, -Math.sin(angle) * .025);
                    continue;
                }
                double angle = age * 2.399 + i * 2.1;
                // Kind 2 moves straight ahead at 0.45 blocks per tick (age 10 is 4.5 blocks out).
                // Kind 3 spirals outward with a radius of 1.0 + 0.35 * age.
                double reach = p.kind() == 2 ? age * 0.45 : 1.0 + age * 0.35;
                Vec3 forward = new Vec3(p.direction().x, 0, p.direction().z).normalize();
                Vec3 at = p.origin().add(p.kind() == 2 ? forward.scale(reach) : new Vec3(Math.cos(angle) * reach, 0, Math.sin(angle) * reach));
                BlockPos column = BlockPos.containing(at);
                // Skips columns in chunks that are not loaded, so no block lookup happens outside
                // loaded terrain.
                if (!mc.level.hasChunkAt(column)) {
                    continue;
                }
                // The WORLD_SURFACE height is the first free y above the column, so subtracting 1
                // gives the top block.
                int y = mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, column.getX(), column.getZ()) - 1;
                BlockState state = mc.level.getBlockState(new BlockPos(column.getX(), y, column.getZ()));
                // Kind 2 only shows over ice; the other kinds need any non-air top block.
                if (state.isAir() || p.kind() == 2 && !state.is(BlockTags.ICE)) {
                    continue;
                }
                if (PowerSettings.b("global.gameplay.animations_enabled")) {
                    mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, y + 1.02, at.z,
                            Math.cos(angle) * 0.05, 0.09, Math.sin(angle) * 0.05);
                }
                if (p.kind() == 2) {
                    mc.level.addParticle(ParticleTypes.SNOWFLAKE, at.x, y + 1.3, at.z, 0, .025, 0);
                }
            }
        }
    }

}
