/*
 * Runs the server side of the Frostfire power set: ability key packets start casts, and each
 * server tick advances every live cast. Live casts are the Cataclysm dash, glacier waves, fire
 * jets, comets and fire domains. Each cast is held in a static collection keyed or tagged by the
 * owner's UUID, so every player and level shares the same maps and lists; server shutdown clears
 * them all. Flight input, damage events, login, logout and respawn keep flight permission, passive
 * buffs and client visuals in step with that state. Ability damage goes through hurtWithAbility,
 * which raises a thread-local flag so the incoming-damage handler can tell it apart from melee
 * hits.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.EntityTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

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
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

@EventBusSubscriber(modid = "selvonex")
public class FrostfireAbilityHandler {

    // True while hurtWithAbility is applying Frostfire ability damage, so onIncomingDamage
    // does not trigger the melee Frost/Flame Strike procs for it.
    private static final ThreadLocal<Boolean> IS_ABILITY_DAMAGE =
            ThreadLocal.withInitial(() -> false);

    // ── LivingEntity.hurt hook — ability damage bypass ───────────────────────────────────────────

    /**
     * Deals Frostfire ability damage through JudgeRuntime, flagging IS_ABILITY_DAMAGE for the
     * duration so the resulting incoming-damage event is recognised as ability damage.
     */
    public static void hurtWithAbility(net.minecraft.world.entity.LivingEntity target, net.minecraft.world.damagesource.DamageSource src, float amount) {
        // The flag is raised before JudgeRuntime.abilityHit runs, so the incoming-damage event
        // that the hit produces on this thread sees it as true and skips the Frost/Flame Strike
        // procs.
        IS_ABILITY_DAMAGE.set(true);
        try {
            // Every Frostfire ability routes its damage under the single "frostfire.ranged" key,
            // whether it comes from the Cataclysm, glacier, jet, comet or domain.
            JudgeRuntime.abilityHit("frostfire.ranged", target, src, amount);
        } finally {
            // Resetting in finally means a throwing abilityHit still leaves the flag false, so
            // later melee hits on this thread keep their procs.
            IS_ABILITY_DAMAGE.set(false);
        }
    }

    // ── Data Structures ─────────────────────────────────────────────────────────

    private static class ActiveFrostfireUltimate {
        /**
         * One Cataclysm cast. It starts in the charge phase, where chargeTicks counts down. When
         * the count reaches zero, dashing flips to true and dashDir is fixed. The dash then adds
         * to distanceTraveled each tick until maxDistance is reached or an entity is struck.
         */
        final UUID owner;
        final ServerLevel level;
        /**
         * Read once at construction and decremented by one per server tick in tickUltimates; the
         * dash begins on the tick it reaches 0 or below. With a value of 60, the dash starts on
         * the 60th tick after the cast.
         */
        int chargeTicks = PowerSettings.i("frostfire.general.charge_ticks_chargeticks"); // Start with slow charge-up phase
        boolean dashing = false;
        Vec3 dashDir = Vec3.ZERO;
        double distanceTraveled = 0.0;
        /**
         * maxDistance and stepPerTick are read when the cast is created, so a settings change only
         * affects casts started afterwards.
         */
        final double maxDistance = PowerSettings.d("frostfire.general.max_distance_maxdistance");
        final double stepPerTick = PowerSettings.d("frostfire.general.step_per_tick_steppertick");
        /**
         * Set.add returns false for a UUID already present, which is how each entity takes dash
         * sweep damage and knockback only once per cast.
         */
        final Set<UUID> damagedDuringDash = new HashSet<>();

        // Client visual state, sent with every CataclysmVisualPacket.
        final UUID visualId = UUID.randomUUID();
        final long visualBorn;
        /**
         * This relies on field initialisation order: chargeTicks is declared above, so it already
         * holds its starting value here. visualChargeTotal therefore keeps the full charge length
         * while chargeTicks counts down.
         */
        final int visualChargeTotal = chargeTicks;
        /**
         * Starts at the cast's birth time and is reset to the game time at which the dash begins.
         * Phase-0 and phase-1 packets carry it as the phase start.
         */
        long visualPhaseStarted;

        ActiveFrostfireUltimate(UUID owner, ServerLevel level) {
            this.owner = owner;
            this.level = level;
            // visualBorn and visualPhaseStarted both take the level's game time at construction,
            // so a new cast reports a phase age of zero.
            this.visualBorn = level.getGameTime();
            this.visualPhaseStarted = this.visualBorn;
        }
    }
    /**
     * Keyed by owner UUID, so a player holds at most one Cataclysm; handleVKey refuses a second
     * while an entry exists.
     */
    private static final Map<UUID, ActiveFrostfireUltimate> ACTIVE_ULTIMATES = new HashMap<>();

    /**
     * One glacier eruption. It is a wave that runs from the caster's feet along a horizontal
     * direction. Over totalTicks server ticks it reaches maxRange, and each tick it fills the next
     * slice of that distance with ice.
     */
    private static class ActiveGlacier {
        final UUID owner;
        final ServerLevel level;
        final Vec3 footPos;
        final Vec3 flatLook;
        /**
         * Range and duration are read when the glacier is created; tickGlaciers divides maxRange
         * evenly across totalTicks.
         */
        final double maxRange = PowerSettings.d("frostfire.general.max_range_maxrange");
        final int totalTicks = PowerSettings.i("frostfire.general.total_ticks_totalticks");
        /**
         * Advanced once per tick by tickGlaciers; the glacier is dropped when it reaches
         * totalTicks.
         */
        int currentTick = 0;

        ActiveGlacier(UUID owner, ServerLevel level, Vec3 footPos, Vec3 flatLook) {
            this.owner = owner;
            this.level = level;
            this.footPos = footPos; // Feet are planted firmly on the floor
            this.flatLook = flatLook;
        }
    }
    /**
     * A list rather than a map: handleZKey makes no duplicate check, so one player may have
     * several glaciers running at once.
     */
    private static final List<ActiveGlacier> ACTIVE_GLACIERS = new ArrayList<>();

    /**
     * One Fire Jet channel. channelTicks counts every tick since the jet started, including the
     * wind-up. currentReach starts at 6 blocks and grows each burning tick up to a cap.
     */
    private static class ActiveFireBreath {
        final UUID owner;
        final ServerLevel level;
        double currentReach;
        int channelTicks;
        // Auto-cancel lease: refreshed by each held report, counted down each tick while the
        // channel is not committed; the breath ends when it runs out.
        int leaseTicks = 30;

        ActiveFireBreath(UUID owner, ServerLevel level) {
            this.owner = owner;
            this.level = level;
            // The starting reach of 6 blocks is also what currentFireJet reports during the
            // wind-up ticks, because reach only starts growing once the wind-up is over.
            this.currentReach = 6.0;
        }
    }
    /**
     * Only handleFireJetChannel adds to this list, and it returns early when the owner already has
     * an entry. So at most one jet exists per player, even though the type is a list.
     */
    private static final java.util.List<ActiveFireBreath> FIRE_BREATHS = new java.util.ArrayList<>();
    /**
     * Players that stopActivity("jet") has locked out. While present, held reports are ignored;
     * only a release report (held=false) or server stop takes a player out.
     */
    private static final java.util.Set<java.util.UUID> EXHAUSTED_JETS = new java.util.HashSet<>();

    /**
     * One comet in flight. Each tick tickProjectiles adds velocity to pos, so velocity is measured
     * in blocks per tick. isFire picks the fire-comet keys and effects; otherwise the ice-comet
     * ones apply.
     */
    private static class ActiveProjectile {
        final UUID owner;
        final ServerLevel level;
        Vec3 pos;
        Vec3 velocity;
        final boolean isFire;
        /**
         * visualId is sent in every comet packet and is collected by collectCometIds, so it names
         * the comet for as long as it is alive.
         */
        final UUID visualId = UUID.randomUUID();
        final long visualBorn;
        int age; // ticks since spawn — the comet detonates once it exceeds its configured lifetime

        ActiveProjectile(UUID owner, ServerLevel level, Vec3 pos, Vec3 velocity, boolean isFire) {
            this.owner = owner;
            this.level = level;
            this.pos = pos;
            this.velocity = velocity;
            // isFire is fixed at launch and selects which PowerSettings keys, damage source
            // fallback, effects and visual packet the comet uses for its whole life.
            this.isFire = isFire;
            this.visualBorn = level.getGameTime();
            this.age = 0;
        }
    }
    /**
     * All comets from all players share this list; removal happens through the iterator in
     * tickProjectiles, or through removeIf in stopActivity.
     */
    private static final List<ActiveProjectile> PROJECTILES = new ArrayList<>();

    /**
     * A stationary Fire Domain centred where the caster stood. ticksLeft counts down once per
     * tick, and the ring is dropped after the tick on which it reaches zero or below.
     */
    private static class FireRing {
        final UUID visualId = UUID.randomUUID();
        final long visualBorn;
        final UUID owner;
        final ServerLevel level;
        final Vec3 center;
        int ticksLeft;

        FireRing(UUID owner, ServerLevel level, Vec3 center, int ticksLeft) {
            // visualBorn takes the game time at construction. sendEmberDomainVisual reports the
            // domain's age as a configured total minus ticksLeft.
            this.visualBorn = level.getGameTime();
            this.owner = owner;
            this.level = level;
            this.center = center;
            this.ticksLeft = ticksLeft;
        }
    }
    /**
     * Several rings per player are allowed, because handleCKey never checks for an existing one.
     */
    private static final java.util.List<FireRing> FIRE_RINGS = new java.util.ArrayList<>();
    /**
     * Players whose Frostfire flight is on. Membership drives the fall-distance reset in
     * onEntityTick, the flying flag in FlightVisualPacket, and the "flight" entry of activity.
     */
    private static final Set<UUID> FLYING_PLAYERS = new HashSet<>();

    // ── AbilityNetworking Trigger ──────────────────────────────────────────────

    /**
     * Routes an ability key packet to the matching ability.
     */
    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        // Ability types other than 1 to 4 fall through the switch and are ignored without any
        // reply. The sneaking flag selects the alternate ability behind each key.
        switch (payload.abilityType()) {
            case 1 -> handleZKey(player, payload.sneaking());
            case 2 -> handleXKey(player, payload.sneaking());
            case 3 -> handleCKey(player, payload.sneaking());
            case 4 -> handleVKey(player, payload.sneaking());
        }
    }

    /** Server-side time of the last flight input received per player (input-packet spam guard). */
    private static final Map<UUID, Long> FLIGHT_INPUT_TICK = new HashMap<>();

    /** Last server-side sample used to bound flight velocity before broadcasting it. */
    private record FlightSample(Vec3 position, long tick, ResourceKey<Level> dimension) {}
    /**
     * The previous sample is the baseline for the velocity estimate. Map.put hands it back at the
     * same moment the new sample replaces it.
     */
    private static final Map<UUID, FlightSample> FLIGHT_SAMPLES = new HashMap<>();

    /**
     * Server-side handler for the client's flight input packet. {@code roll} is a degree value
     * computed by the client. While flying, inputs closer than 2 ticks apart are dropped; the
     * flight state and a speed-capped velocity are re-broadcast to nearby clients.
     */
    public static void flightInput(ServerPlayer player, boolean flying, float roll) {
        // Non-finite or out-of-range roll values are rejected before any map is touched, so a bad
        // packet changes no state and is not relayed.
        if (!Float.isFinite(roll) || Math.abs(roll) > 180.01f) return;
        long now = player.level().getGameTime();
        // The spam guard applies only to "flying" inputs, so a stop request is always processed.
        // The -100 default lets a player's first input pass. For example, with the last accepted
        // input at tick 1000, an input at 1001 is dropped (1 < 2) and one at 1002 is accepted.
        if (flying && now - FLIGHT_INPUT_TICK.getOrDefault(player.getUUID(), -100L) < 2) return;
        FLIGHT_INPUT_TICK.put(player.getUUID(), now);
        // The sample is replaced on every accepted input, so the next input always measures
        // movement from this position and tick.
        FlightSample previous = FLIGHT_SAMPLES.put(player.getUUID(),
                new FlightSample(player.position(), now, player.level().dimension()));
        Vec3 velocity = Vec3.ZERO;
        // Velocity is only estimated when the old sample is in the same dimension, is strictly
        // earlier, and is at most 20 ticks old. Otherwise it stays zero, so a dimension change or
        // a long gap cannot produce a large jump in speed.
        if (previous != null && previous.dimension().equals(player.level().dimension())
                && now > previous.tick() && now - previous.tick() <= 20) {
            // Average blocks per tick over the gap. For example, 3 blocks of travel over 2 ticks
            // gives 1.5 blocks per tick.
            velocity = player.position().subtract(previous.position())
                    .scale(1.0 / (now - previous.tick()));
            // The km/h cap is turned into blocks per tick through
            // FrostfireFlightDynamics.blocksPerTick. Any faster estimate keeps its direction but
            // is scaled down to exactly the cap; with a limit of 1.0, the 1.5 above becomes 1.0.
            double limit = FrostfireFlightDynamics.blocksPerTick(PowerSettings.d("frostfire.flight.max_speed_kmh"));
            if (velocity.length() > limit) velocity = velocity.normalize().scale(limit);
        }

        // Reconcile flight permission before broadcasting visual state.
        setFlying(player, flying);

        // Re-broadcast visual state to clients.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new FlightVisualPacket(player.getId(),
                FLYING_PLAYERS.contains(player.getUUID()), roll, velocity));
    }

    /**
     * Start or stop Frostfire flight for a player.
     *
     * <p>Starting grants the vanilla creative-flight permission ({@code mayfly = true}) while active.
     * On stop the permission is revoked (unless real Creative/Spectator mode) and the landing is
     * broadcast.
     */
    public static void setFlying(ServerPlayer player, boolean flying) {
        // JudgeRuntime.canFly vetoes a start before anything else. The client is told no, and
        // FLYING_PLAYERS is left exactly as it was.
        if (flying && !JudgeRuntime.canFly(player)) {
            PacketDistributor.sendToPlayer(player, new FlightAuthorityPacket(false));
            return;
        }

        if (flying) {
            // With grounded_charge on, flight is refused during the Cataclysm charge phase only.
            // isChargingCataclysm turns false once the dash begins.
            if (PowerSettings.b("frostfire.cataclysm.grounded_charge")
                    && isChargingCataclysm(player.getUUID())) {
                PacketDistributor.sendToPlayer(player, new FlightAuthorityPacket(false));
                return;
            }
            // An already flying player returns here without a new authority packet and without a
            // second Exhaustion.start charge.
            if (FLYING_PLAYERS.contains(player.getUUID())) return;
            // Gated: overuse exhausts the ability, which denies the flight.
            if (!(ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get()) || PropertyTheft.borrowed(player, "frostfire.flight")) || player.isSpectator()
                    || !Exhaustion.start(player, "frostfire.flight")) {
                PacketDistributor.sendToPlayer(player, new FlightAuthorityPacket(false));
                return;
            }
            // Authority is granted before the player enters FLYING_PLAYERS and before mayfly is
            // raised.
            PacketDistributor.sendToPlayer(player, new FlightAuthorityPacket(true));
            FLYING_PLAYERS.add(player.getUUID());
            // Grant vanilla creative-flight.
            player.getAbilities().mayfly = true;
            // onUpdateAbilities pushes the changed abilities to the client; without it the client
            // would not learn that it may fly.
            player.onUpdateAbilities();
        } else {
            // The stop path runs even for a player who was not flying. It also drops the input
            // guard and the velocity sample, so the next flight starts with zero velocity on its
            // first input.
            PacketDistributor.sendToPlayer(player, new FlightAuthorityPacket(false));
            FLYING_PLAYERS.remove(player.getUUID());
            FLIGHT_INPUT_TICK.remove(player.getUUID());
            FLIGHT_SAMPLES.remove(player.getUUID());
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new FlightVisualPacket(player.getId(), false, 0f));
            // Revoke flight unless the player has real Creative/Spectator permission.
            if (!player.isCreative() && !player.isSpectator()) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
    }

    /**
     * Pushes the player's Frostfire state to their client.
     */
    public static void syncFrostfireState(ServerPlayer player) {
        // Reads only the owned-power attachment; a borrowed power via PropertyTheft does not
        // unlock the client state.
        boolean unlocked = ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get());
        PacketDistributor.sendToPlayer(player, new FrostfireStatePacket(unlocked));
    }

    /**
     * Applies permanent Resistance + Strength while the player owns Frostfire, each if enabled in
     * the settings. Duration -1 = infinite.
     */
    public static void applyPermanentFrostfireBuffs(ServerPlayer player) {
        // The master passives switch gates both effects. Each effect then has its own toggle and
        // amplifier. The constructor flags mean: not ambient, no particles, icon shown. Effects
        // are added under the "frostfire" tag, which revokeFrostfirePower uses to remove them.
        if (!PowerSettings.b("frostfire.general.passives_enabled")) return;
        if (PowerSettings.b("frostfire.general.damage_resistance_enabled")) {
            PowerEffects.add(player, "frostfire", new MobEffectInstance(
                    MobEffects.RESISTANCE, -1,
                    PowerSettings.i("frostfire.general.apply_permanent_frostfire_buffs_damage_resistance_amplifier"), false, false, true
            ));
        }
        if (PowerSettings.b("frostfire.general.damage_boost_enabled")) {
            PowerEffects.add(player, "frostfire", new MobEffectInstance(
                    MobEffects.STRENGTH, -1,
                    PowerSettings.i("frostfire.general.apply_permanent_frostfire_buffs_damage_boost_amplifier"), false, false, true
            ));
        }
    }

    // ── Administrative ────────────────────────────────────────────────────────

    public static void revokeFrostfirePower(ServerPlayer player) {
        // Tear down the jet channel, flight and ultimate, then remove the passive buffs.
        handleFireJetChannel(player, false);
        // Flight bookkeeping is cleared directly rather than through setFlying, so no
        // FlightAuthorityPacket is sent here; only the landing visual follows.
        FLYING_PLAYERS.remove(player.getUUID()); FLIGHT_INPUT_TICK.remove(player.getUUID()); FLIGHT_SAMPLES.remove(player.getUUID());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new FlightVisualPacket(player.getId(), false, 0f));
        ACTIVE_ULTIMATES.remove(player.getUUID());
        // Only effects that PowerEffects holds under the "frostfire" tag are removed, so the same
        // effect types from other sources are left alone.
        PowerEffects.remove(player, "frostfire", MobEffects.RESISTANCE);
        PowerEffects.remove(player, "frostfire", MobEffects.STRENGTH);
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities(); // Void any stray fly permission
        }
        // The client is told the power is gone. The attachment itself is not changed in this
        // method.
        PacketDistributor.sendToPlayer(player, new FrostfireStatePacket(false));
    }

    // ── Server Event Handlers ─────────────────────────────────────────────────

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // 1. Passive immunities for a Frostfire victim.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Immunities apply only to ServerPlayer victims with the owned power attachment while
            // passives are enabled.
            boolean hasFrostfire = ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get());
            if (hasFrostfire && PowerSettings.b("frostfire.general.passives_enabled")) {
                DamageSource src = event.getSource();
                // Fall damage is cancelled only when PowerActivity.fallImmune also agrees. The
                // return also skips the melee procs below, because the hit never lands.
                if (src.is(DamageTypeTags.IS_FALL) && PowerActivity.fallImmune(player)) {
                    event.setCanceled(true); // Frostfire player is immune to fall damage
                    return;
                }
                // Ambient fire/cold immunity, unless an active theft takes the matching resistance.
                if (src.getEntity() == null && src.getDirectEntity() == null) {
                    // A theft that takes HEAT_RESIST or COLD_RESIST from the player
                    // (TheftPhysics.source true) switches off the matching immunity, while the
                    // other one still applies.
                    if (((src.is(DamageTypeTags.IS_FIRE) && PowerSettings.b("frostfire.general.fire_immunity") && !TheftPhysics.source(player, TheftTrait.HEAT_RESIST))
                            || (src.is(DamageTypeTags.IS_FREEZING) && PowerSettings.b("frostfire.general.freeze_immunity") && !TheftPhysics.source(player, TheftTrait.COLD_RESIST)))) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }

        // 2. Ability damage never triggers the melee procs.
        if (!IS_ABILITY_DAMAGE.get()) {
            // 3. Melee Ability Status Effect Auto-Triggers (Frost Strike & Flame Strike)
            if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
                // Procs need the attacker's owned power plus the passives switch; a borrowed power
                // does not trigger them.
                boolean attackerIsFrostfire = (ModAttachments.get(attacker, ModAttachments.HAS_FROSTFIRE_POWER.get())) && PowerSettings.b("frostfire.general.passives_enabled");
                // The direct entity must be the attacker, which excludes projectiles the player
                // fired. Together with the IS_PLAYER_ATTACK tag below, only the player's own hits
                // qualify.
                if (attackerIsFrostfire && event.getSource().getDirectEntity() == attacker) {
                    // Is this a player melee attack?
                    if (event.getSource().is(DamageTypeTags.IS_PLAYER_ATTACK)) {
                        LivingEntity victim = event.getEntity();
                        ServerLevel level = attacker.level();

                        // One roll decides between the two strikes, so every qualifying hit gets
                        // exactly one of them. With a chance of 0.3, about 30% of hits are Frost
                        // Strikes and 70% are Flame Strikes.
                        if (attacker.getRandom().nextDouble() < PowerSettings.d("frostfire.general.melee_freeze_chance")) {
                            // FROST STRIKE! Freezes and slows the target
                            victim.setTicksFrozen(victim.getTicksRequiredToFreeze() + PowerSettings.i("frostfire.general.on_incoming_damage_freeze_duration"));
                            // The frozen counter is pushed past the freeze threshold by the
                            // configured extra, so the victim counts as fully frozen until the
                            // vanilla thaw brings it back below. Slowness is added under the
                            // "frostfire" tag.
                            PowerEffects.add(victim, "frostfire", new MobEffectInstance(MobEffects.SLOWNESS, PowerSettings.i("frostfire.general.on_incoming_damage_movement_slowdown_duration"), PowerSettings.i("frostfire.general.on_incoming_damage_movement_slowdown_amplifier"), false, true, true));

                            // Icy breath effects
                            FX.burst(level, ParticleTypes.SNOWFLAKE,
                                    victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(), 20, 0.35);
                            PowerAudio.sound("frostfire.ice", 2, level, victim.getX(), victim.getY(), victim.getZ(), 1.5f, 1.2f);

                            // The true argument shows the message above the hotbar instead of in
                            // chat.
                            attacker.sendSystemMessage(Component.literal("§b❄ Frost Strike! Target Frozen!"), true);
                        } else {
                            // FLAME STRIKE! Sets the target on fire
                            victim.setRemainingFireTicks(PowerSettings.i("frostfire.general.on_incoming_damage_burn_duration"));
                            // Flame Strike replaces the victim's remaining fire ticks with the
                            // configured value rather than adding to them.
                            FX.burst(level, ParticleTypes.FLAME,
                                    victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(), 20, 0.35);

                            PowerAudio.sound("frostfire.cue", 0, level, victim.getX(), victim.getY(), victim.getZ(), 1.5f, 1.4f);

                            attacker.sendSystemMessage(Component.literal("§c🔥 Flame Strike! Target Ignited!"), true);
                        }
                    }
                }
            }
        }
    }

    // ── Ability V: Frostfire Cataclysm ────────────────────────────────────────

    private static void handleVKey(ServerPlayer player, boolean sneaking) {
        // The duplicate check runs before Exhaustion.start, so a refused second cast costs
        // nothing.
        if (ACTIVE_ULTIMATES.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.literal("§cUltimate Frostfire Cataclysm is already active!"));
            return;
        }
        ServerLevel level = player.level();

        // When Exhaustion refuses, nothing is recorded, no visual is sent and no message is shown.
        if (!Exhaustion.start(player, "frostfire.cataclysm")) return;

        // The entry goes in first. From here on, isChargingCataclysm is true, so setFlying(true)
        // is refused while grounded_charge is on.
        ACTIVE_ULTIMATES.put(player.getUUID(), new ActiveFrostfireUltimate(player.getUUID(), level));
        if (PowerSettings.b("frostfire.cataclysm.grounded_charge")) {
            // An active flight is ended through setFlying, which revokes survival mayfly, before
            // CataclysmGrounding.brace holds the player on the ground.
            if (FLYING_PLAYERS.contains(player.getUUID())) setFlying(player, false);
            CataclysmGrounding.brace(player);
        }
        // The phase-0 packet at launch starts the charge effect on clients right away, without
        // waiting for the first tick.
        cataclysmVisual(player, ACTIVE_ULTIMATES.get(player.getUUID()), 0);
        PowerAudio.sound("frostfire.cataclysm", 1, level, player.getX(), player.getY(), player.getZ(), 2.5f, 0.6f); // Dark rumble
    }

    /**
     * Advances every Cataclysm by one tick: counting down the charge, then stepping the dash. A
     * cast ends when its owner becomes invalid, when the dash hits an entity, or when the dash
     * covers maxDistance. Entries are removed through the iterator, which is what keeps the map
     * walk valid.
     */
    private static void tickUltimates(MinecraftServer server) {
        if (ACTIVE_ULTIMATES.isEmpty()) return;
        java.util.Iterator<java.util.Map.Entry<UUID, ActiveFrostfireUltimate>> it = ACTIVE_ULTIMATES.entrySet().iterator();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            java.util.Map.Entry<UUID, ActiveFrostfireUltimate> entry = it.next();
            ActiveFrostfireUltimate ult = entry.getValue();
            // The owner is looked up across the whole server. A cast whose owner logged out, died,
            // moved to another level or became a spectator is ended here with a phase-3 visual and
            // a STANDING pose when the player can still be reached.
            ServerPlayer player = server.getPlayerList().getPlayer(ult.owner);
            if (player == null || !player.isAlive() || TheftPlatform.level(player) != ult.level || player.isSpectator()) {
                if (player != null) {
                    cataclysmVisual(player, ult, 3);
                    player.setPose(Pose.STANDING);
                }
                it.remove();
                continue;
            }

            ServerLevel level = ult.level;

            if (!ult.dashing) {
                // --- PHASE 1: FROST-FIRE CHARGE-UP ---
                ult.chargeTicks--;
                // Charge visuals go out only on even game ticks, halving the packet rate.
                if (level.getGameTime() % 2 == 0) cataclysmVisual(player, ult, 0);
                
                // Either brace the player on the ground or hold them in the air while charging
                if (PowerSettings.b("frostfire.cataclysm.grounded_charge")) {
                    CataclysmGrounding.brace(player);
                } else {
                // Without grounded_charge, the player is held in the air by a fixed vertical
                // velocity every tick and has no horizontal motion.
                player.setDeltaMovement(0, PowerSettings.d("frostfire.cataclysm.tick_ultimates_setDeltaMovement"), 0);
                }
                // syncVelocity on the next line pushes this motion to the client, which would
                // otherwise keep predicting its own movement.
                player.resetFallDistance(); // Prevents falling damage while charging
                player.syncVelocity = true;

                double px = player.getX();
                double py = player.getY();
                double pz = player.getZ();

                // Progress is a configured start minus chargeTicks, divided by another configured
                // value. With both settings at 60 and chargeTicks at 45, progress is 0.25.
                double progress = (PowerSettings.i("frostfire.cataclysm.tick_ultimates_progress") - ult.chargeTicks) / PowerSettings.d("frostfire.cataclysm.tick_ultimates_progress_2");
                // Slow rotation
                double angle = (PowerSettings.i("frostfire.cataclysm.tick_ultimates_angle") - ult.chargeTicks) * PowerSettings.d("frostfire.cataclysm.tick_ultimates_angle_2");
                
                // Every fourth charge tick, three orbit points are placed 120 degrees apart, 2π/3
                // each. The angle advances as the charge counts down, so the points turn over
                // time.
                if (ult.chargeTicks % 4 == 0) {
                    // Slowly rotating fire/ice particles gathering around the caster
                    for (int i = 0; i < 3; i++) {
                        double a = angle + i * Math.PI * 2.0 / 3.0;
                        
                        // The orbit radius shrinks and the height rises as progress grows, so the
                        // particles draw inward and upward.
                        double r = PowerSettings.d("frostfire.cataclysm.tick_ultimates_r") * (1.0 - progress * PowerSettings.d("frostfire.cataclysm.tick_ultimates_r_2")); // Shrinks slowly
                        double h = PowerSettings.d("frostfire.cataclysm.tick_ultimates_h") + progress * PowerSettings.d("frostfire.cataclysm.tick_ultimates_h_2"); // Floats upwards

                        // Orbital spiral particles (Soul Fire, Flame, Snowflake)
                        FX.particles(level, ParticleTypes.SOUL_FIRE_FLAME, px + Math.cos(a) * r, py + h, pz + Math.sin(a) * r, 1, 0.05, 0.05, 0.05, 0.02);
                        FX.particles(level, ParticleTypes.FLAME, px - Math.cos(a) * r, py + h, pz - Math.sin(a) * r, 1, 0.05, 0.05, 0.05, 0.02);
                        FX.particles(level, ParticleTypes.SNOWFLAKE, px + Math.sin(a) * r, py + h, pz + Math.cos(a) * r, 1, 0.05, 0.05, 0.05, 0.02);
                    }
                }

                // Charge cue
                if (ult.chargeTicks % PowerSettings.i("frostfire.cataclysm.tick_ultimates_tick_ultimates_ticks") == 0) {
                    // Pitch bends upward as the charge progresses
                    float pitch = PowerSettings.f("frostfire.cataclysm.tick_ultimates_pitch") + (float) progress * PowerSettings.f("frostfire.cataclysm.tick_ultimates_pitch_2");
                    // The pitch rises with progress. This cue and the push-out below both use
                    // chargeTicks modulo a configured value, so that value must not be zero, or
                    // the % operator throws ArithmeticException.
                    PowerAudio.sound("frostfire.cataclysm", 1, level, px, py, pz, 1.5f, pitch);
                }

                // Periodic push-out and damage around the charging caster
                if (ult.chargeTicks % PowerSettings.i("frostfire.cataclysm.tick_ultimates_tick_ultimates_ticks_2") == 0) {
                    // The push zone is the caster's bounding box grown by the configured hit
                    // radius on every side.
                    AABB pushArea = player.getBoundingBox().inflate(PowerSettings.d("frostfire.cataclysm.tick_ultimates_hit_radius"));
                    // Candidates come from PowerSettings.entities with the "frostfire" key and the
                    // caster's UUID, and are filtered further to living entities other than the
                    // caster.
                    for (LivingEntity entity : PowerSettings.entities("frostfire", player.getUUID(), level, LivingEntity.class, pushArea, e -> e.isAlive() && !e.getUUID().equals(player.getUUID()))) {
                        Vec3 away = entity.position().subtract(player.position());
                        // An entity standing on the caster's exact position gets a fixed +X
                        // direction, since a near-zero vector has no usable direction to
                        // normalize.
                        if (away.lengthSqr() < 0.0001) away = new Vec3(1, 0, 0);
                        // Knockback is skipped when JudgeRuntime.has reports 10 or 64 for the
                        // entity. The damage and sync flags below still apply.
                        if (!JudgeRuntime.has(entity, 10)
                                && !JudgeRuntime.has(entity, 64)) {
                            entity.setDeltaMovement(away.normalize().scale(PowerSettings.d("frostfire.cataclysm.tick_ultimates_movement_force")).add(0, PowerSettings.d("frostfire.cataclysm.tick_ultimates_movement_force_2"), 0));
                        }
                        entity.needsSync = true;
                        // Damage goes through hurtWithAbility so these pulses never trigger
                        // Frost/Flame Strike procs on the victims.
                        hurtWithAbility(entity, level.damageSources().playerAttack(player), PowerSettings.f("frostfire.cataclysm.tick_ultimates_damage"));
                        if (entity instanceof ServerPlayer sp) sp.syncVelocity = true;
                    }
                }

                // Seconds left is chargeTicks divided by a configured rate, floored at zero. For
                // example, 30 ticks over a rate of 20 shows "1.5s".
                double secLeft = Math.max(0, ult.chargeTicks / PowerSettings.d("frostfire.cataclysm.tick_ultimates_secLeft"));
                player.sendSystemMessage(Component.literal("§bFROST§6FIRE §fCATACLYSM §7" + String.format("%.1f", secLeft) + "s"), true);

                // The dash direction is frozen from the player's look on the last charge tick.
                // Turning during the dash does not steer it.
                if (ult.chargeTicks <= 0) {
                    ult.dashing = true;
                    // The phase start is reset so clients time the dash from this tick.
                    ult.visualPhaseStarted = level.getGameTime();
                    Vec3 look = player.getLookAngle();
                    ult.dashDir = look.normalize();
                    // getLookAngle is normally a unit vector; the +Z fallback only guards a
                    // degenerate zero look.
                    if (ult.dashDir.lengthSqr() < 0.0001) ult.dashDir = new Vec3(0, 0, 1);
                    cataclysmVisual(player, ult, 1);
                    // An empty overlay message clears the countdown left on the hotbar.
                    player.sendSystemMessage(Component.empty(), true); // Clear the countdown text for the dash
                    PowerAudio.sound("frostfire.cataclysm", 2, level, px, py, pz, 5.0f, 1.0f);
                    FX.burst(level, ParticleTypes.EXPLOSION_EMITTER, px, py + 1.0, pz, 10, 1.5);
                }

            } else {
                // --- PHASE 2: LINEAR DASH SWEEP ---
                // Step size for this tick, capped by the remaining distance
                double remaining = ult.maxDistance - ult.distanceTraveled;
                // The step is capped by the distance left, so the total never overshoots. With
                // maxDistance 40, stepPerTick 3 and 39 already travelled, this tick moves only 1
                // block.
                double currentStep = Math.min(ult.stepPerTick, remaining);

                Vec3 startPos = player.position();
                // stepVec is the full planned move. An entity intercept may cut it short below.
                Vec3 stepVec = ult.dashDir.scale(currentStep);
                Vec3 targetEndPos = startPos.add(stepVec);

                // Discover direct sweep collisions with entity bounding boxes in the path
                AABB sweepBox = player.getBoundingBox().expandTowards(stepVec).inflate(PowerSettings.d("frostfire.cataclysm.tick_ultimates_hit_radius_2"));
                // A broad query over the caster's box stretched across this tick's step. The exact
                // segment test below then narrows it down.
                List<LivingEntity> pathHits = PowerSettings.entities("frostfire", player.getUUID(), level, LivingEntity.class, sweepBox,
                        e -> e.isAlive() && !e.getUUID().equals(player.getUUID()));

                Vec3 directHitPos = null;
                double closestHitDistSq = Double.MAX_VALUE;

                // Each candidate's box, grown by a configured margin, is clipped against the
                // start-to-end segment. The intercept closest to the start wins, so the first
                // entity along the path decides where the caster stops.
                for (LivingEntity candidate : pathHits) {
                    AABB targetBox = candidate.getBoundingBox().inflate(PowerSettings.d("frostfire.cataclysm.tick_ultimates_hit_radius_3"));
                    Optional<Vec3> intercept = targetBox.clip(startPos, targetEndPos);
                    if (intercept.isPresent()) {
                        double dSq = startPos.distanceToSqr(intercept.get());
                        if (dSq < closestHitDistSq) {
                            closestHitDistSq = dSq;
                            directHitPos = intercept.get();
                        }
                    }
                }

                Vec3 finalPos;
                double actualDistanceMoved;
                boolean earlyExplosion = false;

                // On a direct hit, the caster stops at the intercept point and only the real
                // distance to it counts. earlyExplosion then ends the cast this same tick.
                if (directHitPos != null) {
                    // We hit an enemy midway down our path! Detonate right at the intercept point.
                    finalPos = directHitPos;
                    actualDistanceMoved = Math.sqrt(closestHitDistSq);
                    earlyExplosion = true;
                } else {
                    finalPos = targetEndPos;
                    actualDistanceMoved = currentStep;
                }

                // distanceTraveled only grows by what was actually covered, which the maxDistance
                // check at the end relies on.
                ult.distanceTraveled += actualDistanceMoved;

                // Move the caster directly onto the dash destination
                player.teleportTo(level, finalPos.x, finalPos.y, finalPos.z,
                        java.util.Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z),
                        player.getYRot(),
                        player.getXRot(), true);
                // The teleport keeps the current velocity through the Relative delta flags;
                // velocity is then set along the dash so the client carries on moving the same
                // way.
                player.setDeltaMovement(ult.dashDir.scale(PowerSettings.d("frostfire.cataclysm.tick_ultimates_movement_force_3")));
                player.resetFallDistance();
                // The pose stays FALL_FLYING for the whole dash and is reset to STANDING on
                // detonation or cancel.
                player.setPose(Pose.FALL_FLYING); // Horizontal flying pose
                player.syncVelocity = true;

                // Dash visuals are sent on even game ticks only, like the charge visuals.
                if (level.getGameTime() % 2 == 0) cataclysmVisual(player, ult, 1);

                // Trailing particles
                for (double d = 0; d <= actualDistanceMoved; d += 0.8) {
                    // Trail samples sit every 0.8 blocks from the step's start, the start
                    // included. A 3-block step gives samples at 0, 0.8, 1.6 and 2.4.
                    Vec3 p = startPos.add(ult.dashDir.scale(d));
                    FX.particles(level, ParticleTypes.FLAME, p.x, p.y + 0.5, p.z, 8, 1.2, 1.2, 1.2, 0.08);
                    FX.particles(level, ParticleTypes.SNOWFLAKE, p.x, p.y + 0.5, p.z, 8, 1.2, 1.2, 1.2, 0.08);
                    FX.particles(level, ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y + 0.5, p.z, 4, 0.8, 0.8, 0.8, 0.04);
                    FX.particles(level, ParticleTypes.LAVA, p.x, p.y + 0.5, p.z, 2, 0.5, 0.5, 0.5, 0.02);

                    // Fire is only placed in an air cell with a solid block below it, so it lands
                    // on floors and not in mid-air.
                    BlockPos wakePos = BlockPos.containing(p);
                    if (level.getBlockState(wakePos).isAir() && level.getBlockState(wakePos.below()).isSolid()) {
                        PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, wakePos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }

                    // Carves a spherical tunnel around the dash trajectory
                    int rBlock = PowerSettings.i("frostfire.cataclysm.tick_ultimates_rBlock");
                    // The tunnel covers x and z from -r to r, but y only from -1 to r, so at most
                    // one layer below each sample is carved. A cell is cleared when its squared
                    // offset is within the configured limit; bedrock, barriers and
                    // INVISIBLE_BEDROCK are never removed.
                    for (int x = -rBlock; x <= rBlock; x++) {
                        for (int y = -1; y <= rBlock; y++) {
                            for (int z = -rBlock; z <= rBlock; z++) {
                                if (x * x + y * y + z * z <= PowerSettings.i("frostfire.cataclysm.tick_ultimates_if")) {
                                    mpos.set(Mth.floor(p.x) + x, Mth.floor(p.y) + y, Mth.floor(p.z) + z);
                                    BlockState st = level.getBlockState(mpos);
                                    if (!st.isAir() && !st.is(Blocks.BEDROCK) && !st.is(Blocks.BARRIER) && !st.is(ExampleMod.INVISIBLE_BEDROCK.get())) {
                                        PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                    }
                                }
                            }
                        }
                    }
                }

                // Apply sweep damage and knockback once per entity along the path
                AABB pathHitBox = new AABB(startPos, finalPos).inflate(PowerSettings.d("frostfire.cataclysm.tick_ultimates_hit_radius_4"));
                // Entities in the final box pass the same alive and not-the-caster filter as the
                // other queries.
                for (LivingEntity target : PowerSettings.entities("frostfire", player.getUUID(), level, LivingEntity.class, pathHitBox,
                        e -> e.isAlive() && !e.getUUID().equals(player.getUUID()))) {
                    // Set.add is true only the first time a UUID is seen in this cast, so later
                    // ticks of the same dash leave that entity alone.
                    if (ult.damagedDuringDash.add(target.getUUID())) {
                        hurtWithAbility(target, level.damageSources().playerAttack(player), PowerSettings.f("frostfire.cataclysm.tick_ultimates_damage_2"));
                        if (!JudgeRuntime.has(target, 10)
                                && !JudgeRuntime.has(target, 64)) {
                            target.setDeltaMovement(ult.dashDir.scale(PowerSettings.d("frostfire.cataclysm.tick_ultimates_movement_force_4")).add(0, PowerSettings.d("frostfire.cataclysm.tick_ultimates_movement_force_5"), 0));
                        }
                        target.needsSync = true;
                        if (target instanceof ServerPlayer sp) sp.syncVelocity = true;
                    }
                }

                // Terminate and detonate when max distance is traveled or we strike an enemy early!
                if (earlyExplosion || ult.distanceTraveled >= ult.maxDistance) {
                    // On detonation, the phase-2 visual goes out before the crater is carved. The
                    // pose is reset and the entry leaves the map through the iterator.
                    cataclysmVisual(player, ult, 2);
                    detonateThermalCrater(player, level, finalPos);
                    player.setPose(Pose.STANDING);
                    it.remove();
                }
            }
        }
    }

    /**
     * Builds one CataclysmVisualPacket for the caster and everyone tracking them. Callers pass 0
     * while charging, 1 while dashing, 2 at detonation and 3 when cancelled. The direction is the
     * frozen dash direction once dashing, or else the live look, with +Z when that is degenerate.
     * For phases 2 and 3 the phase start is "now". The remaining charge is clamped into 0 to
     * total, so a counter that went negative is sent as 0.
     */
    private static void cataclysmVisual(ServerPlayer player, ActiveFrostfireUltimate ult, int phase) {
        Vec3 direction = ult.dashing ? ult.dashDir : player.getLookAngle();
        if (direction.lengthSqr() < 0.5) direction = new Vec3(0, 0, 1);
        long now = ult.level.getGameTime();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CataclysmVisualPacket(ult.visualId, ult.owner, player.position(),
                        direction.normalize(), ult.visualBorn, now,
                        phase >= 2 ? now : ult.visualPhaseStarted, phase,
                        ult.visualChargeTotal,
                        Mth.clamp(ult.chargeTicks, 0, ult.visualChargeTotal)));
    }

    // ── Cataclysm Impact Detonation ──

    private static void detonateThermalCrater(ServerPlayer caster, ServerLevel level, Vec3 center) {
        // The crater has an outer radius; innerSq is the product of two separate settings, not the
        // square of one.
        int craterRadius = PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_craterRadius");
        int rSq = craterRadius * craterRadius;
        int innerSq = PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_innerSq") * PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_innerSq_2");
        RandomSource rnd = level.getRandom();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        // centerPos rounds the impact point down to a block, and all crater offsets are taken from
        // that block.
        BlockPos centerPos = BlockPos.containing(center);

        // 1. Explosion sounds, particles & flash
        PowerAudio.sound("frostfire.cataclysm", 2, level, center.x, center.y, center.z, 14.0f, 0.5f);
        PowerAudio.sound("frostfire.ice", 2, level, center.x, center.y, center.z, 10.0f, 0.6f);
        PowerAudio.sound("frostfire.cataclysm", 2, level, center.x, center.y, center.z, 8.0f, 0.8f);
        FX.burst(level, ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 1.0, center.z, 35, 3.0);
        FX.ring(level, ParticleTypes.FLAME, center.x, center.y + 0.5, center.z, 15.0, 160, 2.8, 0.3);
        FX.ring(level, ParticleTypes.SNOWFLAKE, center.x, center.y + 0.5, center.z, 15.0, 160, 2.8, 0.3);
        FX.burst(level, ColorParticleOption.create(ParticleTypes.FLASH, -1), center.x, center.y + 1.0, center.z, 6, 0.0);

        // 2. Carve a spherical crater lined with ice and magma
        for (int x = -craterRadius; x <= craterRadius; x++) {
            for (int z = -craterRadius; z <= craterRadius; z++) {
                for (int y = -craterRadius; y <= 5; y++) {
                    int distSq = x * x + y * y + z * z;
                    if (distSq <= rSq) {
                        mpos.set(centerPos.getX() + x, centerPos.getY() + y, centerPos.getZ() + z);
                        BlockState curr = level.getBlockState(mpos);

                        // Ensure terrain does not erase world bedrocks, barriers or invisible boxes
                        if (curr.is(Blocks.BEDROCK) || curr.is(Blocks.BARRIER) || curr.is(ExampleMod.INVISIBLE_BEDROCK.get())) {
                            continue;
                        }

                        // Core and everything at or above the impact level is cleared
                        if (distSq <= innerSq || y >= 0) {
                            PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        } else {
                            // Line the lower crater shell with themed blocks
                            if (!curr.isAir()) {
                                // The thresholds are cumulative and must rise for each block type
                                // to get a share. With 0.2, 0.4, 0.6 and 0.7, a roll of 0.5 places
                                // ICE, and 0.8 leaves the block as it was.
                                double roll = rnd.nextDouble();
                                if (roll < PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_if")) {
                                    PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, mpos, Blocks.BLUE_ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else if (roll < PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_if_2")) {
                                    PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, mpos, Blocks.PACKED_ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else if (roll < PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_if_3")) {
                                    PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, mpos, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else if (roll < PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_if_4")) {
                                    PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, mpos, Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                            }
                        }

                        // Random fire on solid ground inside the crater
                        if (level.getBlockState(mpos).isAir() && y <= 0) {
                            BlockPos below = mpos.below();
                            if (level.getBlockState(below).isSolid() && rnd.nextDouble() < PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_nextDouble")) {
                                PowerSettings.setBlock("frostfire.cataclysm.modify_blocks", level, mpos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }
                        }
                    }
                }
            }
        }

        // 3. Damage, freeze, ignite and fling all nearby mobs
        AABB blastArea = new AABB(center.x - PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_AABB"), center.y - PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_AABB_2"), center.z - PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_AABB_3"),
                center.x + PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_detonateThermalCrater"), center.y + PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_detonateThermalCrater_2"), center.z + PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_detonateThermalCrater_3"));
        // The box is only a first cut. The squared-distance test below makes the blast round, and
        // since it compares against a squared distance, a setting of 64 means a radius of 8
        // blocks.
        for (LivingEntity victim : PowerSettings.entities("frostfire", caster.getUUID(), level, LivingEntity.class, blastArea,
                e -> e.isAlive() && !e.getUUID().equals(caster.getUUID()))) {
            if (victim.position().distanceToSqr(center) <= PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_distanceToSqr")) {
                // Each victim in range is damaged, pushed past the freeze threshold, slowed and
                // set on fire, all in the same pass.
                hurtWithAbility(victim, level.damageSources().playerAttack(caster), PowerSettings.f("frostfire.cataclysm.detonate_thermal_crater_damage"));
                victim.setTicksFrozen(victim.getTicksRequiredToFreeze() + PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_freeze_duration"));
                PowerEffects.add(victim, "frostfire", new MobEffectInstance(MobEffects.SLOWNESS, PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_movement_slowdown_duration"), PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_movement_slowdown_amplifier"), false, true, true));
                victim.setRemainingFireTicks(PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_burn_duration"));

                // Shockwave knockback away from impact center
                Vec3 fling = victim.position().subtract(center).normalize()
                        .scale(PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_movement_force")).add(0, PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_movement_force_2"), 0);
                if (!JudgeRuntime.has(victim, 10)
                        && !JudgeRuntime.has(victim, 64)) {
                    // The push direction is the victim's offset from the centre, normalized. A
                    // victim exactly at the centre gets a zero horizontal part and keeps only the
                    // upward push.
                    victim.setDeltaMovement(fling);
                }
                victim.needsSync = true;
                if (victim instanceof ServerPlayer sp) sp.syncVelocity = true;
            }
        }

        // 4. Fire and fall protection for the caster
        caster.clearFire(); // Extinguish caster immediately
        // Fire resistance is hidden: no particles and no icon. The caster was just extinguished
        // and now stands in a crater lined with fire and magma.
        PowerEffects.add(caster, "frostfire", new MobEffectInstance(MobEffects.FIRE_RESISTANCE, PowerSettings.i("frostfire.cataclysm.detonate_thermal_crater_fire_resistance_duration"), 0, false, false, false));
        caster.resetFallDistance(); // No fall damage
        // Replacing the velocity discards the dash momentum carried over from the last teleport
        // step.
        caster.setDeltaMovement(0, PowerSettings.d("frostfire.cataclysm.detonate_thermal_crater_setDeltaMovement"), 0); // Reset horizontal dash momentum
    }

    // ── Ability Z: Fire Jet / Glacier eruption ──────────────────────

    private static void handleZKey(ServerPlayer player, boolean sneaking) {
        // Z splits two ways: sneaking starts or renews the Fire Jet channel, whose Exhaustion
        // check lives in handleFireJetChannel; otherwise a glacier erupts.
        ServerLevel level = player.level();

        if (sneaking) {
            // Hold-to-channel Fire Jet
            handleFireJetChannel(player, true);
            return;
        }

        // --- Glacier Eruption ---
        // Rooted at the caster's feet
        Vec3 footPos = player.position();

        // Horizontal forward unit vector
        Vec3 look = player.getLookAngle();
        // Looking straight up or down leaves almost no horizontal part. Normalizing that gives
        // zero, so +X is used instead.
        Vec3 flatLook = new Vec3(look.x, 0, look.z).normalize();
        if (flatLook.lengthSqr() < 0.0001) {
            flatLook = new Vec3(1, 0, 0);
        }

        // The direction is computed first, but nothing is recorded, played or sent unless
        // Exhaustion allows the cast.
        if (!Exhaustion.start(player, "frostfire.glacier")) return;

        // The foot position and flat direction are fixed here. The wave keeps going even if the
        // caster moves or turns.
        ACTIVE_GLACIERS.add(new ActiveGlacier(player.getUUID(), level, footPos, flatLook));

        PhysicalCastPacket.send(player, 2);

        PowerAudio.sound("frostfire.glacier", 2, level, player.getX(), player.getY(), player.getZ(), 3.5f, 0.5f); // Crust cracking ground

        // Add a pitched magical shriek sound cue
        PowerAudio.sound("frostfire.glacier", 2, level, player.getX(), player.getY(), player.getZ(), 2.0f, 1.4f);

        player.sendSystemMessage(Component.literal("§b§lColossal Glacier Erupting!"));
    }

    // ── Ability X: Fire Comet (sneaking) / Ice Comet ──────────

    private static void handleXKey(ServerPlayer player, boolean sneaking) {
        // Sneaking picks the fire comet and its Exhaustion key; standing picks the ice comet. Each
        // variant also reads its own spawn offset and speed keys.
        if (!Exhaustion.start(player, sneaking ? "frostfire.fireball" : "frostfire.ice_comet")) return;
        ServerLevel level = player.level();
        Vec3 eyePos = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        // The comet spawns a configured distance ahead of the eyes along the look. Its velocity is
        // the look scaled by a per-variant speed, in blocks per tick, since tickProjectiles adds
        // it to pos once per tick.
        Vec3 start = eyePos.add(look.scale(sneaking ? PowerSettings.d("frostfire.fireball.handle_xkey_movement_force") : PowerSettings.d("frostfire.ice_comet.handle_xkey_movement_force"))); // Start ahead of the eyes
        Vec3 vel = look.scale(sneaking ? PowerSettings.d("frostfire.fireball.handle_xkey_movement_force_2") : PowerSettings.d("frostfire.ice_comet.handle_xkey_movement_force_2"));

        if (sneaking) {
            // Large Fire Comet (Fireball)
            ActiveProjectile comet = new ActiveProjectile(player.getUUID(), level, start, vel, true);
            PROJECTILES.add(comet);
            // A phase-0 visual at launch lets clients show the comet before its first tick.
            sendEmberCometVisual(comet, 0);
            PowerAudio.sound("frostfire.fireball", 0, level, player.getX(), player.getY(), player.getZ(), 2.0f, 1.0f);
            player.sendSystemMessage(Component.literal("§cLaunched Large Fire Comet!"));
        } else {
            // Large Ice Comet
            ActiveProjectile comet = new ActiveProjectile(player.getUUID(), level, start, vel, false);
            PROJECTILES.add(comet);
            sendIceCometVisual(comet, 0);
            PowerAudio.sound("frostfire.ice_comet", 0, level, player.getX(), player.getY(), player.getZ(), 2.0f, 1.6f);
            player.sendSystemMessage(Component.literal("§bLaunched Large Ice Comet!"));
        }
    }

    // ── Ability C: Icicle Barrage / Fire Domain (sneaking) ────────────

    private static void handleCKey(ServerPlayer player, boolean sneaking) {
        // Sneaking casts the Fire Domain; standing casts the Icicle Barrage. Each has its own
        // Exhaustion key.
        if (!Exhaustion.start(player, sneaking ? "frostfire.domain" : "frostfire.icicles")) return;
        ServerLevel level = player.level();
        RandomSource rnd = level.getRandom();

        if (sneaking) {
            // Crouch + C (Fire Domain)
            FireRing domain = new FireRing(player.getUUID(), level, player.position(), PowerSettings.i("frostfire.domain.handle_ckey_position"));
            FIRE_RINGS.add(domain);
            sendEmberDomainVisual(domain, 0);
            double px = player.getX();
            double py = player.getY() + PowerSettings.d("frostfire.domain.handle_ckey_px");
            double pz = player.getZ();

            FX.ring(level, ParticleTypes.FLAME, px, py, pz, 20.0, 64, 0.0, 0.0);
            PowerAudio.sound("frostfire.domain", 0, level, px, py, pz, 3.5f, 0.5f);
            player.sendSystemMessage(Component.literal("§c§lRaging Fire Domain summoned!"));
        } else {
            // Standard C (Icicle Barrage — icicles rain down around the caster)
            for (int i = 0; i < 20; i++) {
                // Offsets are uniform across a rectangle of ±rx by ±rz around the caster. Spawn
                // height is a base above the player plus a random extra.
                double rx = (rnd.nextDouble() * 2.0 - 1.0) * PowerSettings.d("frostfire.icicles.handle_ckey_rx");
                double rz = (rnd.nextDouble() * 2.0 - 1.0) * PowerSettings.d("frostfire.icicles.handle_ckey_rz");
                double spawnY = player.getY() + PowerSettings.d("frostfire.icicles.handle_ckey_spawnY") + rnd.nextDouble() * PowerSettings.d("frostfire.icicles.handle_ckey_spawnY_2"); // Drop from above

                // Each icicle is a separate IcicleEntity with the caster as owner. From here on it
                // behaves on its own; this class holds no state for it.
                IcicleEntity icicle = new IcicleEntity(ModEntities.ICICLE.get(), level);
                icicle.setPos(player.getX() + rx, spawnY, player.getZ() + rz);
                icicle.setOwner(player.getUUID());
                level.addFreshEntity(icicle);
            }

            // Single visual burst for nearby clients
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new IcicleBarrageVisualPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime(), 0));

            // The cue plays 12 blocks above the caster, where the icicles fall from.
            PowerAudio.sound("frostfire.icicles", 2, level, player.getX(), player.getY() + 12.0, player.getZ(), 3.0f, 0.7f);
            player.sendSystemMessage(Component.literal("§b§lSummoned Icicle Barrage!"));
        }
    }

    // ── Lifecycle Events ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // The handler runs for every entity before each tick, but acts only on players in
        // FLYING_PLAYERS. Their fall distance is wiped every tick, so a landing after flight does
        // no fall damage.
        if (event.getEntity() instanceof ServerPlayer player && FLYING_PLAYERS.contains(player.getUUID())) {
            // Prevent fall damage while flying
            player.resetFallDistance();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The release report ends a running jet unless JudgeRuntime holds the channel committed.
        // In that case tickFireBreaths drops it once the owner is gone from the player list.
        if (event.getEntity() instanceof ServerPlayer p) handleFireJetChannel(p, false); // a logged-off holder must not keep streaming fire
        // Only flight and the Cataclysm are cleared here. Glaciers, comets and domains keep
        // running, and with no owner player in the level their damage falls back to freeze or
        // inFire sources.
        FLYING_PLAYERS.remove(event.getEntity().getUUID());
        FLIGHT_INPUT_TICK.remove(event.getEntity().getUUID());
        FLIGHT_SAMPLES.remove(event.getEntity().getUUID());
        ACTIVE_ULTIMATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The client state is synced on every login. Passive buffs are re-added only for players
        // with the owned power attachment.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Push our Frostfire state to the joining client.
            syncFrostfireState(player);

            if (ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get())) {
                applyPermanentFrostfireBuffs(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The Cataclysm entry is dropped without an end visual. The buffs are re-added because the
        // respawned player no longer carries the effects from before death.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clear any active Cataclysm ultimate state
            ACTIVE_ULTIMATES.remove(player.getUUID());

            syncFrostfireState(player);
            if (ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get())) {
                applyPermanentFrostfireBuffs(player);
            }
        }
    }

    // ── Server Tick Loop ────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after each server tick. The fixed order is Cataclysm, glaciers, jets, comets, then
        // domains.
        MinecraftServer server = event.getServer();

        // Step through all active Cataclysm ultimates
        tickUltimates(server);

        // Step through glaciers, breaths, projectiles and rings
        tickGlaciers();
        tickFireBreaths(server);
        tickProjectiles();
        tickFireRings();
    }


    // ── Glacier Eruption Progressive Advancing Spike Tick ─────────────────────

    private static void tickGlaciers() {
        if (ACTIVE_GLACIERS.isEmpty()) return;
        Iterator<ActiveGlacier> it = ACTIVE_GLACIERS.iterator();
        // A fresh RandomSource each call, not the level's, drives spike shapes and ice choices.
        RandomSource rnd = RandomSource.create();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            ActiveGlacier g = it.next();
            ServerLevel level = g.level;

            // Each tick covers the next slice of the range. With maxRange 30 and totalTicks 15,
            // each slice is 2 blocks. Since samples start at 3 blocks, tick 0 (0 to 2) places
            // nothing, and tick 1 (2 to 4) places one tower at 3.0.
            double startDist = ((double) g.currentTick / g.totalTicks) * g.maxRange;
            double endDist = ((double) (g.currentTick + 1) / g.totalTicks) * g.maxRange;

            // Growing spike towers along the flatLook axis
            for (double d = Math.max(3.0, startDist); d <= endDist; d += 1.4) {
                // Width and height grow with distance
                double progress = d / g.maxRange;
                // Width and height grow in a straight line with progress along the range, then are
                // scaled by their multipliers.
                double currentWidth = (PowerSettings.d("frostfire.glacier.tick_glaciers_currentWidth") + progress * PowerSettings.d("frostfire.glacier.tick_glaciers_currentWidth_2")) * PowerSettings.d("frostfire.glacier.tick_glaciers_currentWidth_3");
                double currentHeight = (2.0 + progress * PowerSettings.d("frostfire.glacier.tick_glaciers_currentHeight")) * PowerSettings.d("frostfire.glacier.tick_glaciers_currentHeight_2");

                double liftOffset = 0;
                // Past a set fraction of the length, the glacier climbs along a power curve
                if (progress > PowerSettings.d("frostfire.glacier.tick_glaciers_if")) {
                    liftOffset = Math.pow((progress - PowerSettings.d("frostfire.glacier.tick_glaciers_pow")) / PowerSettings.d("frostfire.glacier.tick_glaciers_pow_2"), PowerSettings.d("frostfire.glacier.tick_glaciers_pow_3")) * PowerSettings.d("frostfire.glacier.tick_glaciers_pow_4");
                }

                // The tower centre lies on the flat axis and is raised by the lift. The block
                // columns below still measure height from the caster's feet.
                Vec3 center = g.footPos.add(g.flatLook.scale(d)).add(0, liftOffset, 0);

                // Snow particle blasts
                FX.particles(level, ParticleTypes.SNOWFLAKE, center.x, center.y + currentHeight * 0.4, center.z,
                        PowerSettings.i("frostfire.glacier.tick_glaciers_tickGlaciers"), currentWidth * PowerSettings.d("frostfire.glacier.tick_glaciers_tickGlaciers_2"), currentHeight * PowerSettings.d("frostfire.glacier.tick_glaciers_tickGlaciers_3"), currentWidth * PowerSettings.d("frostfire.glacier.tick_glaciers_tickGlaciers_4"), PowerSettings.d("frostfire.glacier.tick_glaciers_tickGlaciers_5"));

                // Ice spikes & pillars
                int cw = (int) Math.ceil(currentWidth);
                // Rounded up so the loops below cover the fractional edge of the width.
                int ch = (int) Math.ceil(currentHeight);

                // Lowest spike layer: follows the lift once the glacier climbs, else 2 below the feet
                int yMin = (progress > PowerSettings.d("frostfire.glacier.tick_glaciers_yMin")) ? (int) Math.floor(liftOffset) - 1 : -2;
                // The square from -cw to cw is trimmed to a disc by the distance test below.
                for (int x = -cw; x <= cw; x++) {
                    for (int z = -cw; z <= cw; z++) {
                        double distXZ = Math.sqrt(x * x + z * z);
                        if (distXZ <= currentWidth) {
                            // Spike taper growth
                            double needleSharpness = PowerSettings.d("frostfire.glacier.tick_glaciers_needleSharpness") + PowerSettings.d("frostfire.glacier.tick_glaciers_needleSharpness_2") * rnd.nextDouble();
                            // The top tapers from full height at the axis to at least one block
                            // above yMin at the edge. With ch 6 and sharpness 1, the centre column
                            // reaches yMin+6, and an edge column reaches yMin+1.
                            int spikeTop = yMin + (int) Math.max(1.0, (1.0 - distXZ / currentWidth) * ch * needleSharpness);

                            // Slanting tips progressively!
                            int forwardReach = 0;
                            // Past a configured progress, each column shifts a random whole number
                            // of blocks forward along the glacier, so the tips slant.
                            if (progress > PowerSettings.d("frostfire.glacier.tick_glaciers_if_2")) {
                                forwardReach = (int) (progress * PowerSettings.d("frostfire.glacier.tick_glaciers_tickGlaciers_6") * rnd.nextDouble());
                            }

                            // Fill the spike column
                            for (int y = yMin; y <= spikeTop; y++) {
                                // The forward slant moves x and z only. Height is taken from the
                                // foot level plus y, so the lift only shows through yMin.
                                double px = center.x + x + g.flatLook.x * forwardReach;
                                double py = g.footPos.y + y; // vertical position relative to the caster's feet
                                double pz = center.z + z + g.flatLook.z * forwardReach;

                                // Keep the caster's own spot free of ice
                                double dxFromOwner = px - g.footPos.x;
                                double dyFromOwner = py - g.footPos.y;
                                double dzFromOwner = pz - g.footPos.z;
                                if (dxFromOwner * dxFromOwner + dzFromOwner * dzFromOwner < PowerSettings.d("frostfire.glacier.tick_glaciers_if_3")) {
                                    if (dyFromOwner >= -1.0 && dyFromOwner <= PowerSettings.d("frostfire.glacier.tick_glaciers_if_4")) {
                                        continue;
                                    }
                                }

                                // Coordinates are rounded down to the containing block before the
                                // state is read.
                                mpos.set((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz));
                                BlockState curr = level.getBlockState(mpos);

                                // Replace only air, flowers, leaves and snow layers
                                if (curr.isAir() || curr.is(BlockTags.FLOWERS) || curr.is(BlockTags.LEAVES) || curr.is(Blocks.SNOW)) {
                                    double roll = rnd.nextDouble();
                                    // Blue ice can only appear in the top two layers of a spike.
                                    // Below that, a roll under the second threshold gives packed
                                    // ice and anything else gives plain ice.
                                    BlockState iceBlock = (y >= spikeTop - 2 && roll < PowerSettings.d("frostfire.glacier.tick_glaciers_tickGlaciers_7")) ? Blocks.BLUE_ICE.defaultBlockState()
                                            : (roll < PowerSettings.d("frostfire.glacier.tick_glaciers_tickGlaciers_8")) ? Blocks.PACKED_ICE.defaultBlockState()
                                            : Blocks.ICE.defaultBlockState();
                                    // restoreLater is queued only when setBlock reports success.
                                    // It stores the original state and an immutable copy of the
                                    // position, since mpos keeps changing.
                                    if (PowerSettings.setBlock("frostfire.glacier.modify_blocks", level, mpos, iceBlock, Block.UPDATE_CLIENTS)) {
                                        // The placed ice is restored to the original block later
                                        PowerWorldData.get(level).restoreLater(level, mpos.immutable(), curr, PowerSettings.i("frostfire.glacier.tick_glaciers_immutable"));
                                    }
                                }
                            }
                        }
                    }
                }

                // Damage & Freeze players/mobs inside the active crystal area
                AABB hitArea = new AABB(
                        center.x - currentWidth, center.y - PowerSettings.i("frostfire.glacier.tick_glaciers_AABB"), center.z - currentWidth,
                        center.x + currentWidth, center.y + currentHeight + PowerSettings.i("frostfire.glacier.tick_glaciers_tickGlaciers_9"), center.z + currentWidth
                );

                // The owner is looked up in the glacier's level only, so an owner who is offline
                // or in another dimension gives plain freeze damage.
                Player ownerPlayer = level.getPlayerByUUID(g.owner);
                // Owner-attributed damage while the owner is present, plain freeze damage otherwise.
                DamageSource ds = ownerPlayer != null
                        ? level.damageSources().playerAttack(ownerPlayer)
                        : level.damageSources().freeze();

                // A hit area is built for every tower sample, and nothing records who was already
                // hit. So an entity covered by several samples in one tick is damaged once per
                // sample.
                for (LivingEntity target : PowerSettings.entities("frostfire", g.owner, level, LivingEntity.class, hitArea,
                        e -> !e.getUUID().equals(g.owner) && e.isAlive())) {
                    target.setTicksFrozen(target.getTicksRequiredToFreeze() + PowerSettings.i("frostfire.glacier.tick_glaciers_freeze_duration"));
                    hurtWithAbility(target, ds, PowerSettings.f("frostfire.glacier.tick_glaciers_damage"));
                    PowerEffects.add(target, "frostfire", new MobEffectInstance(MobEffects.SLOWNESS, PowerSettings.i("frostfire.glacier.tick_glaciers_movement_slowdown_duration"), PowerSettings.i("frostfire.glacier.tick_glaciers_movement_slowdown_amplifier"), false, true, true));

                    if (!JudgeRuntime.has(target, 10)
                            && !JudgeRuntime.has(target, 64)) {
                        // Targets are frozen in place unless JudgeRuntime.has reports 10 or 64 for
                        // them.
                        target.setDeltaMovement(0, 0, 0);
                    }
                    if (target instanceof ServerPlayer sp) sp.syncVelocity = true;
                }
            }

            // Cracking audio cue at the wave front
            Vec3 waveFront = g.footPos.add(g.flatLook.scale(endDist));
            // The pitch rises by 0.08 per tick from 0.6, so tick 10 plays at 1.4.
            PowerAudio.sound("frostfire.glacier", 2, level, waveFront.x, waveFront.y, waveFront.z, 2.5f, 0.6f + g.currentTick * 0.08f); // pitch slides upward

            g.currentTick++;
            if (g.currentTick >= g.totalTicks) {
                // The entry is removed after the tick that covers the last slice, so the wave
                // reaches the full maxRange.
                it.remove(); // Completed the outward sweep
            }
        }
    }

    // ── Fire Breath Channeling Tick ────────

    @SubscribeEvent
    public static void onJetServerStopped(ServerStoppedEvent event) {
        // Static session state must not survive server shutdown.
        FIRE_BREATHS.clear();
        // Every static collection is emptied, so a later server in the same JVM starts with no
        // leftover casts, locks or flight state.
        EXHAUSTED_JETS.clear();
        ACTIVE_ULTIMATES.clear();
        ACTIVE_GLACIERS.clear();
        PROJECTILES.clear();
        FIRE_RINGS.clear();
        FLYING_PLAYERS.clear();
        FLIGHT_INPUT_TICK.clear();
        FLIGHT_SAMPLES.clear();
    }

    /**
     * Applies one held/released report for the Fire Jet. While a jet is alive, held reports refresh
     * its lease; a new jet starts only when Exhaustion allows it.
     */
    public static void handleFireJetChannel(ServerPlayer player, boolean held) {
        // The running jet, if any, is found by owner. At most one exists per player.
        ActiveFireBreath existing = FIRE_BREATHS.stream().filter(b -> b.owner.equals(player.getUUID())).findFirst().orElse(null);

        // A release does not end a jet whose channel is committed through JudgeRuntime.
        if (!held && existing != null && JudgeRuntime.committedChannel(player, "frostfire.jet")) return;

        // A release outside a committed channel clears the exhausted lock. If a jet is running, it
        // is removed and an inactive sync is sent.
        if (!held) {
            // Releasing clears the exhausted lock and ends any running jet.
            EXHAUSTED_JETS.remove(player.getUUID());
            if (existing != null) { FIRE_BREATHS.remove(existing); syncFireJet(player, existing, false); }
            return;
        }
        // A held report is silently ignored while the player is exhausted, dead, a spectator, not
        // holding the key (shift or PropertyTheft.jetHeld), lacking both the owned and the
        // borrowed power, or time-frozen. An ignored report does not renew the lease, so a running
        // jet then runs out.
        if (EXHAUSTED_JETS.contains(player.getUUID()) || !player.isAlive() || player.isSpectator()
                || !(player.isShiftKeyDown() || PropertyTheft.jetHeld(player))
                || !(ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get())
                || PropertyTheft.borrowed(player, "frostfire.jet"))
                || TimeAbilityHandler.isPlayerFrozen(player)) {
            return;
        }
        if (existing != null) {
            // Renewing sets the lease to the configured length. The field's initial 30 only lasts
            // until the first renewal.
            existing.leaseTicks = PowerSettings.i("frostfire.jet.handle_fire_jet_channel_handle_fire_jet_channel_ticks"); // a hold report renews the lease
            return;
        }

        // New jet — gated by Exhaustion.
        if (!Exhaustion.start(player, "frostfire.jet")) return;
        // The jet is bound to the level it starts in. tickFireBreaths ends it if the owner changes
        // level.
        ActiveFireBreath breath = new ActiveFireBreath(player.getUUID(), player.level());
        FIRE_BREATHS.add(breath);
        syncFireJet(player, breath, true);
        PowerAudio.sound("frostfire.jet", 1, player.level(), player.getX(), player.getY(), player.getZ(), 1.0f, 0.65f);
    }

    /**
     * Builds a snapshot of the player's jet: whether it is active, its tick count, a start at
     * HellfireShape.muzzle, and an end at the eyes plus the look scaled by the current reach. With
     * no jet, the reach is zero and the end is the eye position itself.
     */
    static FireJetSyncPacket currentFireJet(ServerPlayer player) {
        ActiveFireBreath breath = FIRE_BREATHS.stream()
                .filter(b -> b.owner.equals(player.getUUID())).findFirst().orElse(null);
        Vec3 start = HellfireShape.muzzle(player);
        return new FireJetSyncPacket(player.getUUID(), breath != null,
                breath == null ? 0 : breath.channelTicks, start,
                player.getEyePosition().add(player.getLookAngle()
                        .scale(breath == null ? 0 : breath.currentReach)),
                false, Vec3.ZERO, 1);
    }

    /**
     * The end packet puts the muzzle at both ends and keeps the jet's last tick count. The active
     * packet is always rebuilt from the player's current view.
     */
    private static void syncFireJet(ServerPlayer player, ActiveFireBreath breath, boolean active) {
        FireJetSyncPacket packet = active ? currentFireJet(player)
                : new FireJetSyncPacket(player.getUUID(), false, breath.channelTicks,
                        HellfireShape.muzzle(player), HellfireShape.muzzle(player), false, Vec3.ZERO, 1);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, packet);
    }

    /**
     * Advances every Fire Jet by one tick. Each jet waits through its wind-up, then burns blocks
     * and entities in a widening cone along the owner's current look.
     */
    private static void tickFireBreaths(MinecraftServer server) {
        if (FIRE_BREATHS.isEmpty()) return;
        Iterator<ActiveFireBreath> it = FIRE_BREATHS.iterator();
        RandomSource rnd = RandomSource.create();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            ActiveFireBreath breath = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(breath.owner);
            // When the channel is not committed, a jet ends at once if the key is not held. If the
            // key is held, its lease goes down by one, and the jet ends when the lease reaches
            // zero. Short-circuiting means the lease is never decremented while the channel is
            // committed or the key is up. With a lease of 30, a held jet dies after 30 ticks
            // without a fresh held report.
            if (player == null || !player.isAlive() || player.isSpectator()
                    || player.level() != breath.level
                    || !(ModAttachments.get(player, ModAttachments.HAS_FROSTFIRE_POWER.get())
                    || PropertyTheft.borrowed(player, "frostfire.jet"))
                    || TimeAbilityHandler.isPlayerFrozen(player)
                    || (!JudgeRuntime.committedChannel(player, "frostfire.jet")
                    && (!(player.isShiftKeyDown() || PropertyTheft.jetHeld(player)) || --breath.leaseTicks <= 0))) {
                it.remove();
                // Owners still online get the inactive sync. For absent owners the entry is just
                // dropped.
                if (player != null) syncFireJet(player, breath, false);
                continue;
            }
            // Counts every ticking tick from the start, so the wind-up below uses the same
            // counter.
            breath.channelTicks++;

            // The body yaw is aligned with the head every tick so the jet points along the view.
            player.yBodyRot = player.getYRot(); // turn the body with the view so the jet points along it
            // During the wind-up nothing burns or takes damage; only even-tick syncs go out, so
            // clients can show the build-up.
            if (breath.channelTicks <= PowerSettings.i("frostfire.jet.tick_fire_breaths_tick_fire_breaths_ticks")) {
                if (breath.channelTicks % 2 == 0) syncFireJet(player, breath, true);
                continue; // Wind-up before the breath starts burning
            }

            ServerLevel level = player.level();
            Vec3 eyePos = player.getEyePosition();
            Vec3 look = player.getLookAngle();

            // Reach grows each tick up to a cap, along the gaze direction.
            breath.currentReach = Math.min(PowerSettings.d("frostfire.jet.tick_fire_breaths_min"), breath.currentReach + PowerSettings.d("frostfire.jet.tick_fire_breaths_min_2"));
            // The reach grows by a fixed step per burning tick up to a cap. With a cap of 20 and a
            // step of 0.5, it goes 6.5, 7.0 and so on, reaching 20 after 28 burning ticks.
            double maxRange = breath.currentReach;
            if (breath.channelTicks % 2 == 0) syncFireJet(player, breath, true);

            DamageSource ds = level.damageSources().playerAttack(player);

            // Samples run from 2 blocks out in 1.8-block steps along the look, and the radius
            // widens toward the tip. At a reach of 6.5, samples sit at 2.0, 3.8 and 5.6.
            for (double d = 2.0; d <= maxRange; d += 1.8) {
                double currentRadius = 1.0 + (d / maxRange) * PowerSettings.d("frostfire.jet.tick_fire_breaths_currentRadius"); // Widens into a cone
                Vec3 center = eyePos.add(look.scale(d));

                // Burn and scorch blocks
                int radInt = (int) Math.ceil(currentRadius * PowerSettings.d("frostfire.jet.tick_fire_breaths_radInt"));
                // Each sample affects a solid sphere of radInt blocks around the rounded-down
                // centre.
                for (int bx = -radInt; bx <= radInt; bx++) {
                    for (int by = -radInt; by <= radInt; by++) {
                        for (int bz = -radInt; bz <= radInt; bz++) {
                            if (bx * bx + by * by + bz * bz <= radInt * radInt) {
                                mpos.set(Mth.floor(center.x) + bx, Mth.floor(center.y) + by, Mth.floor(center.z) + bz);
                                BlockState state = level.getBlockState(mpos);

                                // Air, bedrock and INVISIBLE_BEDROCK are never broken. Air resting
                                // on a solid block may still catch fire by chance.
                                if (state.isAir() || state.is(Blocks.BEDROCK) || state.is(ExampleMod.INVISIBLE_BEDROCK.get())) {
                                    if (state.isAir()) {
                                        // Air above a solid floor may catch fire.
                                        BlockPos below = mpos.below();
                                        if (level.getBlockState(below).isSolid() && rnd.nextDouble() < PowerSettings.d("frostfire.jet.tick_fire_breaths_nextDouble_4")) {
                                            PowerSettings.setBlock("frostfire.jet.modify_blocks", level, mpos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_CLIENTS);
                                        }
                                    }
                                    continue;
                                }

                                // Plants, wood, wool, ice and snow turn to fire. Dirt-like blocks
                                // take two rolls: one to clear, then one to bake to magma. With
                                // 0.1 and 0.2, that is 10% air and 18% magma. Any other block is
                                // cleared on a third chance.
                                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS) || state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS) || state.is(BlockTags.WOOL) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) {
                                    PowerSettings.setBlock("frostfire.jet.modify_blocks", level, mpos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else if (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)) {
                                    // Dirt/Sand/Gravel/Clay may be burnt away into air
                                    if (rnd.nextDouble() < PowerSettings.d("frostfire.jet.tick_fire_breaths_nextDouble")) {
                                        PowerSettings.setBlock("frostfire.jet.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                    } else if (rnd.nextDouble() < PowerSettings.d("frostfire.jet.tick_fire_breaths_nextDouble_2")) {
                                        // or baked into magma
                                        PowerSettings.setBlock("frostfire.jet.modify_blocks", level, mpos, Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                                    }
                                } else if (rnd.nextDouble() < PowerSettings.d("frostfire.jet.tick_fire_breaths_nextDouble_3")) {
                                    PowerSettings.setBlock("frostfire.jet.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                            }
                        }
                    }
                }

                // Igniting and burning entities
                AABB hitArea = new AABB(
                        center.x - currentRadius, center.y - currentRadius, center.z - currentRadius,
                        center.x + currentRadius, center.y + currentRadius, center.z + currentRadius
                );

                // Each sample uses a cube-shaped hit area. The cubes overlap, so an entity near
                // several samples is burned, damaged and pushed once per sample in the same tick.
                for (LivingEntity target : PowerSettings.entities("frostfire", player.getUUID(), level, LivingEntity.class, hitArea,
                        e -> !e.getUUID().equals(player.getUUID()) && e.isAlive())) {
                    target.setRemainingFireTicks(PowerSettings.i("frostfire.jet.tick_fire_breaths_burn_duration"));
                    hurtWithAbility(target, ds, PowerSettings.f("frostfire.jet.tick_fire_breaths_damage"));

                    // Push targets along the breath direction
                    if (!JudgeRuntime.has(target, 10)
                            && !JudgeRuntime.has(target, 64)) {
                        // The push follows the owner's look with an added upward part, unless
                        // JudgeRuntime.has reports 10 or 64 for the target.
                        target.setDeltaMovement(look.scale(PowerSettings.d("frostfire.jet.tick_fire_breaths_movement_force")).add(0, PowerSettings.d("frostfire.jet.tick_fire_breaths_movement_force_2"), 0));
                    }
                    target.needsSync = true;
                    if (target instanceof ServerPlayer sp) sp.syncVelocity = true;
                }
            }
        }
    }

    // ── Projectile Collision Monitor Engine (Ice Comet & Fireball) ────────────

    private static void tickProjectiles() {
        // Moves every comet one step and tests it against blocks and entities. A comet detonates
        // on a hit, a surface, a solid block, or when it passes its configured age; JudgeRuntime
        // may also hold or discard it.
        if (PROJECTILES.isEmpty()) return;
        Iterator<ActiveProjectile> it = PROJECTILES.iterator();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            ActiveProjectile p = it.next();
            // Age goes up before anything else. A held tick below takes it back, so only ticks of
            // real flight count toward the lifetime.
            p.age++;
            ServerLevel level = p.level;
            // JudgeRuntime.projectileStep gets the comet's id, level, owner (which may be null),
            // position and velocity. It returns the velocity to use and whether to hold or discard
            // the comet.
            JudgeRuntime.ProjectileStep policy = JudgeRuntime.projectileStep(
                    p.visualId, level, level.getPlayerByUUID(p.owner), p.pos, p.velocity, false);
            // A discarded comet sends the phase-2 visual and is removed without detonating or
            // doing any damage.
            if (policy.discard()) {
                if (p.isFire) sendEmberCometVisual(p, 2); else sendIceCometVisual(p, 2);
                it.remove();
                continue;
            }
            p.velocity = policy.velocity();
            // A held comet keeps its position and sends a phase-0 visual every held tick.
            if (policy.held()) {
                p.age--; // a held tick does not count towards flight age
                if (p.isFire) sendEmberCometVisual(p, 0); else sendIceCometVisual(p, 0);
                continue;
            }
            // The segment is raycast against block colliders, ignoring fluids. On a hit, the comet
            // snaps to the hit point rather than passing through.
            Vec3 previous = p.pos, next = p.pos.add(p.velocity);
            BlockHitResult blockHit = level.clip(new ClipContext(previous, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            boolean hitSurface = blockHit.getType() != HitResult.Type.MISS;
            p.pos = hitSurface ? blockHit.getLocation() : next;
            // Flight visuals go out on even ages only.
            if (!p.isFire && p.age % 2 == 0) sendIceCometVisual(p, 0);
            if (p.isFire && p.age % 2 == 0) sendEmberCometVisual(p, 0);

            if (p.isFire) {
                FX.particles(level, ParticleTypes.FLAME, p.pos.x, p.pos.y, p.pos.z, 3, 0.5, 0.5, 0.5, 0.06);
                FX.particles(level, ParticleTypes.LAVA, p.pos.x, p.pos.y, p.pos.z, 1, 0.3, 0.3, 0.3, 0.02);
                FX.particles(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, p.pos.x, p.pos.y, p.pos.z, 1, 0.3, 0.3, 0.3, 0.02);
            } else {
                FX.particles(level, ParticleTypes.SNOWFLAKE, p.pos.x, p.pos.y, p.pos.z, 10, 0.5, 0.5, 0.5, 0.02);
                FX.particles(level, ParticleTypes.ITEM_SNOWBALL, p.pos.x, p.pos.y, p.pos.z, 4, 0.35, 0.35, 0.35, 0.05);
            }

            BlockPos bpos = BlockPos.containing(p.pos);
            // The hit box uses six per-variant offsets from the current position, so it need not
            // be centred on it.
            AABB hitBox = new AABB(p.pos.x - PowerSettings.d(p.isFire ? "frostfire.fireball.tick_projectiles_AABB" : "frostfire.ice_comet.tick_projectiles_AABB"), p.pos.y - PowerSettings.d(p.isFire ? "frostfire.fireball.tick_projectiles_AABB_2" : "frostfire.ice_comet.tick_projectiles_AABB_2"), p.pos.z - PowerSettings.d(p.isFire ? "frostfire.fireball.tick_projectiles_AABB_3" : "frostfire.ice_comet.tick_projectiles_AABB_3"),
                    p.pos.x + PowerSettings.d(p.isFire ? "frostfire.fireball.tick_projectiles_AABB_4" : "frostfire.ice_comet.tick_projectiles_AABB_4"), p.pos.y + PowerSettings.d(p.isFire ? "frostfire.fireball.tick_projectiles_AABB_5" : "frostfire.ice_comet.tick_projectiles_AABB_5"), p.pos.z + PowerSettings.d(p.isFire ? "frostfire.fireball.tick_projectiles_AABB_6" : "frostfire.ice_comet.tick_projectiles_AABB_6"));
            Vec3 sampleEnd = p.pos;
            // The best distance starts as the squared length of the whole segment, so any
            // intercept on the segment qualifies.
            double nearest = previous.distanceToSqr(sampleEnd);
            Vec3 entityImpact = null;
            // One broad filtered select, then exact segment intersection with each candidate's
            // inflated bounds.
            List<LivingEntity> candidates = PowerSettings.entities("frostfire", p.owner, level, LivingEntity.class,
                    hitBox.expandTowards(previous.subtract(sampleEnd)),
                    e -> !e.getUUID().equals(p.owner) && e.isAlive());
            // Each half-extent is the larger of the two offsets on its axis. Offsets of 1 below
            // and 2 above give 2, which turns a lopsided box into an even inflation of each
            // candidate's bounds.
            double rx = Math.max(sampleEnd.x - hitBox.minX, hitBox.maxX - sampleEnd.x);
            double ry = Math.max(sampleEnd.y - hitBox.minY, hitBox.maxY - sampleEnd.y);
            double rz = Math.max(sampleEnd.z - hitBox.minZ, hitBox.maxZ - sampleEnd.z);
            for (LivingEntity candidate : candidates) {
                // An entity already overlapping the segment start counts as hit at distance zero
                // through the contains check; other entities must be crossed by the segment.
                AABB bounds = candidate.getBoundingBox().inflate(rx, ry, rz);
                Optional<Vec3> intercept = bounds.contains(previous)
                        ? Optional.of(previous) : bounds.clip(previous, sampleEnd);
                // The <= comparison means that, among equal distances, the later candidate in the
                // list wins.
                if (intercept.isPresent() && previous.distanceToSqr(intercept.get()) <= nearest) {
                    nearest = previous.distanceToSqr(intercept.get());
                    entityImpact = intercept.get();
                }
            }
            // The nearest entity intercept along the segment replaces the end position.
            if (entityImpact != null) p.pos = entityImpact;
            // The hit box moves by the same offset as the position, so the final query is centred
            // on the impact point.
            hitBox = hitBox.move(p.pos.subtract(sampleEnd));

            // The final hit list is taken at the settled position, widened by 0.001 so that
            // touching entities count.
            List<LivingEntity> hits = PowerSettings.entities("frostfire", p.owner, level, LivingEntity.class,
                    hitBox.inflate(0.001), e -> !e.getUUID().equals(p.owner) && e.isAlive());

            // Keep flying while nothing was hit, no surface was struck and the comet is within its
            // lifetime; otherwise it detonates (phase 1 on impact, phase 2 when it simply expires).
            bpos = BlockPos.containing(p.pos);
            // The comet keeps flying only when nothing was hit, no surface was struck, the block
            // it sits in is not solid, and its age is within the per-variant limit.
            if (hits.isEmpty() && !hitSurface && !level.getBlockState(bpos).isSolid()
                    && p.age <= PowerSettings.i(p.isFire ? "frostfire.fireball.tick_projectiles_blocksMotion" : "frostfire.ice_comet.tick_projectiles_blocksMotion")) {
                continue; // Still free-flying
            }
            // The impact phase is 1. A comet that only ran out of lifetime in open air reports
            // phase 2.
            if (!p.isFire) sendIceCometVisual(p, hits.isEmpty() && !hitSurface && !level.getBlockState(bpos).isSolid() ? 2 : 1);
            if (p.isFire) sendEmberCometVisual(p, hits.isEmpty() && !hitSurface && !level.getBlockState(bpos).isSolid() ? 2 : 1);

            // The owner is looked up in the comet's level. If absent, fire falls back to inFire
            // damage and ice to freeze damage.
            Player ownerPlayer = level.getPlayerByUUID(p.owner);
            // A fire comet burns and damages each hit entity and then clears terrain. An empty hit
            // list, as on a pure surface impact, still clears terrain.
            if (p.isFire) {
                DamageSource ds = ownerPlayer != null ? level.damageSources().playerAttack(ownerPlayer) : level.damageSources().inFire();
                for (LivingEntity hit : hits) {
                    hit.setRemainingFireTicks(PowerSettings.i(p.isFire ? "frostfire.fireball.tick_projectiles_burn_duration" : "frostfire.ice_comet.tick_projectiles_burn_duration"));
                    hurtWithAbility(hit, ds, PowerSettings.f(p.isFire ? "frostfire.fireball.tick_projectiles_damage" : "frostfire.ice_comet.tick_projectiles_damage"));
                    if (hit instanceof ServerPlayer sp) sp.syncVelocity = true;
                }

                // Fire Comet clears terrain around the impact point
                for (int x = -3; x <= 3; x++) {
                    // The -3 to 3 cube bounds the clearing. The squared-offset test trims it to a
                    // ball, so a value of 9 gives a radius-3 sphere, and any value of 27 or more
                    // clears the whole cube.
                    for (int y = -3; y <= 3; y++) {
                        for (int z = -3; z <= 3; z++) {
                            if (x * x + y * y + z * z <= PowerSettings.i(p.isFire ? "frostfire.fireball.tick_projectiles_if" : "frostfire.ice_comet.tick_projectiles_if")) {
                                mpos.set(Mth.floor(p.pos.x) + x, Mth.floor(p.pos.y) + y, Mth.floor(p.pos.z) + z);
                                BlockState st = level.getBlockState(mpos);
                                if (!st.isAir() && !st.is(Blocks.BEDROCK) && !st.is(Blocks.BARRIER) && !st.is(ExampleMod.INVISIBLE_BEDROCK.get())) {
                                    PowerSettings.setBlock(p.isFire ? "frostfire.fireball.modify_blocks" : "frostfire.ice_comet.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                            }
                        }
                    }
                }
                FX.burst(level, ParticleTypes.EXPLOSION_EMITTER, p.pos.x, p.pos.y, p.pos.z, 8, 1.0);
                PowerAudio.sound("frostfire.fireball", 2, level, p.pos.x, p.pos.y, p.pos.z, 3.0f, 0.8f);
            } else {
                // An ice comet freezes, damages and slows each hit entity, and leaves terrain
                // unchanged.
                DamageSource ds = ownerPlayer != null ? level.damageSources().playerAttack(ownerPlayer) : level.damageSources().freeze();
                for (LivingEntity hit : hits) {
                    hit.setTicksFrozen(hit.getTicksRequiredToFreeze() + PowerSettings.i(p.isFire ? "frostfire.fireball.tick_projectiles_freeze_duration" : "frostfire.ice_comet.tick_projectiles_freeze_duration"));
                    hurtWithAbility(hit, ds, PowerSettings.f(p.isFire ? "frostfire.fireball.tick_projectiles_damage_2" : "frostfire.ice_comet.tick_projectiles_damage_2"));
                    PowerEffects.add(hit, "frostfire", new MobEffectInstance(MobEffects.SLOWNESS,
                            PowerSettings.i(p.isFire ? "frostfire.fireball.tick_projectiles_movement_slowdown_duration" : "frostfire.ice_comet.tick_projectiles_movement_slowdown_duration"),
                            PowerSettings.i(p.isFire ? "frostfire.fireball.tick_projectiles_movement_slowdown_amplifier" : "frostfire.ice_comet.tick_projectiles_movement_slowdown_amplifier"), false, true, true));
                    if (hit instanceof ServerPlayer sp) sp.syncVelocity = true;
                }
                FX.burst(level, ParticleTypes.SNOWFLAKE, p.pos.x, p.pos.y, p.pos.z, 30, 0.4);
                PowerAudio.sound("frostfire.ice_comet", 2, level, p.pos.x, p.pos.y, p.pos.z, 2.0f, 1.4f);
            }
            // The comet leaves the list after its single detonation.
            it.remove();
        }
    }

    /**
     * On impact (phase 1) with the caster in the comet's level, the last step is re-traced against
     * blocks. The visual centre is pulled back from the surface along the flight direction by a
     * configured distance, so the effect is not buried. In every other case, the raw position is
     * used.
     */
    private static void sendIceCometVisual(ActiveProjectile comet, int phase) {
        Vec3 visualCenter = comet.pos;
        Player caster = comet.level.getPlayerByUUID(comet.owner);
        if (phase == 1 && caster != null) {
            BlockHitResult surface = comet.level.clip(new ClipContext(comet.pos.subtract(comet.velocity),
                    comet.pos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (surface.getType() == HitResult.Type.BLOCK) {
                visualCenter = surface.getLocation().subtract(comet.velocity.normalize()
                        .scale(PowerSettings.d("frostfire.general.send_ice_comet_visual_movement_force")));
            }
        }
        IceCometVisualPacket packet = new IceCometVisualPacket(comet.visualId, comet.owner,
                visualCenter, comet.velocity, comet.visualBorn, comet.level.getGameTime(), comet.age, phase);
        for (ServerPlayer observer : comet.level.players()) {
            // The range test compares a squared distance with the product of two settings; with 64
            // and 64, that is a 64-block radius. The owner always gets the packet, but only
            // players in the comet's own level are looped over.
            if (observer.position().distanceToSqr(comet.pos) < PowerSettings.i("frostfire.general.send_ice_comet_visual_distanceToSqr") * PowerSettings.i("frostfire.general.send_ice_comet_visual_distanceToSqr_2") || observer.getUUID().equals(comet.owner)) {
                PacketDistributor.sendToPlayer(observer, packet);
            }
        }
    }

    /**
     * Same surface correction as the ice comet. It ends in an EmberVisualPacket whose last
     * argument is 0, while domains pass 1.
     */
    private static void sendEmberCometVisual(ActiveProjectile comet, int phase) {
        Vec3 center = comet.pos;
        Player caster = comet.level.getPlayerByUUID(comet.owner);
        if (phase == 1 && caster != null) {
            BlockHitResult surface = comet.level.clip(new ClipContext(comet.pos.subtract(comet.velocity),
                    comet.pos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (surface.getType() == HitResult.Type.BLOCK) {
                center = surface.getLocation().subtract(comet.velocity.normalize()
                        .scale(PowerSettings.d("frostfire.general.send_ember_comet_visual_movement_force")));
            }
        }
        sendEmberVisual(comet.level, new EmberVisualPacket(comet.visualId, comet.owner, center,
                comet.velocity, comet.visualBorn, comet.level.getGameTime(), comet.age, phase, 0));
    }

    /**
     * The domain's age is a configured total minus ticksLeft. Its velocity is zero and its last
     * packet argument is 1.
     */
    private static void sendEmberDomainVisual(FireRing domain, int phase) {
        sendEmberVisual(domain.level, new EmberVisualPacket(domain.visualId, domain.owner,
                domain.center, Vec3.ZERO, domain.visualBorn, domain.level.getGameTime(),
                PowerSettings.i("frostfire.general.send_ember_domain_visual_send_ember_domain_visual_ticks") - domain.ticksLeft, phase, 1));
    }

    /**
     * Fire comets and domains share this fan-out, filtered by the packet's centre in the same
     * squared-distance way as the ice comet.
     */
    private static void sendEmberVisual(ServerLevel level, EmberVisualPacket packet) {
        for (ServerPlayer observer : level.players()) {
            if (observer.position().distanceToSqr(packet.center()) < PowerSettings.i("frostfire.general.send_ember_visual_center") * PowerSettings.i("frostfire.general.send_ember_visual_center_2") || observer.getUUID().equals(packet.caster())) {
                PacketDistributor.sendToPlayer(observer, packet);
            }
        }
    }

    // ── Fire Domain Ring ──────────────────────────────────────

    private static void tickFireRings() {
        // Counts down every Fire Domain by one tick. Each tick it sends visuals, shoots particles
        // and, on its pulse ticks, burns entities within a horizontal radius of the centre.
        if (FIRE_RINGS.isEmpty()) return;
        Iterator<FireRing> it = FIRE_RINGS.iterator();
        RandomSource rnd = RandomSource.create();

        while (it.hasNext()) {
            FireRing ring = it.next();
            // Decrementing before the checks means a 100-tick domain acts on 99 down to 0. With a
            // pulse every 20 ticks, it burns at 80, 60, 40, 20 and 0.
            ring.ticksLeft--;
            if (ring.ticksLeft % PowerSettings.i("frostfire.domain.tick_fire_rings_tick_fire_rings_ticks") == 0) {
                // Visuals follow a configured cadence. The one sent when the countdown reaches
                // zero is phase 2.
                sendEmberDomainVisual(ring, ring.ticksLeft <= 0 ? 2 : 0);
            }
            ServerLevel level = ring.level;
            Vec3 c = ring.center;

            // Horizontal flame rings around the domain
            if (ring.ticksLeft % 2 == 0) {
                FX.ring(level, ParticleTypes.FLAME, c.x, c.y + 0.2, c.z, 20.0, 32, 0.0, 0.0);
                FX.ring(level, ParticleTypes.FLAME, c.x, c.y + 1.5, c.z, 20.0, 16, 0.0, 0.0);
            }

            // Flames shoot upward from random points inside the domain
            for (int i = 0; i < 6; i++) {
                // The square root of a uniform roll spreads the points evenly over the disc's area
                // instead of bunching them near the centre.
                double r = Math.sqrt(rnd.nextDouble()) * PowerSettings.d("frostfire.domain.tick_fire_rings_r");
                double angle = rnd.nextDouble() * Math.PI * 2;
                double fx = c.x + Math.cos(angle) * r;
                double fz = c.z + Math.sin(angle) * r;
                double speed = PowerSettings.d("frostfire.domain.tick_fire_rings_speed") + rnd.nextDouble() * PowerSettings.d("frostfire.domain.tick_fire_rings_speed_2");
                FX.shoot(level, ParticleTypes.FLAME, fx, c.y + 0.1, fz, 0.0, 1.0, 0.0, speed);

                // Shooting magma chunks from domain
                if (rnd.nextDouble() < PowerSettings.d("frostfire.domain.tick_fire_rings_nextDouble")) {
                    FX.shoot(level, ParticleTypes.LAVA, fx, c.y + 0.3, fz, (rnd.nextDouble() - 0.5) * 0.1, 0.8, (rnd.nextDouble() - 0.5) * 0.1, 0.5);
                }
            }

            // Periodically burn entities standing in the Fire Domain
            if (ring.ticksLeft % PowerSettings.i("frostfire.domain.tick_fire_rings_tick_fire_rings_ticks_2") == 0) {
                // The box is a first cut. The distance test replaces the target's own Y, so the
                // effective area is a vertical cylinder whose squared radius comes from a setting.
                AABB area = new AABB(
                        c.x - PowerSettings.i("frostfire.domain.tick_fire_rings_AABB"), c.y - PowerSettings.i("frostfire.domain.tick_fire_rings_AABB_2"), c.z - PowerSettings.i("frostfire.domain.tick_fire_rings_AABB_3"),
                        c.x + PowerSettings.i("frostfire.domain.tick_fire_rings_AABB_4"), c.y + PowerSettings.i("frostfire.domain.tick_fire_rings_AABB_5"), c.z + PowerSettings.i("frostfire.domain.tick_fire_rings_AABB_6")
                );

                Player ownerPlayer = level.getPlayerByUUID(ring.owner);
                DamageSource ds = ownerPlayer != null
                        ? level.damageSources().playerAttack(ownerPlayer)
                        : level.damageSources().inFire();

                for (LivingEntity target : PowerSettings.entities("frostfire", ring.owner, level, LivingEntity.class, area,
                        e -> !e.getUUID().equals(ring.owner) && e.isAlive())) {
                    // Only entities inside that horizontal radius are burned, damaged and marked;
                    // others in the box are left alone.
                    if (target.position().distanceToSqr(c.x, target.getY(), c.z) <= PowerSettings.d("frostfire.domain.tick_fire_rings_getY")) {
                        target.setRemainingFireTicks(PowerSettings.i("frostfire.domain.tick_fire_rings_burn_duration"));
                        hurtWithAbility(target, ds, PowerSettings.f("frostfire.domain.tick_fire_rings_damage"));
                        if (target instanceof ServerPlayer sp) sp.syncVelocity = true;
                        FX.particles(level, ParticleTypes.FLAME, target.getX(), target.getY() + 0.5, target.getZ(), 10, 0.3, 0.6, 0.3, 0.1);
                    }
                }
            }

            // Removal comes after the final tick's pulse, so the last damage on tick 0 still
            // happens.
            if (ring.ticksLeft <= 0) {
                it.remove();
            }
        }
    }

    /**
     * True only while the owner's Cataclysm is in its charge phase; it turns false as soon as the
     * dash begins.
     */
    public static boolean isChargingCataclysm(UUID owner) {
        ActiveFrostfireUltimate ultimate = ACTIVE_ULTIMATES.get(owner);
        return ultimate != null && !ultimate.dashing;
    }
    /**
     * Maps a short ability name to whether the player has a live cast of it. Unknown names return
     * false.
     */
    static boolean activity(ServerPlayer p, String ability) { // whether the named ability is currently active for the player
        UUID id = p.getUUID();
        return switch (ability) {
            case "jet" -> FIRE_BREATHS.stream().anyMatch(z -> z.owner.equals(id));
            case "flight" -> FLYING_PLAYERS.contains(id);
            case "cataclysm" -> ACTIVE_ULTIMATES.containsKey(id);
            case "glacier" -> ACTIVE_GLACIERS.stream().anyMatch(z -> z.owner.equals(id));
            case "domain" -> FIRE_RINGS.stream().anyMatch(z -> z.owner.equals(id));
            case "ice_comet" -> PROJECTILES.stream().anyMatch(z -> z.owner.equals(id) && !z.isFire);
            case "fireball" -> PROJECTILES.stream().anyMatch(z -> z.owner.equals(id) && z.isFire);
            default -> false;
        };
    }

    /**
     * Stops the player's casts of the named ability. Stopping "jet" also locks out restarts until
     * a release report, even if no jet was running. Comets are removed without detonating or
     * sending an end visual. Domains send their phase-2 visual before removal.
     */
    static void stopActivity(ServerPlayer p, String ability) { // stops the named ability for the player
        UUID id = p.getUUID();
        switch (ability) {
            case "jet" -> {
                ActiveFireBreath breath = FIRE_BREATHS.stream().filter(b -> b.owner.equals(id)).findFirst().orElse(null);
                if (breath != null) { FIRE_BREATHS.remove(breath); syncFireJet(p, breath, false); }
                EXHAUSTED_JETS.add(id); // blocks restarting until the key is released
            }
            // After ending flight, velocity is zeroed and synced, so the player does not keep
            // gliding.
            case "flight" -> { setFlying(p, false); p.setDeltaMovement(Vec3.ZERO); p.syncVelocity = true; }
            case "cataclysm" -> {
                ActiveFrostfireUltimate visual = ACTIVE_ULTIMATES.remove(id);
                // A Cataclysm ended here sends its phase-3 visual; the pose is reset even if none
                // was active.
                if (visual != null) cataclysmVisual(p, visual, 3);
                p.setPose(Pose.STANDING);
            }
            case "glacier" -> ACTIVE_GLACIERS.removeIf(z -> z.owner.equals(id));
            case "domain" -> {
                for (FireRing z : FIRE_RINGS) if (z.owner.equals(id)) sendEmberDomainVisual(z, 2);
                FIRE_RINGS.removeIf(z -> z.owner.equals(id));
            }
            case "ice_comet" -> PROJECTILES.removeIf(z -> z.owner.equals(id) && !z.isFire);
            case "fireball" -> PROJECTILES.removeIf(z -> z.owner.equals(id) && z.isFire);
            default -> {}
        }
    }

    /**
     * Uses the player's current level as reported by TheftPlatform.
     */
    static Vec3 audioOrigin(ServerPlayer p, String ability) { return audioOrigin(p, ability, TheftPlatform.level(p)); }

    /**
     * A domain sounds from the first matching ring's centre in that world, and a glacier from its
     * current wave front. Either returns null when the player has no such cast there. Every other
     * ability sounds one block above the player's feet. Math.max(1, totalTicks) keeps the glacier
     * division away from zero.
     */
    static Vec3 audioOrigin(ServerPlayer p, String ability, ServerLevel world) {
        if (ability.equals("frostfire.domain")) {
            return FIRE_RINGS.stream().filter(z -> z.owner.equals(p.getUUID()) && z.level == world)
                    .map(z -> z.center).findFirst().orElse(null);
        }
        if (ability.equals("frostfire.glacier")) {
            return ACTIVE_GLACIERS.stream().filter(z -> z.owner.equals(p.getUUID()) && z.level == world)
                    .map(z -> z.footPos.add(z.flatLook.scale(
                            (double) z.currentTick / Math.max(1, z.totalTicks) * z.maxRange)))
                    .findFirst().orElse(null);
        }
        return p.position().add(0, 1.0, 0);
    }

    /**
     * With no Cataclysm, the pitch is 1; while dashing it is 1.1. While charging it climbs from
     * 0.75 to 1.2 as the charge counts down: a full count gives 0.75, half gives 0.975, and zero
     * gives 1.2.
     */
    static float audioChargePitch(UUID owner) {
        ActiveFrostfireUltimate u = ACTIVE_ULTIMATES.get(owner);
        return u == null ? 1f : u.dashing ? 1.1f
                : 0.75f + 0.45f * (1f - (float) u.chargeTicks / Math.max(1, u.visualChargeTotal));
    }

    /**
     * Adds the visual id of each live comet, fire and ice alike, into the caller's set.
     */
    static void collectCometIds(java.util.Set<UUID> live) {
        for (ActiveProjectile projectile : PROJECTILES) live.add(projectile.visualId);
    }
}
