/*
 * Serves the spider power on the server. It turns four key packets into a web swing, a web trap
 * shot, a spider-sense pulse, and a point zip or entity pull, and it applies or removes permanent
 * effect buffs and reports spider state to the client. Swings and zips are kept in two static maps
 * keyed by player UUID, and each entry owns a WebStrandEntity. Every server tick walks both maps,
 * either advancing each line or ending it, and a removed strand also ends its line. Spider-sense
 * only records an expiry game time, while login, respawn, logout and server-stop events keep the
 * maps and client state in step. Other code can query or cancel each ability by name through
 * activity and stopActivity.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex")
public class SpiderAbilityHandler {

    /**
     * Near-white, fully opaque dust at scale 1.2, used for swing lines, super-jump rings and the
     * web shot's muzzle burst.
     */
    private static final DustParticleOptions SILK_DUST =
            new DustParticleOptions(ARGB.colorFromFloat(1.0F, 0.95F, 0.95F, 0.95F), 1.2F);

    // The permanent buffs in the order of their "spider.general" settings.
    private static final List<String> BUFF_STATS = List.of("damage_resistance", "damage_boost", "movement_speed", "dig_speed", "regeneration");
    /**
     * Index-aligned with BUFF_STATS: entry i here pairs with entry i there in
     * applyPermanentSpiderBuffs, so both lists must keep the same length and order.
     */
    private static final List<Holder<MobEffect>> BUFF_EFFECTS = List.of(MobEffects.RESISTANCE, MobEffects.STRENGTH, MobEffects.SPEED, MobEffects.HASTE, MobEffects.REGENERATION);

    /**
     * One live web line: a swing rope hanging from point, a zip toward point, or a pull of target
     * toward the owner. The strand is the visible silk; once it is gone the line is spent.
     */
    private static class WebLine {
        final ServerPlayer owner;
        final ServerLevel level;
        /**
         * Ending a line always discards this strand, and the tick loops end the line once the
         * strand is removed.
         */
        final WebStrandEntity strand;
        /**
         * For a swing, the rope anchor used by the apex test; for a point zip, the destination
         * just off the surface; for a pull, the target's position at cast time, which tickZips
         * does not read.
         */
        final Vec3 point;
        /**
         * Null for swings and point zips; a non-null target is what makes tickZips treat the line
         * as a pull.
         */
        final Entity target;
        /**
         * Counted up every tick; tickZips compares it with spider.zip.max_ticks, while tickSwings
         * only counts it.
         */
        int ticks = 0;

        WebLine(ServerPlayer owner, ServerLevel level, WebStrandEntity strand, Vec3 point, Entity target) {
            this.owner = owner;
            this.level = level;
            this.strand = strand;
            this.point = point;
            this.target = target;
        }
    }

    /**
     * At most one swing per player, because handleZKey releases instead of casting when an entry
     * exists; climbing also reads this map to rule out wall crawl mid-swing.
     */
    private static final Map<UUID, WebLine> SWINGS = new HashMap<>();
    // Zips and pulls share the V key and the spider.zip ability, so a player holds at most one.
    private static final Map<UUID, WebLine> ZIPS = new HashMap<>();
    // Game time at which each caster's Spider-Sense runs out.
    private static final Map<UUID, Long> SENSE_UNTIL = new HashMap<>();

    /**
     * Ability numbers 1 to 4 map to the Z, X, C and V keys; any other number is ignored, and
     * sneaking selects the shift variants for X and V.
     */
    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        switch (payload.abilityType()) {
            case 1 -> handleZKey(player);
            case 2 -> handleXKey(player, payload.sneaking());
            case 3 -> handleCKey(player);
            case 4 -> handleVKey(player, payload.sneaking());
        }
    }

    /**
     * Only effects and fall-distance reset happen here; the player's velocity is left alone. With
     * charge 0.5, for example, the ring radius is 1.5 and the poof burst is 6 particles.
     */
    public static void handleSuperJumpPacket(ServerPlayer player, float charge) {
        ServerLevel level = player.level();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        FX.ring(level, SILK_DUST, x, y + 0.1, z, 3.0 * charge, 32, 0.6, 0.15);
        FX.burst(level, ParticleTypes.POOF, x, y, z, (int) (12 * charge), 0.3);
        PowerAudio.sound("spider.jump", 2, level, x, y, z, 1.5f, 1.2f);
        player.resetFallDistance();
    }

    /**
     * Each buff has duration -1 (endless), is not ambient, shows no particles but shows its icon,
     * and takes its amplifier from a per-stat key such as
     * spider.general.apply_permanent_spider_buffs_regeneration_amplifier. The state packet is sent
     * even when passives are off.
     */
    public static void applyPermanentSpiderBuffs(ServerPlayer player) {
        if (PowerSettings.b("spider.general.passives_enabled")) {
            for (int i = 0; i < BUFF_STATS.size(); i++) {
                String stat = BUFF_STATS.get(i);
                if (PowerSettings.b("spider.general." + stat + "_enabled")) {
                    PowerEffects.add(player, "spider", new MobEffectInstance(BUFF_EFFECTS.get(i), -1, PowerSettings.i("spider.general.apply_permanent_spider_buffs_" + stat + "_amplifier"), false, false, true));
                }
            }
        }
        PacketDistributor.sendToPlayer(player, new SpiderStatePacket(true));
    }

    /**
     * All five buff effects tagged "spider" are removed whatever the settings say, after any
     * swing, zip or sense is dropped.
     */
    public static void revokeSpiderPower(ServerPlayer player) {
        endSwing(player, true);
        endZip(player);
        SENSE_UNTIL.remove(player.getUUID());
        for (Holder<MobEffect> effect : BUFF_EFFECTS) {
            PowerEffects.remove(player, "spider", effect);
        }
        PacketDistributor.sendToPlayer(player, new SpiderStatePacket(false));
    }

    // ── Z: Web Swing ─────────────────────────────────────────────────

    private static void handleZKey(ServerPlayer player) {
        // Z (or jump, which the client sends as Z) while swinging lets go of the rope.
        if (SWINGS.containsKey(player.getUUID())) {
            // A press while swinging only releases; no new swing is cast on the same press.
            releaseSwing(player);
            return;
        }

        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Ray from the eyes along the look, spider.swing.range long, stopping at collision shapes
        // and passing through fluids.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(PowerSettings.d("spider.swing.range"))),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 anchor;
        if (hit.getType() == HitResult.Type.BLOCK) {
            anchor = hit.getLocation();
        } else {
            // Nothing in reach: the silk catches the sky ahead and above, as high as it is far.
            double height = PowerSettings.d("spider.swing.sky_anchor_height");
            Vec3 ahead = new Vec3(look.x, 0, look.z);
            // Looking almost straight up or down (squared horizontal length under 0.0001) puts the
            // anchor directly above the eyes. Otherwise, with height 10 and looking due east, the
            // anchor sits 10 east and 10 up from the eyes.
            anchor = eye.add(ahead.lengthSqr() < 1.0e-4 ? Vec3.ZERO : ahead.normalize().scale(height)).add(0, height, 0);
        }

        // If Exhaustion refuses, no strand, map entry or packet is made.
        if (!Exhaustion.start(player, "spider.swing")) return;

        // The rope never starts shorter than the length the client shortens it to on bounces.
        double rope = Math.max(PowerSettings.d("spider.swing.tick_swings_max"), eye.distanceTo(anchor));
        WebStrandEntity strand = strand(level, player, anchor, false);
        // Stored before the client is told, so the next Z press finds the entry and releases.
        SWINGS.put(player.getUUID(), new WebLine(player, level, strand, anchor, null));
        PacketDistributor.sendToPlayer(player, new SpiderSwingStatePacket(true, anchor, rope));
        FX.line(level, SILK_DUST, eye, anchor, 1.5);
        player.resetFallDistance();
        player.sendSystemMessage(Component.literal("§c§l🕸 Web Swing! §7Jump or Z to let go."));
    }

    private static void releaseSwing(ServerPlayer player) {
        WebLine swing = SWINGS.get(player.getUUID());
        Vec3 vel = player.getDeltaMovement();
        // The same apex test as the client's swing readout: not far below the anchor and rising.
        boolean apex = player.getEyePosition().subtract(swing.point).normalize().y > -0.65 && vel.y > 0.05;
        // Ended first so the client drops its rope and the strand is gone before the boost is
        // applied.
        endSwing(player, true);
        // The boost is added to the current velocity rather than replacing it: a straight upward
        // kick at the apex, otherwise a push along the look.
        Vec3 boost = apex
                ? new Vec3(0, PowerSettings.d("spider.swing.release_apex"), 0)
                : player.getLookAngle().scale(PowerSettings.d("spider.swing.release_dart"));
        player.setDeltaMovement(vel.add(boost));
        player.syncVelocity = true;
        player.resetFallDistance();
        PowerAudio.sound("spider.swing", 3, player.level(), player.getX(), player.getY(), player.getZ(), 1.0f, apex ? 1.4f : 1.1f);
        // The true flag shows this on the action bar instead of in chat.
        player.sendSystemMessage(Component.literal(apex ? "§a§l▲ Apex Slingshot!" : "§f§l► Speed Dart!"), true);
    }

    /**
     * Does nothing when the player has no swing; notify is false only on logout, when the client
     * is leaving.
     */
    private static void endSwing(ServerPlayer player, boolean notify) {
        WebLine swing = SWINGS.remove(player.getUUID());
        if (swing == null) return;
        swing.strand.discard();
        if (notify) PacketDistributor.sendToPlayer(player, new SpiderSwingStatePacket(false, Vec3.ZERO, 0.0));
    }

    private static void tickSwings() {
        if (SWINGS.isEmpty()) return;
        Iterator<WebLine> it = SWINGS.values().iterator();
        while (it.hasNext()) {
            WebLine swing = it.next();
            ServerPlayer player = swing.owner;
            // A spent strand, a dead or replaced player, or another dimension ends the swing.
            if (swing.strand.isRemoved() || !player.isAlive() || player.level() != swing.level) {
                // Removing through the iterator keeps the loop valid while the map shrinks.
                it.remove();
                swing.strand.discard();
                // No stop packet goes to a player entity that has been removed.
                if (!player.isRemoved()) PacketDistributor.sendToPlayer(player, new SpiderSwingStatePacket(false, Vec3.ZERO, 0.0));
                continue;
            }
            swing.ticks++;
            // Fall distance is reset every live tick so coming off the rope does no fall damage.
            player.resetFallDistance();
        }
    }

    // ── X: 3D Web Trap (Shift+X: Cluster) ────────────────────────────

    private static void handleXKey(ServerPlayer player, boolean sneaking) {
        // Unlike swing and zip, the cost is taken before aiming, so every accepted press fires a
        // web.
        if (!Exhaustion.start(player, "spider.web_shot")) return;

        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        // The web starts 0.8 blocks ahead of the eyes and 0.2 lower, just in front of the face.
        Vec3 start = player.getEyePosition().add(look.scale(0.8)).add(0, -0.2, 0);

        SpiderWebEntity web = new SpiderWebEntity(ModEntities.SPIDER_WEB.get(), level);
        web.setPos(start.x, start.y, start.z);
        web.setOwner(player);
        web.setIsCluster(sneaking);
        web.setIsFlying(true);
        // The speed setting is in blocks per tick along the unit look vector.
        web.setDeltaMovement(look.scale(PowerSettings.d("spider.web_shot.speed")));
        level.addFreshEntity(web);
        // A cluster is announced to the volley visuals at age 0; a single web is drawn from the
        // entity itself.
        if (sneaking) VolleyPresentation.silk(web, true, false);

        // Eight silk particles at the spawn point.
        FX.burst(level, SILK_DUST, start.x, start.y, start.z, 8, 0.15);
        player.sendSystemMessage(Component.literal(sneaking ? "§c§lWeb Cluster!" : "§c§l3D Web Trap!"));
    }

    // ── C: Spider-Sense ──────────────────────────────────────────────

    private static void handleCKey(ServerPlayer player) {
        // A refused cast leaves any earlier SENSE_UNTIL entry as it was.
        if (!Exhaustion.start(player, "spider.sense")) return;

        ServerLevel level = player.level();
        int duration = PowerSettings.i("spider.sense.duration_ticks");
        // Cast at game time 1000 with duration 200 gives 1200; activity then reports sense active
        // through tick 1199 and inactive from 1200.
        SENSE_UNTIL.put(player.getUUID(), level.getGameTime() + duration);

        // Every living thing in the radius shows through walls while the sense lasts.
        AABB area = player.getBoundingBox().inflate(PowerSettings.d("spider.sense.radius"));
        // The candidate list comes from PowerSettings.entities for the spider power and caster;
        // the predicate drops the caster and dead entities.
        List<LivingEntity> sensed = PowerSettings.entities("spider", player.getUUID(), level, LivingEntity.class, area, e -> e != player && e.isAlive());
        for (LivingEntity target : sensed) {
            // Glowing lasts as long as the sense, at amplifier 0, not ambient and without
            // particles.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, duration, 0, false, false));
        }

        // The caster gets the duration, while the visual packet goes to everyone tracking the
        // caster and to the caster, with a fresh random id, the cast position and the cast time.
        PacketDistributor.sendToPlayer(player, new SpiderSensePacket(duration));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new SenseVisualPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime())
        );
        player.sendSystemMessage(Component.literal("§c§lSpider-Sense! §e" + sensed.size() + " nearby."));
    }

    // ── V: Point Zip (Shift+V: Pull Entity) ──────────────────────────

    private static void handleVKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double range = PowerSettings.d("spider.zip.range");
        // One terrain ray serves both modes: for a pull it caps the entity search, and for a zip
        // it is the destination.
        BlockHitResult terrain = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

        if (sneaking) {
            // The terrain hit caps the search, so nothing behind a wall is pulled.
            Vec3 end = terrain.getLocation();
            // The search box is the player's box swept along the full range and grown by one
            // block; the last argument is the squared distance to the terrain hit, so with a wall
            // 10 blocks away, only entities within 100 squared are accepted.
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end,
                    player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                    e -> e instanceof LivingEntity && e != player && e.isAlive() && PowerSettings.target("spider", e, player.getUUID()),
                    eye.distanceToSqr(end));
            // A missing target costs nothing, because exhaustion is checked only after a hit.
            if (hit == null) {
                player.sendSystemMessage(Component.literal("§7No target in reach to pull."), true);
                return;
            }
            if (!Exhaustion.start(player, "spider.zip")) return;
            // Any earlier zip or pull is ended and its strand discarded before the new line
            // replaces it.
            endZip(player);
            Entity target = hit.getEntity();
            // The strand starts at the target's mid-height, and tickZips moves that anchor every
            // tick as the target comes in.
            WebStrandEntity strand = strand(level, player, target.position().add(0, target.getBbHeight() * 0.5, 0), true);
            ZIPS.put(player.getUUID(), new WebLine(player, level, strand, target.position(), target));
            player.sendSystemMessage(Component.literal("§c§lPull! §e" + target.getName().getString()));
            return;
        }

        // A ray that reaches full range without hitting a block counts as no surface.
        if (terrain.getType() != HitResult.Type.BLOCK) {
            player.sendSystemMessage(Component.literal("§7No surface in reach to zip to."), true);
            return;
        }
        if (!Exhaustion.start(player, "spider.zip")) return;
        endZip(player);
        // The player heads for a point just off the surface, not into the block.
        Vec3 point = terrain.getLocation().add(terrain.getDirection().getUnitVec3().scale(0.6));
        // The strand attaches to the surface itself, while the player flies to the offset point.
        WebStrandEntity strand = strand(level, player, terrain.getLocation(), true);
        ZIPS.put(player.getUUID(), new WebLine(player, level, strand, point, null));
        player.sendSystemMessage(Component.literal("§c§lPoint Zip!"));
    }

    /**
     * Does nothing when the player has no zip.
     */
    private static void endZip(ServerPlayer player) {
        WebLine zip = ZIPS.remove(player.getUUID());
        if (zip != null) zip.strand.discard();
    }

    private static void tickZips() {
        if (ZIPS.isEmpty()) return;
        Iterator<WebLine> it = ZIPS.values().iterator();
        while (it.hasNext()) {
            WebLine zip = it.next();
            ServerPlayer player = zip.owner;
            // Counted before the check, so max_ticks 40 allows 40 steering ticks and ends the line
            // on the 41st.
            zip.ticks++;
            boolean done = zip.strand.isRemoved() || !player.isAlive() || player.level() != zip.level
                    || zip.ticks > PowerSettings.i("spider.zip.max_ticks");

            if (!done && zip.target == null) {
                // Point zip: fly straight at the point, never overshooting it.
                Vec3 to = zip.point.subtract(player.position());
                double distance = to.length();
                // Within 1.5 blocks the zip ends and keeps only a fifth of the velocity, so the
                // player stops near the point.
                if (distance <= 1.5) {
                    done = true;
                    player.setDeltaMovement(player.getDeltaMovement().scale(0.2));
                    player.syncVelocity = true;
                    PowerAudio.sound("spider.zip", 2, zip.level, player.getX(), player.getY(), player.getZ(), 1.0f, 1.2f);
                } else {
                    // With speed 2 and distance 10, the velocity is 2 blocks per tick toward the
                    // point; nearer than the speed, the step equals the remaining distance.
                    player.setDeltaMovement(to.scale(Math.min(PowerSettings.d("spider.zip.speed"), distance) / distance));
                    player.syncVelocity = true;
                }
                player.resetFallDistance();
            } else if (!done) {
                // Pull: reel the target in until it is at arm's length.
                Entity target = zip.target;
                Vec3 to = player.position().subtract(target.position());
                double distance = to.length();
                // The pull also ends if the target dies or changes dimension, and the target keeps
                // a fifth of its motion.
                if (!target.isAlive() || target.level() != zip.level || distance <= 2.5) {
                    done = true;
                    target.setDeltaMovement(target.getDeltaMovement().scale(0.2));
                } else {
                    // With pull_speed 1 and distance 8, the target moves 1 block per tick toward
                    // the player plus 0.08 upward each tick.
                    target.setDeltaMovement(to.scale(Math.min(PowerSettings.d("spider.zip.pull_speed"), distance) / distance).add(0, 0.08, 0));
                    zip.strand.setAnchorPos(target.position().add(0, target.getBbHeight() * 0.5, 0));
                }
                target.needsSync = true;
                if (target instanceof ServerPlayer pulled) pulled.syncVelocity = true;
                // Reset every pull tick so being hauled does not build up fall damage.
                target.resetFallDistance();
            }

            // The strand is discarded only here, so every ended zip or pull loses its strand.
            if (done) {
                it.remove();
                zip.strand.discard();
            }
        }
    }

    // ── Shared ───────────────────────────────────────────────────────

    private static WebStrandEntity strand(ServerLevel level, ServerPlayer owner, Vec3 anchor, boolean zip) {
        // The zip flag marks zip and pull strands apart from swing strands, and the strand is
        // added to the level before the caller stores it.
        WebStrandEntity strand = new WebStrandEntity(ModEntities.WEB_STRAND.get(), level);
        strand.setOwner(owner);
        strand.setAnchorPos(anchor);
        strand.setIsZip(zip);
        level.addFreshEntity(strand);
        return strand;
    }

    /** Off the ground and against a wall or under a ceiling, as the client's wall crawl finds it. */
    static boolean climbing(ServerPlayer p) {
        // A player on the ground, spectating, flying, or mid-swing is never climbing.
        if (p.onGround() || p.isSpectator() || p.getAbilities().flying || SWINGS.containsKey(p.getUUID())) return false;
        AABB box = p.getBoundingBox();
        // Touching a wall means a horizontal collision, or any block collision in the box widened
        // 0.08 sideways but not vertically.
        if (p.horizontalCollision || p.level().getBlockCollisions(p, box.inflate(0.08, 0, 0.08)).iterator().hasNext()) return true;
        // Otherwise the only check is for a solid block 0.15 above the top of the box at the
        // player's x and z, which counts as a ceiling.
        return p.level().getBlockState(BlockPos.containing(p.getX(), box.maxY + 0.15, p.getZ())).isSolid();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Swings are ticked before zips once per server tick, after the tick's own work.
        tickSwings();
        tickZips();
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Sense is dropped as well, so no swing, zip or sense state survives a relog.
        endSwing(player, false);
        endZip(player);
        SENSE_UNTIL.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean hasSpider = ModAttachments.get(player, ModAttachments.HAS_SPIDER_POWER.get());
        // Sent even to players without the power, so the client clears its spider state; a spider
        // player then gets a second true packet from applyPermanentSpiderBuffs.
        PacketDistributor.sendToPlayer(player, new SpiderStatePacket(hasSpider));
        if (hasSpider) {
            applyPermanentSpiderBuffs(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Repeats the login steps because effects are cleared on death.
        boolean hasSpider = ModAttachments.get(player, ModAttachments.HAS_SPIDER_POWER.get());
        PacketDistributor.sendToPlayer(player, new SpiderStatePacket(hasSpider));
        if (hasSpider) {
            applyPermanentSpiderBuffs(player);
        }
    }

    /**
     * Unknown names give false. An expired sense entry stays in the map and simply reads false.
     */
    static boolean activity(ServerPlayer p, String ability) {
        UUID id = p.getUUID();
        return switch (ability) {
            case "swing" -> SWINGS.containsKey(id);
            case "zip" -> ZIPS.containsKey(id);
            case "sense" -> SENSE_UNTIL.getOrDefault(id, 0L) > p.level().getGameTime();
            case "wall_crawl" -> climbing(p);
            default -> false;
        };
    }

    /**
     * wall_crawl and unknown names have no stop; sense sends a zero duration whenever an entry
     * existed, even an expired one.
     */
    static void stopActivity(ServerPlayer p, String ability) {
        switch (ability) {
            case "swing" -> endSwing(p, true);
            case "zip" -> endZip(p);
            case "sense" -> {
                if (SENSE_UNTIL.remove(p.getUUID()) != null) {
                    PacketDistributor.sendToPlayer(p, new SpiderSensePacket(0));
                }
            }
        }
    }

    @SubscribeEvent
    public static void clearServer(ServerStoppedEvent e) {
        // The maps are static and outlive a stopped server in the same process; the strand
        // entities are not discarded here.
        SWINGS.clear();
        ZIPS.clear();
        SENSE_UNTIL.clear();
    }
}
