/*
 * Runs a set of server-side explosion abilities: punch, barrage, nova, dash, flight with a boost
 * mode, and an automatic last stand. Key, hold and flight-toggle inputs arrive through key, held
 * and toggleFlight, which create or update a per-player State in STATES. tick then advances each
 * player's active abilities once per server tick and moves every barrage projectile in the shared
 * BULLETS list. A State is rebuilt whenever the player instance or dimension changes. clear undoes
 * flight permission and drops that player's projectiles, and reset does this for everyone.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ExplosionRuntime {
    /**
     * Joined with ability names to form the setting, exhaustion and theft keys; for example
     * "barrage" becomes "explosion.barrage".
     */
    private static final String PREFIX = "explosion.";
    /**
     * One State per player UUID, created lazily by state() and removed only through clear().
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Live barrage projectiles of all players; shoot stops adding at 512, and tick removes them
     * when they hit, expire or lose their owner.
     */
    private static final List<Bullet> BULLETS = new ArrayList<>();

    /**
     * barrage, nova and dash hold remaining ticks, where any value above zero means active.
     * landingGrace counts the ticks of fall-distance reset left after flight ends, and visualFlags
     * is the last flag set sent to clients.
     */
    private static final class State {
        final ResourceKey<Level> world; final ServerPlayer actor; int barrage, nova, dash, landingGrace, visualFlags; boolean flight, fast, permission, criticalArmed = true;
        long criticalReady, barrageUntil; boolean heldBarrage; int novaDuration; Set<BlockPos> novaGround = Set.of(); Vec3 direction = Vec3.ZERO, flightVelocity = Vec3.ZERO; float originalSpeed;
        /**
         * Flight sets flying speed to 0, so a State built mid-flight would read 0 here; a
         * non-finite or non-positive speed falls back to ExplosionPlatform.restoreSpeed.
         */
        State(ServerPlayer p) { world = p.level().dimension(); actor = p; float current = p.getAbilities().getFlyingSpeed();
            originalSpeed = Float.isFinite(current) && current > 0 ? current : ExplosionPlatform.restoreSpeed(p); ExplosionPlatform.rememberSpeed(p, originalSpeed); }
    }
    /**
     * life limits a bullet to 24 moving ticks, and travelled accumulates distance for the range
     * cutoff; id keys the client-side visual.
     */
    private static final class Bullet { final UUID id = UUID.randomUUID(); final UUID owner; final ResourceKey<Level> world; Vec3 at, velocity; int life = 24; double travelled; Bullet(ServerPlayer p, Vec3 a, Vec3 v) { owner = p.getUUID(); world = p.level().dimension(); at = a; velocity = v; } }
    private ExplosionRuntime() {}

    public static boolean owns(Player p) { return ExplosionPlatform.owns(p); }
    /**
     * True for owners, or for anyone who has borrowed at least one theft ability whose key starts
     * with the prefix.
     */
    private static boolean available(ServerPlayer p) {
        return owns(p) || TheftAbilities.ALL.keySet().stream().anyMatch(k -> k.startsWith(PREFIX) && PropertyTheft.borrowed(p, k));
    }
    private static State state(ServerPlayer p) {
        State old = STATES.get(p.getUUID());
        // A different ServerPlayer instance with the same UUID, or a changed dimension, makes the
        // old State stale; it is cleared first so its flight permission and bullets are released.
        if (old != null && (old.actor != p || old.world != p.level().dimension())) { clear(old.actor); old = null; }
        if (old == null) { old = new State(p); STATES.put(p.getUUID(), old); }
        return old;
    }
    /**
     * Every gate must pass: the ability is owned and enabled, the player is alive, not a spectator
     * and not frozen, the ability is not blocked by theft, and JudgeRuntime permits it.
     */
    private static boolean allowed(ServerPlayer p, String ability) {
        return PowerActivity.owns(p, PREFIX + ability) && p.isAlive() && !p.isSpectator()
                && !TimeAbilityHandler.isPlayerFrozen(p)
                && PowerSettings.b(PREFIX + ability + ".enabled")
                && !PropertyTheft.blocked(p, PREFIX + ability) && JudgeRuntime.canAbility(p, PREFIX + ability);
    }
    public static boolean active(ServerPlayer p, String ability) {
        State s = STATES.get(p.getUUID());
        // Boost only reports active while flight is also on.
        return s != null && switch (ability) {
            case "barrage" -> s.barrage > 0;
            case "nova" -> s.nova > 0;
            case "dash" -> s.dash > 0;
            case "flight" -> s.flight;
            case "boost" -> s.fast && s.flight;
            default -> false; };
    }
    public static void stop(ServerPlayer p, String ability) {
        State s = STATES.get(p.getUUID()); if (s == null) return;
        switch (ability) {
            // The end-of-barrage cast packet (11) is sent only when a barrage was actually
            // running.
            case "barrage" -> { if (s.barrage > 0) PhysicalCastPacket.send(p, 11); s.barrage = 0; s.heldBarrage = false; }
            case "nova" -> s.nova = 0;
            // Leaves 20% of the dash velocity instead of halting dead.
            case "dash" -> { s.dash = 0; p.setDeltaMovement(p.getDeltaMovement().scale(.2)); p.needsSync = true; p.syncVelocity = true; }
            case "boost" -> { s.fast = false; syncFlightAbilities(p, s); }
            // landingGrace of 60 ticks keeps resetting fall distance after flight ends, so the
            // drop is not punished.
            case "flight" -> { s.fast = false; s.flight = false; s.flightVelocity = Vec3.ZERO; p.getAbilities().flying = false; p.setDeltaMovement(Vec3.ZERO); p.syncVelocity = true; syncFlightAbilities(p, s); p.onUpdateAbilities(); s.landingGrace = 60; }
        }
        visualState(p, s);
    }
    public static void key(ServerPlayer p, AbilityPacket packet) {
        if (!available(p) || !p.isAlive() || p.isSpectator()) return;
        State s = state(p);
        // Pressing again while an ability is active changes it rather than recasting: barrage type
        // refreshes the 12-tick fire window, boost type drops back to cruise, and dash type
        // cancels the dash.
        if (packet.abilityType() == 2 && s.barrage > 0) { s.barrageUntil = p.level().getGameTime() + 12; return; }
        if (packet.abilityType() == 3 && s.fast) { stop(p, "boost"); message(p, "Cruise flight"); return; }
        if (packet.abilityType() == 4 && s.dash > 0) { stop(p, "dash"); return; }
        String ability = switch (packet.abilityType()) {
            case 1 -> packet.sneaking() ? "nova" : "punch";
            case 2 -> "barrage";
            case 3 -> "boost";
            case 4 -> "dash";
            default -> "";
        };
        if (ability.isEmpty() || !allowed(p, ability)) return;
        if (ability.equals("punch")) {
            // The trace runs before Exhaustion.start, and the punch continues only if that start
            // succeeds.
            var hit = trace(p, p.getEyePosition(), p.getLookAngle().scale(PowerSettings.d(PREFIX + "punch.reach")), 0.45);
            if (!Exhaustion.start(p, PREFIX + ability)) return;
            p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            PhysicalCastPacket.send(p, 5);
            // On a miss the blast lands min(2, reach) blocks ahead; with a reach of 4 that is 2
            // blocks from the eyes.
            Vec3 impact = hit.getType() == HitResult.Type.MISS
                    ? p.getEyePosition().add(p.getLookAngle().scale(Math.min(2, PowerSettings.d(PREFIX + "punch.reach"))))
                    : hit.getLocation();
            impactDamage(p, "punch", impact, hit, PowerSettings.f(PREFIX + "punch.damage")); blast(p, ability, impact, false); return;
        }
        if (ability.equals("boost") && !s.flight) { message(p, "Double-tap Jump to begin explosion flight first"); return; }
        // A running nova is ignored here, before Exhaustion.start, so a repeat press costs
        // nothing.
        if (ability.equals("nova") && s.nova > 0) return;
        if (!Exhaustion.start(p, PREFIX + ability)) return;
        switch (ability) {
            // PoweredEnemy barrages are not held: they count down their full duration. Player
            // barrages last only while the window is refreshed by held or key.
            case "barrage" -> { s.heldBarrage = !(p instanceof PoweredEnemy);
                s.barrage = PowerSettings.i(PREFIX + "barrage.duration_ticks"); s.barrageUntil = p.level().getGameTime() + 12;
                PhysicalCastPacket.send(p, 6); message(p, "Blast Barrage — hold X to fire"); }
            // Snapshots the ground under the caster at cast time, so later nova blasts spare it
            // even if the player moves.
            case "nova" -> { s.novaDuration = s.nova = PowerSettings.i(PREFIX + "nova.duration_ticks"); s.novaGround = ground(p);
                PhysicalCastPacket.send(p, 7); }
            case "boost" -> { s.fast = true; syncFlightAbilities(p, s); message(p, "Overdrive flight"); }
            case "dash" -> { s.flightVelocity = Vec3.ZERO;
                s.dash = PowerSettings.i(PREFIX + "dash.duration_ticks"); s.direction = p.getLookAngle().normalize();
                PhysicalCastPacket.send(p, 8); }
        }
        visualState(p, s);
    }
    public static void held(ServerPlayer p, boolean down) {
        State s = STATES.get(p.getUUID()); if (s == null) return;
        // Releasing the key ends the barrage, and each down signal extends the window to 12 ticks
        // ahead.
        if (!down) stop(p, "barrage"); else if (s.barrage > 0 && s.heldBarrage) s.barrageUntil = p.level().getGameTime() + 12;
    }
    /**
     * Returns 0 for the flight key while boost is active and 1 in every other case.
     */
    public static double upkeep(ServerPlayer p, String key) { return key.equals(PREFIX + "flight") && active(p, "boost") ? 0 : 1; }
    private static Set<BlockPos> ground(ServerPlayer p) {
        HashSet<BlockPos> result = new HashSet<>();
        // Sampling 0.01 below the box bottom selects the block the player stands on; the loops
        // cover a 3×3 area three blocks deep, which is 27 positions.
        BlockPos feet = BlockPos.containing(p.getX(), p.getBoundingBox().minY - .01, p.getZ());
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int depth = 0; depth < 3; depth++)
            result.add(feet.offset(x, -depth, z));
        return result;
    }

    public static void toggleFlight(ServerPlayer p) { State s = state(p); if (s.flight) stop(p, "flight");
        else if (allowed(p, "flight") && Exhaustion.start(p, PREFIX + "flight")) { s.flight = true; s.permission = true;
            p.getAbilities().mayfly = true; p.getAbilities().flying = true; syncFlightAbilities(p, s);
            PhysicalCastPacket.send(p, 9); visualState(p, s); } }
    private static void message(ServerPlayer p, String text) { p.sendOverlayMessage(ControlHints.component(text)); }
    private static void syncFlightAbilities(ServerPlayer p, State state) {
        // While flight is on, the flying speed is zeroed so the built-in flight input adds no
        // speed and steerFlight supplies the motion; otherwise the remembered speed is restored.
        p.getAbilities().setFlyingSpeed(state.flight ? 0f : state.originalSpeed);
        p.onUpdateAbilities();
    }

    public static void tick(MinecraftServer server) {
        List<ServerPlayer> actors = EnemyActors.all(server);
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer p : actors) {
            present.add(p.getUUID());
            // An actor who is ineligible this tick is fully cleared, including any bullets.
            if (!available(p) || !p.isAlive() || p.isSpectator()) { clear(p); continue; }
            State s = state(p);
            // Flight additionally requires ownership or an actively borrowed flight, not just a
            // stolen key.
            boolean flightAllowed = allowed(p, "flight")
                    && (owns(p) || PropertyTheft.borrowedActive(p, PREFIX + "flight"));
            // permission follows flightAllowed. The check after it re-grants mayfly if something
            // else removed it while permission is held.
            if (flightAllowed && !s.permission) { s.permission = true; p.getAbilities().mayfly = true; p.onUpdateAbilities(); }
            if (!flightAllowed && s.permission) { stop(p, "flight"); releasePermission(p, s); }
            if (s.permission && !p.getAbilities().mayfly) { p.getAbilities().mayfly = true; p.onUpdateAbilities(); }
            // A double-tap jump turns on flying and is adopted as explosion flight; if Exhaustion
            // refuses, flying is switched back off.
            if (s.permission && p.getAbilities().flying && !s.flight) {
                if (Exhaustion.start(p, PREFIX + "flight")) { s.flight = true; syncFlightAbilities(p, s); PhysicalCastPacket.send(p, 9); }
                else { p.getAbilities().flying = false; p.onUpdateAbilities(); } }
            // Once flying ends, for example by landing, the explosion flight state ends with it.
            if (s.flight && !p.getAbilities().flying) stop(p, "flight");
            if (s.fast && !allowed(p, "boost")) stop(p, "boost");
            // Steering pauses during a dash so it does not overwrite the dash motion; PoweredEnemy
            // flyers are never steered here.
            if (s.flight && s.dash == 0 && !(p instanceof PoweredEnemy)) steerFlight(p, s);
            if (s.flight) { p.resetFallDistance(); if (p.tickCount % 12 == 0) cue(p, "flight", 4, p.position(), .35F, s.fast ? 1.3F : 1F); }
            if (s.landingGrace > 0) { s.landingGrace--; p.resetFallDistance(); }
            if (p.tickCount % 2 == 0) visualState(p, s);
            // Every action below is suspended while the player is frozen.
            if (TimeAbilityHandler.isPlayerFrozen(p)) continue;
            if (s.barrage > 0) {
                if (allowed(p, "barrage") && (!s.heldBarrage || p.level().getGameTime() <= s.barrageUntil)) {
                    if (p.tickCount % PowerSettings.i(PREFIX + "barrage.interval_ticks") == 0) shoot(p);
                    if (p.tickCount % 18 == 0) PhysicalCastPacket.send(p, 6);
                    // Only unheld barrages count down; a held one ends when the window lapses or
                    // the key is released.
                    if (!s.heldBarrage && --s.barrage == 0) PhysicalCastPacket.send(p, 11);
                } else stop(p, "barrage");
            }
            if (s.nova > 0) {
                if (!allowed(p, "nova")) s.nova = 0;
                else {
                    // index runs from 0 upward. With the index modulo 3 the radius factor cycles
                    // through 0.2, 0.6 and 1.0; index 4 gives 0.6 of the radius and a height
                    // offset of (4%5−2)×0.45 = 0.9 above the 0.8 base.
                    int index = s.novaDuration - s.nova; double radius = PowerSettings.d(PREFIX + "nova.radius") * (.2 + .8 * (index % 3) / 2);
                    // Each blast turns about 137.5 degrees from the previous one around the
                    // player.
                    double angle = index * 2.399963229728653;
                    Vec3 at = p.position().add(0, .8, 0).add(Math.cos(angle) * radius, ((index % 5) - 2) * .45, Math.sin(angle) * radius);
                    // The counter drops even when the point is in an unloaded chunk, so the nova
                    // still ends on schedule.
                    if (p.level().hasChunkAt(BlockPos.containing(at))) blast(p, "nova", at, false); s.nova--;
                }
            }
            if (s.dash > 0) {
                if (!allowed(p, "dash")) { stop(p, "dash"); }
                else {
                    // A centre trace at 0.9 height uses padding 0.85, and edge traces at feet and
                    // head height use 0.35. An edge hit replaces the centre hit when it is closer,
                    // so low or high obstacles also stop the dash.
                    Vec3 motion = s.direction.scale(PowerSettings.d(PREFIX + "dash.speed")); HitResult hit = trace(p, p.position().add(0, .9, 0), motion, .85);
                    for (double height : new double[]{.1, 1.65}) { HitResult edge = trace(p, p.position().add(0, height, 0), motion, .35);
                        if (edge.getType() != HitResult.Type.MISS && (hit.getType() == HitResult.Type.MISS
                                || p.position().add(0, height, 0).distanceToSqr(edge.getLocation())
                                < p.position().add(0, .9, 0).distanceToSqr(hit.getLocation()))) hit = edge; }
                    // Hitting anything halts the player and fires a grand blast at the contact
                    // point.
                    if (hit.getType() != HitResult.Type.MISS) { s.dash = 0; p.setDeltaMovement(Vec3.ZERO); p.needsSync = true; p.syncVelocity = true;
                        blast(p, "dash", hit.getLocation(), true); }
                    else if (!loadedSegment(p.level(), p.position(), p.position().add(motion))) stop(p, "dash");
                    else {
                        p.setDeltaMovement(motion); p.needsSync = true; p.syncVelocity = true; p.resetFallDistance();
                        // The trail is drawn every 2 ticks, and the cast packet is resent every
                        // 16.
                        chargeTrail(p, s.direction); if (s.dash % 16 == 0) PhysicalCastPacket.send(p, 8);
                        if (--s.dash == 0) stop(p, "dash");
                    }
                }
            }
            // Last stand re-arms only after health rises above the setting. With a setting of 10,
            // dropping to 3 health fires once; it fires again only after healing above 10 and the
            // cooldown passing.
            if (p.getHealth() > PowerSettings.d(PREFIX + "last_stand.rearm_health")) s.criticalArmed = true;
            long now = p.level().getGameTime();
            if ((owns(p) || PropertyTheft.borrowedActive(p, PREFIX + "last_stand")) && s.criticalArmed && p.getHealth() <= 4 && now >= s.criticalReady
                    && allowed(p, "last_stand") && Exhaustion.start(p, PREFIX + "last_stand")) {
                s.criticalArmed = false; s.criticalReady = now + PowerSettings.i(PREFIX + "last_stand.cooldown_ticks");
                PhysicalCastPacket.send(p, 10); blast(p, "last_stand", p.position().add(0, 1, 0), true); message(p, "Last Spark!");
            }
        }
        // Iterates over a copy because clear removes entries; states of actors no longer listed
        // are cleared.
        for (UUID id : List.copyOf(STATES.keySet()))
            if (!present.contains(id)) clear(STATES.get(id).actor);
        Iterator<Bullet> it = BULLETS.iterator();
        while (it.hasNext()) { Bullet b = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(b.owner);
            // The owner is looked up among online players first, then among EnemyActors.
            if (p == null) p = EnemyActors.find(b.owner); ServerLevel w = server.getLevel(b.world);
            if (p == null || !p.isAlive() || !PowerActivity.owns(p, PREFIX + "barrage") || w == null
                    || p.level() != w || !PowerSettings.b(PREFIX + "barrage.enabled")) { removeVisual(p, b); it.remove(); continue; }
            // A frozen owner keeps the bullet in place, with its life untouched, and only
            // refreshes its visual.
            if (TimeAbilityHandler.isPlayerFrozen(p)) { if (p.tickCount % 2 == 0) projectileVisual(p, b, true); continue; }
            // JudgeRuntime may discard the bullet, change its velocity, or hold it in place for
            // this tick.
            JudgeRuntime.ProjectileStep law = JudgeRuntime.projectileStep(b.id, w, p, b.at, b.velocity, false);
            if (law.discard()) { removeVisual(p, b); it.remove(); continue; }
            b.velocity = law.velocity();
            if (law.held()) { if (p.tickCount % 2 == 0) projectileVisual(p, b, true); continue; }
            // life falls only on ticks when the bullet moves.
            if (--b.life <= 0) { removeVisual(p, b); it.remove(); continue; }
            if (!loadedSegment(w, b.at, b.at.add(b.velocity))) { removeVisual(p, b); it.remove(); continue; }
            HitResult hit = trace(p, b.at, b.velocity, .2); Vec3 end = hit.getLocation();
            // travelled adds only the distance to the hit point, so the range check matches the
            // actual path.
            b.travelled += b.at.distanceTo(end); b.at = end; if (p.tickCount % 2 == 0) projectileVisual(p, b, false);
            if (hit.getType() != HitResult.Type.MISS) {
                impactDamage(p, "barrage", end, hit, PowerSettings.f(PREFIX + "barrage.direct_damage")); blast(p, "barrage", end, false);
                removeVisual(p, b); it.remove(); }
            else if (b.travelled >= PowerSettings.d(PREFIX + "barrage.range")) { removeVisual(p, b); it.remove(); }
        }
    }
    private static void shoot(ServerPlayer p) { if (BULLETS.size() >= 512) return;
        // Spawns 0.4 blocks ahead of the eyes and 0.14 below them.
        Vec3 look = p.getLookAngle(); Vec3 start = p.getEyePosition().add(look.scale(.4)).add(0, -.14, 0);
        Bullet b = new Bullet(p, start, look.scale(PowerSettings.d(PREFIX + "barrage.projectile_speed"))); BULLETS.add(b); projectileVisual(p, b, false); cue(p, "barrage", 0, start, .3F, 1.4F); }
    /**
     * Clips blocks first, then tests living targets near the segment, with the search box grown by
     * padding+1. The nearest hit wins, and a block miss reports the segment end, so any entity on
     * the path beats it. A target whose padded box already contains the start is hit at distance
     * 0.
     */
    public static HitResult trace(ServerPlayer p, Vec3 from, Vec3 motion, double padding) {
        Vec3 end = from.add(motion); ServerLevel w = p.level();
        BlockHitResult block = w.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        double best = from.distanceToSqr(block.getLocation()); HitResult result = block;
        for (LivingEntity e : w.getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(padding + 1),
                other -> other != p && other.isAlive() && !other.isSpectator() && PowerSettings.target("explosion", other, p.getUUID()))) {
            AABB box = e.getBoundingBox().inflate(padding); Optional<Vec3> at = box.contains(from) ? Optional.of(from) : box.clip(from, end);
            if (at.isPresent() && from.distanceToSqr(at.get()) < best) { best = from.distanceToSqr(at.get()); result = new EntityHitResult(e, at.get()); }
        } return result; }
    private static boolean loadedSegment(ServerLevel w, Vec3 from, Vec3 to) {
        // Samples about one point per block, including both ends: a 2.5-block segment gives 3
        // steps and 4 samples. A zero-length segment still checks its start.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to)));
        for (int i = 0; i <= steps; i++) if (!w.hasChunkAt(BlockPos.containing(from.lerp(to, (double) i / steps)))) return false;
        return true; }
    private static void blast(ServerPlayer p, String ability, Vec3 at, boolean grand) {
        if (!p.level().hasChunkAt(BlockPos.containing(at))) return; float strength = PowerSettings.f(PREFIX + ability + ".blast_strength");
        HashSet<BlockPos> protectedGround = new HashSet<>();
        // Nova blasts spare the ground under the player now as well as the ground saved at cast
        // time.
        if (ability.equals("nova")) { protectedGround.addAll(ground(p)); State state = STATES.get(p.getUUID()); if (state != null) protectedGround.addAll(state.novaGround); }
        PowerExplosions.explodeProtected(p.level(), "explosion", p.getUUID(), at, strength, false,
                PowerSettings.b(PREFIX + ability + ".modify_blocks"), protectedGround, ability.equals("punch") || ability.equals("barrage")); cue(p, ability, 2, at, grand ? 1.2F : ability.equals("nova") ? .32F : .65F, grand ? .7F : 1.05F);
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Any ability not listed, such as last_stand, uses kind 8.
        int kind = switch (ability) { case "punch" -> 0; case "barrage" -> 2; case "nova" -> 3; case "dash" -> 5; default -> 8; };
        ExplosionVisualPacket.burst(p, kind, at, p.getLookAngle(), strength); }
    private static void steerFlight(ServerPlayer p, State state) {
        // Cruise and boost speeds are scaled by 720 before being passed to
        // FrostfireFlightDynamics.step.
        double cruise = 720 * PowerSettings.d(PREFIX + "flight.speed"), boost = 720 * PowerSettings.d(PREFIX + "boost.speed");
        Vec3 velocity = state.flightVelocity;
        // Zeroing the blocked axes keeps the stored velocity from pushing into a wall or ceiling
        // on later ticks.
        if (p.horizontalCollision) velocity = new Vec3(0, velocity.y, 0);   // kill into-wall motion
        if (p.verticalCollision) velocity = new Vec3(velocity.x, 0, velocity.z);
        state.flightVelocity = FrostfireFlightDynamics.step(velocity, p.getLookAngle(),
                state.fast ? boost : cruise, cruise, state.fast, .14, .22, .24);
        p.setDeltaMovement(state.flightVelocity); p.syncVelocity = true; }
    private static void impactDamage(ServerPlayer p, String ability, Vec3 impact, HitResult hit, float damage) {
        ServerLevel world = p.level(); Entity direct = hit instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
        // A radius of 2 times the blast strength. The line-of-sight origin is pulled 0.02 back
        // toward the player so the ray does not start inside the struck surface.
        double radius = 2 * PowerSettings.d(PREFIX + ability + ".blast_strength"); Vec3 origin = impact.subtract(p.getLookAngle().scale(.02));
        List<LivingEntity> victims = world.getEntitiesOfClass(LivingEntity.class, new AABB(impact, impact).inflate(Math.max(.5, radius)),
                e -> e != p && e.isAlive() && !e.isSpectator() && PowerSettings.target("explosion", e, p.getUUID()));
        for (LivingEntity victim : victims) { Vec3 center = victim.getBoundingBox().getCenter(); double distance = center.distanceTo(impact);
            // The directly hit entity is always damaged. Others must be inside the radius with a
            // clear line of sight; with a radius of 0, only the direct hit counts.
            if (victim != direct && (distance >= radius || world.clip(new ClipContext(origin, center, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS)) continue;
            // Splash damage falls off linearly: 8 damage, radius 4 and distance 1 give 8 × 0.75 =
            // 6.
            float amount = victim == direct ? damage : damage * (float) (1 - distance / radius);
            if (!ability.equals("barrage")) { JudgePlatform.hit(victim, p.damageSources().explosion(p, p), amount); continue; }
            // Barrage hits zero the damage cooldown so rapid bullets all land, then restore the
            // cooldown and the prior motion in finally, which also removes their knockback.
            Vec3 motion = victim.getDeltaMovement(); int previousCooldown = victim.damageCooldownTime; victim.damageCooldownTime = 0;
            try { JudgeRuntime.abilityHit(PREFIX + ability, victim, p.damageSources().explosion(p, p), amount); }
            finally { victim.damageCooldownTime = previousCooldown; victim.setDeltaMovement(motion); } }
    }
    private static void chargeTrail(ServerPlayer p, Vec3 direction) { if (p.tickCount % 2 == 0)
        ExplosionVisualPacket.burst(p, 4, p.position().add(0, .9, 0).subtract(direction.scale(.9)), direction, .5F); }
    private static void projectileVisual(ServerPlayer p, Bullet b, boolean held) { ExplosionVisualPacket.send(p, b.id,
        1, b.at, held ? Vec3.ZERO : b.velocity, .25F, 0); }
    private static void removeVisual(ServerPlayer p, Bullet b) { if (p != null) ExplosionVisualPacket.send(p, b.id,
        10, b.at, Vec3.ZERO, .25F, 0); }
    private static void visualState(ServerPlayer p, State s) {
        // Frozen players report no flags. The send is skipped only when both the new and the last
        // flags are 0, so a change to zero is still sent once.
        int flags = TimeAbilityHandler.isPlayerFrozen(p) ? 0 : (s.flight ? 1 : 0) | (s.fast && s.flight ? 2 : 0) | (s.barrage > 0 ? 4 : 0)
                | (s.nova > 0 ? 8 : 0) | (s.dash > 0 ? 16 : 0); if (flags == 0 && s.visualFlags == 0) return; s.visualFlags = flags;
        // The visual faces the dash direction during a dash and otherwise the current motion; its
        // size is the nova radius while nova runs, else 1.
        ExplosionVisualPacket.send(p, p.getUUID(), 9, p.position(), s.dash > 0 ? s.direction : p.getDeltaMovement(),
            (float) (s.nova > 0 ? PowerSettings.d("explosion.nova.radius") : 1), flags); }
    private static void cue(ServerPlayer p, String ability, int phase, Vec3 at, float volume, float pitch) {
        PowerAudio.sound(PREFIX + ability, phase, p.level(), at.x, at.y, at.z, volume, pitch); }

    private static void releasePermission(ServerPlayer p, State s) {
        // Creative and spectator players keep their own mayfly; the original flying speed is
        // always restored.
        if (s.permission && !p.isCreative() && !p.isSpectator()) { p.getAbilities().mayfly = false; p.getAbilities().flying = false; }
        s.permission = false; p.getAbilities().setFlyingSpeed(s.originalSpeed); p.onUpdateAbilities(); }
    /**
     * Sends a zero-flag visual, ends any barrage cue and releases flight. Bullets are dropped even
     * when no State existed.
     */
    public static void clear(ServerPlayer p) { State s = STATES.remove(p.getUUID());
        if (s != null) ExplosionVisualPacket.send(p, p.getUUID(), 9, p.position(), Vec3.ZERO, 1, 0);
        if (s != null) { if (s.barrage > 0) PhysicalCastPacket.send(p, 11); releasePermission(p, s); p.resetFallDistance(); }
        BULLETS.removeIf(b -> { if (!b.owner.equals(p.getUUID())) return false; removeVisual(p, b); return true; }); }
    /**
     * Works over a copy, since clear removes entries from STATES.
     */
    public static void reset() { for (State s : List.copyOf(STATES.values())) clear(s.actor); BULLETS.clear(); }
    public static int projectiles() { return BULLETS.size(); }

    /**
     * Adds the id of every live bullet to the caller's set.
     */
    static void collectBulletIds(Set<UUID> live) { for (Bullet projectile : BULLETS) live.add(projectile.id); }
}
