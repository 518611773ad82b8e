/*
 * Runs the server side of four time powers, each reached from an ability packet through
 * handlePacket: speed tiers, freeze zones, fast-forward or decay, and a timeline anchor with
 * rewind. All state sits in static collections shared by the key handlers, the event listeners and
 * onServerTick, and clearServer empties them when the server stops. A freeze zone added by
 * handleXKey is checked by isEntityTimeFrozen. The entity tick listeners use that check to pin
 * frozen entities in place, and onLivingIncomingDamage cancels their damage and stores it in
 * ACCUMULATED_DAMAGE. releaseAccumulatedDamage applies the stored damage once a victim is no
 * longer frozen, on a zone's expiry or removal and every 5 server ticks. onServerTick also spreads
 * decay zones, counts freeze zones down and drives fast-forward time and spawning.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;
import com.selvonex.selvonex.fabric.FabricSerialization;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.EntityJoinLevelEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.AttackEntityEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerInteractEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.level.BlockEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.EntityTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex")
public class TimeAbilityHandler {
    /**
     * A spherical freeze zone owned by one player in one dimension. ticksRemaining is decremented
     * once per server tick in onServerTick, and the zone is dropped when it reaches 0. duration
     * keeps the starting value so clients can show progress. born stays -1 until handleXKey stamps
     * it with the game time after construction.
     */
    public static class FrozenArea {
        /**
         * A random id per zone lets clients tell zones apart across repeated
         * TimeFreezeVisualPacket updates.
         */
        final UUID visualId = UUID.randomUUID();
        final UUID owner;
        final ResourceKey<Level> dimension;
        final BlockPos center;
        int ticksRemaining;
        final int duration;
        final double radius;
        long born = -1L;

        FrozenArea(UUID owner, ResourceKey<Level> dimension, BlockPos center, int ticksRemaining) {
            this.owner = owner;
            this.dimension = dimension;
            this.center = center;
            this.ticksRemaining = ticksRemaining;
            this.duration = ticksRemaining;
            // The radius is read from settings once, when the zone is built, so a settings change
            // only affects zones created afterwards.
            radius = PowerSettings.d("time.freeze.zone_radius_zone_radius");
        }
    }

    /**
     * All live freeze zones in every dimension. isEntityTimeFrozen streams this list for each
     * entity on every tick, so the per-entity cost grows with its size.
     */
    private static final List<FrozenArea> FROZEN_ZONES = new ArrayList<>();
    /**
     * Dimensions where fast-forward runs. The effect is per dimension, not per caster: anyone
     * pressing C there toggles it off again.
     */
    private static final Set<ResourceKey<Level>> FAST_FORWARD_DIMENSIONS = new HashSet<>();
    /**
     * Only mobs whose AI this class switched off are listed. Mobs that already had no AI are never
     * added, so unfreezing does not turn their AI on.
     */
    private static final Set<UUID> FROZEN_MOBS = new HashSet<>();
    /**
     * Filled in onEntityTickPre and drained in onEntityTickPost, so the post-tick position reset
     * only touches entities found frozen before the same tick.
     */
    private static final Set<UUID> FROZEN_THIS_TICK = new HashSet<>();
    /**
     * Players who are currently frozen. This lets their slowness and jump effects and the client
     * freeze state be undone once they leave every zone.
     */
    private static final Set<UUID> FROZEN_PLAYERS = new HashSet<>();
    /**
     * Speed tier per player. A missing entry means tier 0, meaning off.
     */
    private static final Map<UUID, Integer> TIME_SPEED_TIERS = new HashMap<>();

    /**
     * A ground-spreading decay that starts under the caster. Each tick the blocks in
     * currentFrontier try their four horizontal neighbours. visited keeps any ground block from
     * being examined twice, and infectedBlocks holds the blocks turned to mud, which the damage
     * step checks. The zone keeps a direct ServerLevel reference rather than a dimension key.
     */
    private static class ActiveDecayZone {
        final UUID visualId = UUID.randomUUID();
        final long visualBorn;
        final UUID caster;
        final ServerLevel level;
        final BlockPos center;
        final Set<BlockPos> infectedBlocks = new HashSet<>();
        final Set<BlockPos> visited = new HashSet<>();
        List<BlockPos> currentFrontier = new ArrayList<>();
        int ticksActive = 0;

        /**
         * If the block under the caster is air, as when the caster is airborne, the spread starts
         * from the caster's own block instead. The start block is marked visited but is never put
         * in infectedBlocks, so it is not converted.
         */
        ActiveDecayZone(UUID caster, ServerLevel level, BlockPos center) {
            visualBorn = level.getGameTime();
            this.caster = caster;
            this.level = level;
            this.center = center;
            BlockPos start = center.below();
            if (level.getBlockState(start).isAir()) start = center;
            currentFrontier.add(start);
            visited.add(start);
        }
    }

    private static final List<ActiveDecayZone> ACTIVE_DECAY_ZONES = new ArrayList<>();

    /**
     * Damage that a frozen entity absorbed, held until release. totalDamage is applied in one hit
     * using the most recent source. The summed knockback is scaled by hitCount when released.
     */
    public static class DeferredDamageRecord {
        public float totalDamage;
        public DamageSource lastSource;
        public Vec3 accumulatedKnockback;
        public int hitCount;

        public DeferredDamageRecord(float damage, DamageSource source, Vec3 knockback) {
            this.totalDamage = damage;
            this.lastSource = source;
            this.accumulatedKnockback = knockback;
            this.hitCount = 1;
        }

        /**
         * The latest source replaces the earlier one. A knockback vector whose squared length does
         * not exceed the setting is left out of the sum, so hits with no attacking entity, which
         * record Vec3.ZERO, still count toward totalDamage and hitCount without changing the
         * direction.
         */
        public void add(float damage, DamageSource source, Vec3 knockback) {
            this.totalDamage += damage;
            this.lastSource = source;
            if (knockback.lengthSqr() > PowerSettings.d("time.general.add_lengthSqr")) {
                this.accumulatedKnockback = this.accumulatedKnockback.add(knockback);
            }
            this.hitCount++;
        }
    }

    /**
     * Keyed by the victim's UUID, so records survive the entity moving between levels. The release
     * pass looks the id up again in every level.
     */
    private static final Map<UUID, DeferredDamageRecord> ACCUMULATED_DAMAGE = new HashMap<>();
    /**
     * Set only while releaseAccumulatedDamage runs. It makes onLivingIncomingDamage ignore the
     * hurt() calls made during release, so released damage is not captured again as a new deferred
     * hit.
     */
    private static boolean isReleasingDamage = false;

    // Captured entity state used by the timeline rewind
    private static class EntitySnapshot {
        final UUID uuid;
        final ResourceKey<Level> dimension;
        final Vec3 pos;
        final float yRot;
        final float xRot;
        final Vec3 motion;
        final float health;
        final int fireTicks;
        final int airSupply;
        final List<MobEffectInstance> effects = new ArrayList<>();
        boolean isPlayer = false;
        /**
         * For players, a copy of every inventory slot in order. It stays null for all other
         * entities.
         */
        List<ItemStack> inventoryTag = null;
        /**
         * Defaults come from settings and are only overwritten when the snapshot is taken of a
         * ServerPlayer.
         */
        int foodLevel = PowerSettings.i("time.general.food_level_foodlevel");
        float saturationLevel = PowerSettings.f("time.general.saturation_level_saturationlevel");
        float exhaustionLevel = 0.0f;
        int selectedSlot = 0;
        final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        ItemStack itemStack = ItemStack.EMPTY; // Only set for an ItemEntity

        /**
         * Captures a value copy of the entity's state. Effects owned by the power system, per
         * PowerEffects.owned, are excluded, so a rewind neither duplicates nor strips
         * ability-granted effects. Entities that are not living get a placeholder health of 1.0.
         */
        EntitySnapshot(Entity entity) {
            this.uuid = entity.getUUID();
            this.dimension = entity.level().dimension();
            this.pos = entity.position();
            this.yRot = entity.getYRot();
            this.xRot = entity.getXRot();
            this.motion = entity.getDeltaMovement();
            this.fireTicks = entity.getRemainingFireTicks();
            this.airSupply = entity.getAirSupply();

            if (entity instanceof LivingEntity living) {
                this.health = living.getHealth();
                for (MobEffectInstance effect : living.getActiveEffects()) {
                    // The effect instance is copied, so later ticking of the live effect cannot
                    // change the stored duration.
                    if (!PowerEffects.owned(living, effect.getEffect())) this.effects.add(new MobEffectInstance(effect));
                }

                if (entity instanceof ServerPlayer player) {
                    this.isPlayer = true;
                    this.inventoryTag = new ArrayList<>();
                    // Each stack is copied, so changes made to the live stacks after the anchor do
                    // not leak into the snapshot.
                    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                        this.inventoryTag.add(player.getInventory().getItem(i).copy());
                    }
                    this.foodLevel = player.getFoodData().getFoodLevel();
                    this.saturationLevel = player.getFoodData().getSaturationLevel();
                    this.exhaustionLevel = FabricSerialization.foodExhaustion(player.getFoodData());
                    this.selectedSlot = player.getInventory().getSelectedSlot();
                } else {
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        this.equipment.put(slot, living.getItemBySlot(slot).copy());
                    }
                }
            } else {
                this.health = 1.0f;
                if (entity instanceof ItemEntity itemEntity) {
                    this.itemStack = itemEntity.getItem().copy();
                }
            }
        }

        /**
         * Does nothing if the recorded dimension is not loaded. Health is capped at the entity's
         * current maximum, so a snapshot with 20 health restored onto an entity whose max is now
         * 16 gives 16.
         */
        void restore(Entity entity, MinecraftServer server) {
            ServerLevel targetLevel = server.getLevel(this.dimension);
            if (targetLevel == null) return;

            if (entity instanceof ServerPlayer player) {
                player.teleportTo(targetLevel, this.pos.x, this.pos.y, this.pos.z, Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z), this.yRot, this.xRot, true);
                player.setDeltaMovement(this.motion);
                player.setHealth(Math.min(this.health, player.getMaxHealth()));
                player.getFoodData().setFoodLevel(this.foodLevel);
                player.getFoodData().setSaturation(this.saturationLevel);
                FabricSerialization.foodExhaustion(player.getFoodData(), this.exhaustionLevel);
                // The loop walks a copy because removeEffect changes the live effect collection.
                // Only effects not owned by the power system are cleared and then replaced from
                // the snapshot.
                for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
                    if (!PowerEffects.owned(player, effect.getEffect())) player.removeEffect(effect.getEffect());
                }
                for (MobEffectInstance effect : this.effects) {
                    if (!PowerEffects.owned(player, effect.getEffect())) player.addEffect(new MobEffectInstance(effect));
                }
                player.setRemainingFireTicks(this.fireTicks);
                player.setAirSupply(this.airSupply);
            } else if (entity instanceof LivingEntity living) {
                // Non-player living entities use the teleport overload without a level, which
                // moves them within the level they are in. DimensionTimelineSnapshot.restore only
                // looks entities up in the snapshot's own level.
                living.teleportTo(this.pos.x, this.pos.y, this.pos.z);
                living.setYRot(this.yRot);
                living.setXRot(this.xRot);
                living.setDeltaMovement(this.motion);
                living.setHealth(Math.min(this.health, living.getMaxHealth()));
                for (MobEffectInstance effect : new ArrayList<>(living.getActiveEffects())) {
                    if (!PowerEffects.owned(living, effect.getEffect())) living.removeEffect(effect.getEffect());
                }
                for (MobEffectInstance effect : this.effects) {
                    if (!PowerEffects.owned(living, effect.getEffect())) living.addEffect(new MobEffectInstance(effect));
                }
                living.setRemainingFireTicks(this.fireTicks);
                living.setAirSupply(this.airSupply);
            } else if (entity != null) {
                entity.teleportTo(this.pos.x, this.pos.y, this.pos.z);
                entity.setYRot(this.yRot);
                entity.setXRot(this.xRot);
                entity.setDeltaMovement(this.motion);
                entity.setRemainingFireTicks(this.fireTicks);
            }
        }
    }

    /**
     * A world-wide anchor for one dimension: time of day, weather and a per-entity snapshot map.
     * Recording a new anchor in the same dimension replaces the old one.
     */
    private static class DimensionTimelineSnapshot {
        final long dayTime;
        final boolean isRaining;
        final int rainTime;
        final boolean isThundering;
        final int thunderTime;
        final int clearWeatherTime;
        final Map<UUID, EntitySnapshot> entitySnapshots;

        DimensionTimelineSnapshot(ServerLevel level, Map<UUID, EntitySnapshot> entitySnapshots) {
            this.dayTime = level.getOverworldClockTime();
            this.isRaining = level.isRaining();
            this.isThundering = level.isThundering();
            this.entitySnapshots = entitySnapshots;

            // Without weather data, timers are derived from the current flags. For example,
            // raining but not thundering gives rainTime 6000, thunderTime 0 and clearWeatherTime
            // 0.
            if (level.getWeatherData() != null) {
                WeatherData weatherData = level.getWeatherData();
                this.rainTime = weatherData.getRainTime();
                this.thunderTime = weatherData.getThunderTime();
                this.clearWeatherTime = weatherData.getClearWeatherTime();
            } else {
                this.rainTime = level.isRaining() ? 6000 : 0;
                this.thunderTime = level.isThundering() ? 6000 : 0;
                this.clearWeatherTime = level.isRaining() ? 0 : 6000;
            }
        }

        /**
         * Time, weather and entities are each gated by their own setting, so any of them can be
         * left out of a rewind.
         */
        void restore(ServerLevel level, MinecraftServer server) {
            if (PowerSettings.b("time.rewind.restore_time")) FabricSerialization.setDayTime(level, this.dayTime);
            if (PowerSettings.b("time.rewind.restore_weather") && level.getWeatherData() != null) {
                WeatherData weather = level.getWeatherData();
                weather.setClearWeatherTime(this.clearWeatherTime);
                weather.setRainTime(this.rainTime);
                weather.setRaining(this.isRaining);
                weather.setThundering(this.isThundering);
            }
            // Thunder time is written only in this block, which also writes the rain and clear
            // timers again.
            if (PowerSettings.b("time.rewind.restore_weather") && level.getWeatherData() != null) {
                WeatherData weatherData = level.getWeatherData();
                weatherData.setRainTime(this.rainTime);
                weatherData.setThunderTime(this.thunderTime);
                weatherData.setClearWeatherTime(this.clearWeatherTime);
            }
            if (PowerSettings.b("time.rewind.restore_entities")) {
                // Entities are matched by UUID in this level only. Ones that died or unloaded
                // since the anchor are skipped, and entities that appeared after it are left
                // untouched.
                for (EntitySnapshot snap : this.entitySnapshots.values()) {
                    Entity entity = level.getEntity(snap.uuid);
                    if (entity != null) {
                        snap.restore(entity, server);
                        FX.burst(level, FX.TIME_GOLD, entity.getX(), entity.getY() + entity.getBbHeight() / 2.0, entity.getZ(), 20, 0.4);
                    }
                }
            }
        }
    }

    /**
     * At most one anchor per dimension key.
     */
    private static final Map<ResourceKey<Level>, DimensionTimelineSnapshot> TIMELINE_SNAPSHOTS = new HashMap<>();

    /**
     * A frozen player cannot trigger any time ability. Ability types 1 to 4 go to the Z, X, C and
     * V handlers, other values are ignored, and the sneaking flag picks each key's second action.
     */
    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        if (isPlayerFrozen(player)) return;

        switch (payload.abilityType()) {
            case 1 -> handleZKey(player, payload.sneaking());
            case 2 -> handleXKey(player, payload.sneaking());
            case 3 -> handleCKey(player, payload.sneaking());
            case 4 -> handleVKey(player, payload.sneaking());
        }
    }

    /**
     * Adds an infinite (-1 duration) resistance effect under the "time" owner, without particles
     * but with its icon shown. It is reapplied on login and respawn.
     */
    public static void applyPermanentTimeBuffs(ServerPlayer player) {
        if (!PowerSettings.b("time.general.passives_enabled")) return;
        if (PowerSettings.b("time.general.damage_resistance_enabled")) {
            // Permanent resistance aura
            PowerEffects.add(player, "time",
                new MobEffectInstance(MobEffects.RESISTANCE, -1, PowerSettings.i("time.general.apply_permanent_time_buffs_damage_resistance_amplifier"), false, false, true)
            );
        }
    }

    /**
     * Clears the speed tier and removes the three effects this class adds under the "time" owner.
     * It does not touch zones or snapshots the player started.
     */
    public static void revokeTimePower(ServerPlayer player) {
        TIME_SPEED_TIERS.remove(player.getUUID());
        PowerEffects.remove(player, "time", MobEffects.SPEED);
        PowerEffects.remove(player, "time", MobEffects.HASTE);
        PowerEffects.remove(player, "time", MobEffects.RESISTANCE);
    }

    /**
     * While the victim is inside a freeze zone, the hit is cancelled and stored instead. Knockback
     * points from the attacker to the victim, normalized and scaled by a setting. For example, an
     * attacker at (0,64,0) and a victim at (3,64,4) give the direction (0.6,0,0.8). Without a
     * source entity the knockback is zero.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (isReleasingDamage) return;
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        if (isEntityTimeFrozen(victim)) {
            event.setCanceled(true); // Completely nullify damage on impact moment

            DamageSource source = event.getSource();
            float amount = event.getAmount();
            Vec3 kb = source.getEntity() != null
                    ? victim.position().subtract(source.getEntity().position()).normalize().scale(PowerSettings.d("time.general.on_living_incoming_damage_movement_force"))
                    : Vec3.ZERO;

            // The first hit creates the record and later hits add to it, so N hits give hitCount
            // N.
            ACCUMULATED_DAMAGE.compute(victim.getUUID(), (k, v) -> {
                if (v == null) return new DeferredDamageRecord(amount, source, kb);
                v.add(amount, source, kb);
                return v;
            });

            // Both timers are zeroed so the cancelled hit leaves no hit cooldown or hurt state on
            // the frozen victim.
            victim.damageCooldownTime = 0;
            victim.hurtTime = 0;

            if (victim.level() instanceof ServerLevel sl) {
                FX.particles(sl, ParticleTypes.CRIT, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(), 10, 0.25, 0.25, 0.25, 0.1);
                FX.particles(sl, FX.TIME_BLUE, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(), 8, 0.25, 0.25, 0.25, 0.05);
                PowerAudio.sound("time.freeze", 2, sl, victim.getX(), victim.getY(), victim.getZ(), 1.8F, 1.8F);
            }

            DeferredDamageRecord rec = ACCUMULATED_DAMAGE.get(victim.getUUID());
            // An attacking player gets an action-bar line with the running count and total to one
            // decimal. Hits of 4.0 and 3.5 show "#2" and "7.5".
            if (source.getEntity() instanceof ServerPlayer sp && rec != null) {
                sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§b§l❄ FROZEN STRIKE #" + rec.hitCount + " §e[Accumulated: " + String.format("%.1f", rec.totalDamage) + " Damage]"), true);
            }
        }
    }

    /**
     * For each record, searches all levels for the entity. If it is still frozen, the record is
     * kept. If it is found alive and no longer frozen, the whole total lands in one hurt() call
     * with the last source, or a generic source if none was stored. The try/finally makes sure the
     * re-entry guard is cleared even if a hurt() call throws.
     */
    public static void releaseAccumulatedDamage(MinecraftServer server) {
        if (ACCUMULATED_DAMAGE.isEmpty()) return;
        isReleasingDamage = true;
        try {
            Iterator<Map.Entry<UUID, DeferredDamageRecord>> it = ACCUMULATED_DAMAGE.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, DeferredDamageRecord> entry = it.next();
                UUID id = entry.getKey();
                DeferredDamageRecord record = entry.getValue();

                boolean found = false;
                boolean retained = false;
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(id);
                    if (entity != null) {
                        found = true;
                        if (isEntityTimeFrozen(entity)) {
                            retained = true;
                            break;
                        }
                    }

                    // A null entity, or one that is not living or not alive, falls through to the
                    // next level. An entity that was found but is dead still has its record
                    // dropped below.
                    if (entity instanceof LivingEntity living && living.isAlive()) {
                        living.damageCooldownTime = 0;
                        living.hurtTime = 0;
                        DamageSource ds = record.lastSource != null ? record.lastSource : level.damageSources().generic();

                        living.hurt(ds, record.totalDamage);
                        if (living instanceof ServerPlayer sp) sp.syncVelocity = true;

                        if (record.accumulatedKnockback.lengthSqr() > PowerSettings.d("time.general.release_accumulated_damage_lengthSqr")) {
                            // The knockback multiplier is min(cap, perHit × hitCount). With a
                            // per-hit value of 0.5 and a cap of 2.0, three hits would scale the
                            // sum by 1.5 and five or more by 2.0.
                            living.setDeltaMovement(living.getDeltaMovement().add(record.accumulatedKnockback.scale(Math.min(PowerSettings.d("time.general.release_accumulated_damage_movement_force"), PowerSettings.d("time.general.release_accumulated_damage_movement_force_2") * record.hitCount))));
                            living.needsSync = true;
                        }

                        // Six indicator particles per absorbed hit, capped at 50, so 9 or more
                        // hits show 50.
                        FX.burst(level, ParticleTypes.DAMAGE_INDICATOR, living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ(), Math.min(50, record.hitCount * 6), 0.6);
                        FX.burst(level, ParticleTypes.EXPLOSION, living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ(), 4, 0.4);
                        PowerAudio.sound("time.freeze", 2, level, living.getX(), living.getY(), living.getZ(), 2.0F, 0.7F);
                        // An entity exists in only one level, so the search stops once damage has
                        // been applied.
                        break;
                    }
                }
                // A record whose entity is not loaded in any level is kept and tried again on a
                // later call.
                if (found && !retained) it.remove();
            }
        } finally {
            isReleasingDamage = false;
        }
    }

    /**
     * Without sneaking, the tier rises by one up to the configured maximum, and each rise costs an
     * Exhaustion start. With sneaking, the tier drops by one for free, and at tier 1 or below the
     * effects are turned off.
     */
    private static void handleZKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        UUID id = player.getUUID();
        int current = TIME_SPEED_TIERS.getOrDefault(id, 0);

        if (sneaking) {
            // This also covers tier 0, so sneaking with no speed active still shows the "Off"
            // message.
            if (current <= 1) {
                TIME_SPEED_TIERS.remove(id);
                PowerEffects.remove(player, "time", MobEffects.SPEED);
                PowerEffects.remove(player, "time", MobEffects.HASTE);
                FX.burst(level, ParticleTypes.POOF, player.getX(), player.getY() + 1, player.getZ(), 20, 0.15);
                PowerAudio.sound("time.speed", 3, level, player.getX(), player.getY(), player.getZ(), 0.8F, 1.6F);
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§bTime Speed & Haste: Off"));
            } else {
                int next = current - 1;
                TIME_SPEED_TIERS.put(id, next);
                applyTimeSpeedEffects(player, next);
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§bTime Speed: Level " + next + " | Haste: Level " + (next * 2)));
                PowerAudio.sound("time.speed", 0, level, player.getX(), player.getY(), player.getZ(), 0.8F, 1.2F);
            }
            return;
        }

        // If Exhaustion.start refuses, nothing changes, not even the tier.
        if (!Exhaustion.start(player, "time.speed")) return;
        int next = Math.min(PowerSettings.i("time.speed.maximum_tier"), current + 1);
        TIME_SPEED_TIERS.put(id, next);
        applyTimeSpeedEffects(player, next);

        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new TimeSpeedVisualPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime(), next));

        // Pitch rises 0.1 per tier from 0.8 and is capped at 2.0. Tier 3 plays at 1.1, and tier 12
        // or higher at 2.0.
        PowerAudio.sound("time.speed", 0, level, x, y, z, 1.0f, Math.min(2.0f, 0.8f + 0.1f * next));
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§bTime Speed: Level " + next + " (+1) | Haste: Level " + (next * 2) + " (+2) [Maximum " + PowerSettings.i("time.speed.maximum_tier") + "]"));
    }

    /**
     * The old effects are removed before new ones are added, so the amplifiers track the tier
     * downward as well as upward. With the multiplier at 2 and both offsets at 1, the amplifiers
     * are tier−1 and 2·tier−1, giving Speed at level tier and Haste at level 2·tier, as the chat
     * messages report.
     */
    private static void applyTimeSpeedEffects(ServerPlayer player, int tier) {
        PowerEffects.remove(player, "time", MobEffects.SPEED);
        PowerEffects.remove(player, "time", MobEffects.HASTE);
        PowerEffects.add(player, "time",
            new MobEffectInstance(MobEffects.SPEED, -1, tier - PowerSettings.i("time.speed.apply_time_speed_effects_movement_speed_amplifier"), false, false, true)
        );
        PowerEffects.add(player, "time",
            new MobEffectInstance(MobEffects.HASTE, -1, tier * PowerSettings.i("time.speed.apply_time_speed_effects_dig_speed_duration") - PowerSettings.i("time.speed.apply_time_speed_effects_dig_speed_amplifier"), false, false, true)
        );
    }

    /**
     * Sneaking removes every zone this player owns in any dimension and releases the stored
     * damage. Otherwise a new zone is placed at the player's block, and players can stack several
     * zones.
     */
    private static void handleXKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        UUID id = player.getUUID();

        if (sneaking) {
            int stoppedCount = removeFreezeZones(player);
            if (stoppedCount > 0) {
                double x = player.getX();
                double y = player.getY() + 1;
                double z = player.getZ();
                PowerAudio.sound("time.freeze", 3, level, x, y, z, 3.0F, 0.6F);
                PowerAudio.sound("time.freeze", 2, level, x, y, z, 2.5F, 1.2F);
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§bAll Time Freezes disabled (" + stoppedCount + " zones removed)! Accumulated damage released."));
            } else {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cNo active Time Freeze to disable!"));
            }
            return;
        }

        if (!Exhaustion.start(player, "time.freeze")) return;
        FrozenArea frozenArea = new FrozenArea(id, level.dimension(), player.blockPosition(), PowerSettings.i("time.freeze.freeze_ticks_freeze_ticks"));
        // born is the game time at creation, sent to clients in the visual packet.
        frozenArea.born = level.getGameTime();
        FROZEN_ZONES.add(frozenArea);
        syncZonesToDimension(level);

        // This counts the owner's zones in all dimensions, not only the current one.
        long activeCount = FROZEN_ZONES.stream().filter(zone -> zone.owner.equals(id)).count();
        double x = player.getX();
        double y = player.getY() + PowerSettings.d("time.freeze.handle_xkey_x");
        double z = player.getZ();
        PowerAudio.sound("time.freeze", 0, level, x, y, z, 3.0F, 0.5F);
        player.sendSystemMessage(ControlHints.component("§9Time frozen across 50 blocks! (Active Zones: " + activeCount + ") - Press §fShift + X §eto disable all."));
    }

    /**
     * Uses the same strict radius test as isEntityTimeFrozen, but with no ownership, immunity or
     * target rules, because it judges block positions.
     */
    private static boolean isInFrozenZone(ResourceKey<Level> dimension, BlockPos pos) {
        for (FrozenArea zone : FROZEN_ZONES) {
            if (zone.dimension.equals(dimension)) {
                if (pos.closerThan(zone.center, zone.radius)) return true;
            }
        }
        return false;
    }

    /**
     * The touched dimensions are collected so only those levels are resynced. The zones are
     * removed before releaseAccumulatedDamage runs, so victims that were only in these zones no
     * longer count as frozen and take their damage now.
     */
    private static int removeFreezeZones(ServerPlayer player) {
        HashSet<ResourceKey<Level>> dimensions = new HashSet<>();
        int count = 0;
        Iterator<FrozenArea> it = FROZEN_ZONES.iterator();
        while (it.hasNext()) {
            FrozenArea zone = it.next();
            if (zone.owner.equals(player.getUUID())) {
                dimensions.add(zone.dimension);
                it.remove();
                count++;
            }
        }

        MinecraftServer server = player.level().getServer();
        for (ResourceKey<Level> dimension : dimensions) {
            ServerLevel world = server.getLevel(dimension);
            if (world != null) syncZonesToDimension(world);
        }
        if (count > 0) {
            releaseAccumulatedDamage(server);
            cleanUpFrozenEntities(server);
        }
        return count;
    }

    /**
     * Sends each player in the level the centers of that level's zones, an empty list once none
     * remain, and then the nearest-zone visual packet.
     */
    public static void syncZonesToDimension(ServerLevel level) {
        List<BlockPos> zones = new ArrayList<>();
        for (FrozenArea z : FROZEN_ZONES) {
            if (z.dimension.equals(level.dimension())) zones.add(z.center);
        }
        for (ServerPlayer p : level.players()) {
            PacketDistributor.sendToPlayer(p, new FreezeZonesSyncPacket(zones));
            syncVisualZones(p);
        }
    }

    /**
     * Both loops iterate copies because they remove from the sets. Players not online are kept for
     * a later pass. Each mob id is looked up in every level, and a mob still inside some other
     * zone keeps its AI off.
     */
    private static void cleanUpFrozenEntities(MinecraftServer server) {
        for (UUID pid : new HashSet<>(FROZEN_PLAYERS)) {
            ServerPlayer p = server.getPlayerList().getPlayer(pid);
            if (p != null && !isEntityTimeFrozen(p)) {
                FROZEN_PLAYERS.remove(pid);
                PowerEffects.remove(p, "time", MobEffects.SLOWNESS);
                PowerEffects.remove(p, "time", MobEffects.JUMP_BOOST);
                PacketDistributor.sendToPlayer(p, new TimeFreezePacket(false));
            }
        }
        for (ServerLevel level : server.getAllLevels()) {

            for (UUID mid : new HashSet<>(FROZEN_MOBS)) {
                Entity e = level.getEntity(mid);
                if (e instanceof Mob mob && !isEntityTimeFrozen(mob)) {
                    FROZEN_MOBS.remove(mid);
                    mob.setNoAi(false);
                    FabricEntityData.get(mob).remove("selvonex:frozen_ai");
                }
            }
        }
    }

    public static boolean isPlayerFrozen(Player player) {
        return isEntityTimeFrozen(player);
    }

    /**
     * Players with the time power are immune while passives are enabled. Anyone else is frozen if
     * any zone in their dimension holds their block, using squared distance strictly below radius
     * squared, and PowerSettings.target allows the zone owner to affect them. With radius 5, a
     * block offset of (3,0,3), distance squared 18, is frozen and (3,0,4), distance squared 25, is
     * not. The owner of a zone escapes it only while PropertyTheft reports "time.freeze" borrowed
     * and active for them.
     */
    public static boolean isEntityTimeFrozen(Entity entity) {
        if (entity instanceof Player p && ModAttachments.get(p, ModAttachments.HAS_TIME_POWER.get())
                && PowerSettings.b("time.general.passives_enabled")) return false;
        return FROZEN_ZONES.stream().anyMatch(z -> z.dimension.equals(entity.level().dimension())
                && (!(entity instanceof ServerPlayer borrower) || (!z.owner.equals(entity.getUUID()) || !PropertyTheft.borrowedActive(borrower, "time.freeze")))
                && entity.blockPosition().distSqr(z.center) < z.radius * z.radius && PowerSettings.target("time", entity, z.owner));
    }

    /**
     * Sends at most the 32 zones in the player's dimension nearest to the player, ordered by
     * squared distance from the player to each zone's center block.
     */
    private static void syncVisualZones(ServerPlayer player) {
        List<TimeFreezeVisualPacket.Zone> nearest = FROZEN_ZONES.stream()
            .filter(z -> z.dimension.equals(player.level().dimension()))
            .sorted(Comparator.comparingDouble(z -> z.center.distToCenterSqr(player.position())))
            .limit(32).map(z -> new TimeFreezeVisualPacket.Zone(z.visualId, z.owner, z.center, z.ticksRemaining, z.duration, z.radius, z.born)).toList();
        PacketDistributor.sendToPlayer(player, new TimeFreezeVisualPacket(nearest));
    }

    /**
     * Sneaking starts a new decay zone at the player's block, paid through Exhaustion, and each
     * press adds another zone. Without sneaking, fast-forward is toggled for the whole dimension.
     * Turning it off is free, and turning it on costs an Exhaustion start.
     */
    private static void handleCKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        ResourceKey<Level> dim = level.dimension();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        if (sneaking) {
            if (!Exhaustion.start(player, "time.decay")) return;
            ActiveDecayZone zone = new ActiveDecayZone(player.getUUID(), level, player.blockPosition());
            ACTIVE_DECAY_ZONES.add(zone);
            EntropyPresentation.decay(level, zone.visualId, zone.caster, zone.center, zone.visualBorn, 0, List.of(), List.of(), true, false);
            PowerAudio.sound("time.decay", 0, level, x, y, z, 2.0F, 0.6F);
            PowerAudio.sound("time.decay", 2, level, x, y, z, 3.0F, 0.5F);
            FX.ring(level, ParticleTypes.LARGE_SMOKE, x, y + 0.1, z, 2.0, 32, 0.5, 0.0);
            FX.burst(level, ParticleTypes.ASH, x, y + 0.2, z, 50, 0.6);
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§8§lTime Decay unleashed!"));
            return;
        }

        // Set.remove returns true only if the dimension was already accelerated, which makes the
        // same key act as a toggle.
        if (FAST_FORWARD_DIMENSIONS.remove(dim)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CosmicInvocationPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime(), 0, false));
            PowerAudio.sound("time.fast_forward", 3, level, x, y, z, 1.5F, 1.4F);
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§eTime Fast-Forward deactivated."));
        } else {
            if (!Exhaustion.start(player, "time.fast_forward")) return;
            FAST_FORWARD_DIMENSIONS.add(dim);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CosmicInvocationPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime(), 0, true));

            PowerAudio.sound("time.fast_forward", 0, level, x, y, z, 1.5F, 1.6F);
            player.sendSystemMessage(ControlHints.component("§eTime flow accelerated 150x indefinitely! Entity spawn rate increased 10x. (Press C again to stop)"));
        }
    }

    /**
     * Advances every decay zone by one tick through four steps: spread, damage, visuals and
     * expiry. The iterator is used so expired zones can be removed during the loop.
     */
    private static void tickDecayZones() {
        if (ACTIVE_DECAY_ZONES.isEmpty()) return;
        Iterator<ActiveDecayZone> it = ACTIVE_DECAY_ZONES.iterator();
        while (it.hasNext()) {
            ActiveDecayZone zone = it.next();
            zone.ticksActive++;
            ServerLevel level = zone.level;

            // 1. Spread the decay outward while the spread phase lasts and within the radius
            if (!zone.currentFrontier.isEmpty() && zone.ticksActive <= PowerSettings.i("time.decay.tick_decay_zones_tick_decay_zones_ticks")) {
                List<BlockPos> nextFrontier = new ArrayList<>();
                // The frontier moves one block per tick in each horizontal direction. After n
                // ticks the decay reaches blocks n steps away counted along the grid, such as
                // offset (3,2) after 5 ticks, unless the radius check cuts it off.
                for (BlockPos current : zone.currentFrontier) {
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        BlockPos horizontal = current.relative(dir);

                        BlockPos targetGround = null;
                        // Six heights are scanned from 2 above down to 3 below the neighbour. The
                        // first solid, non-liquid block with air or a non-solid block on top is
                        // taken as ground, so the spread can climb 2 blocks or drop 3. Bedrock,
                        // barriers and the invisible bedrock block are never chosen.
                        for (int dy = 2; dy >= -3; dy--) {
                            BlockPos check = horizontal.above(dy);
                            BlockState st = level.getBlockState(check);
                            BlockState aboveSt = level.getBlockState(check.above());

                            boolean isSolid = !st.isAir() && !st.liquid() && !st.is(Blocks.BEDROCK) && !st.is(Blocks.BARRIER) && !st.is(ExampleMod.INVISIBLE_BEDROCK.get());
                            if (isSolid && (aboveSt.isAir() || !aboveSt.isSolid())) {
                                targetGround = check;
                                break;
                            }
                        }

                        // visited.add returns false for a block already seen, so each ground block
                        // is converted or rejected at most once. Rejected blocks stay visited and
                        // are not tried again.
                        if (targetGround != null && zone.visited.add(targetGround)) {
                            // Measuring against the center's own Y drops the height difference, so
                            // the radius check is horizontal only.
                            double distSq = zone.center.distToLowCornerSqr(targetGround.getX(), zone.center.getY(), targetGround.getZ());
                            if (distSq <= PowerSettings.d("time.decay.tick_decay_zones_if") * PowerSettings.d("time.decay.tick_decay_zones_if_2")) {
                                PowerSettings.setBlock("time.decay.modify_blocks", level, targetGround, Blocks.MUD.defaultBlockState(), Block.UPDATE_CLIENTS);
                                zone.infectedBlocks.add(targetGround);
                                nextFrontier.add(targetGround);

                                if (level.getRandom().nextFloat() < PowerSettings.f("time.decay.tick_decay_zones_nextFloat")) {
                                    FX.particles(level, ParticleTypes.SMOKE, targetGround.getX() + 0.5, targetGround.getY() + 1.05, targetGround.getZ() + 0.5, 1, 0.2, 0.05, 0.2, 0.01);
                                }
                            }
                        }
                    }
                }
                zone.currentFrontier = nextFrontier;

                if (zone.ticksActive % PowerSettings.i("time.decay.tick_decay_zones_tick_decay_zones_ticks_2") == 0) {
                    PowerAudio.sound("time.decay", 0, level, zone.center.getX(), zone.center.getY(), zone.center.getZ(), 1.5F, 0.6F);
                }
            }

            // 2. Damage entities standing inside/on decayed ground every other tick
            if (zone.ticksActive <= PowerSettings.i("time.decay.tick_decay_zones_tick_decay_zones_ticks_3") && zone.ticksActive % 2 == 0) {
                AABB checkArea = new AABB(zone.center).inflate(
                    PowerSettings.d("time.decay.tick_decay_zones_hit_radius"), PowerSettings.d("time.decay.tick_decay_zones_hit_radius_2"), PowerSettings.d("time.decay.tick_decay_zones_hit_radius_3")
                );

                // Finds living entities in the box around the center that are alive, are not the
                // caster and are allowed by PowerSettings.entities. This runs on even ticks only,
                // so damage lands at most every 2 ticks.
                for (LivingEntity entity : PowerSettings.entities("time", zone.caster, level, LivingEntity.class, checkArea, e -> e.isAlive() && !e.getUUID().equals(zone.caster))) {
                    BlockPos feet = entity.blockPosition();
                    BlockPos below = BlockPos.containing(entity.getX(), entity.getY() - PowerSettings.d("time.decay.tick_decay_zones_getY"), entity.getZ());
                    BlockPos onPos = entity.getOnPos();

                    // An entity is hit if its feet, the block a set distance below it or its
                    // on-position is in this zone's infected set. It is also hit if the block
                    // below is mud within a horizontal radius of the center, which counts any mud
                    // there, not only mud this zone made.
                    if (zone.infectedBlocks.contains(feet) || zone.infectedBlocks.contains(below) || zone.infectedBlocks.contains(onPos) ||
                        (level.getBlockState(below).is(Blocks.MUD) && zone.center.distToLowCornerSqr(below.getX(), zone.center.getY(), below.getZ()) <= PowerSettings.d("time.decay.tick_decay_zones_getZ") * PowerSettings.d("time.decay.tick_decay_zones_getZ_2"))) {

                        // The cooldown is reset so the every-other-tick hits are not blocked by
                        // the previous one.
                        entity.damageCooldownTime = 0;
                        entity.hurt(level.damageSources().wither(), PowerSettings.f("time.decay.base_damage_1"));
                        if (entity instanceof ServerPlayer sp) sp.syncVelocity = true;

                        FX.particles(level, ParticleTypes.SMOKE, entity.getX(), entity.getY() + 0.1, entity.getZ(), 3, 0.2, 0.1, 0.2, 0.02);
                    }
                }
            }

            // 3. Update visual presentation every 4 ticks, and every tick after tick 130
            if (zone.ticksActive % 4 == 0 || zone.ticksActive > 130) {
                // This updates every 4 ticks (4, 8 … 128), then on every tick after 130. The last
                // argument turns true once ticksActive passes its own configured threshold.
                EntropyPresentation.decay(level, zone.visualId, zone.caster, zone.center, zone.visualBorn, zone.ticksActive, zone.currentFrontier, zone.infectedBlocks, false, zone.ticksActive > PowerSettings.i("time.decay.tick_decay_zones_tick_decay_zones_ticks_4"));
            }

            // 4. Terminate expiring zones after the fading delay
            if (zone.ticksActive > PowerSettings.i("time.decay.tick_decay_zones_tick_decay_zones_ticks_5")) {
                // Converted mud stays in the world after the zone is removed, because nothing here
                // reverts blocks.
                it.remove();
            }
        }
    }

    /**
     * Sneaking rewinds the current dimension to its anchor. It is charged only when an anchor
     * exists, and the anchor is kept, so the same anchor can be rewound to again. Otherwise it
     * records a new anchor, replacing any earlier one for this dimension.
     */
    private static void handleVKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        ResourceKey<Level> dim = level.dimension();
        MinecraftServer server = level.getServer();

        if (sneaking) {
            DimensionTimelineSnapshot snap = TIMELINE_SNAPSHOTS.get(dim);
            if (snap == null) {
                player.sendSystemMessage(ControlHints.component("§cNo timeline anchor found! Press V to record one first."));
                return;
            }
            if (!Exhaustion.start(player, "time.rewind")) return;

            snap.restore(level, server);
            PhysicalCastPacket.send(player, 4);

            double px = player.getX();
            double py = player.getY() + 1;
            double pz = player.getZ();
            FX.ring(level, FX.TIME_GOLD, px, py, pz, 4.0, 64, -0.6, 0.1);
            FX.burst(level, ParticleTypes.REVERSE_PORTAL, px, py, pz, 80, 0.8);
            PowerAudio.sound("time.rewind", 3, level, px, py, pz, 2.0F, 1.4F);
            PowerAudio.sound("time.rewind", 0, level, px, py, pz, 2.0F, 1.8F);

            // The reported count is the number of entities recorded in the snapshot, not how many
            // were still present and restored.
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§6§lTimeline Rewound! §eRestored states of " + snap.entitySnapshots.size() + " entities, weather, and time of day."));
        } else {
            // Press V: Save timeline snapshot (time state, weather, and entities)
            if (!Exhaustion.start(player, "time.anchor")) return;
            // Every entity loaded in the level that PowerSettings.target allows for this player is
            // recorded, keyed by UUID.
            Map<UUID, EntitySnapshot> newSnapshots = new HashMap<>();
            for (Entity entity : level.getAllEntities()) {
                if (!PowerSettings.target("time", entity, player.getUUID())) continue;
                newSnapshots.put(entity.getUUID(), new EntitySnapshot(entity));
            }
            TIMELINE_SNAPSHOTS.put(dim, new DimensionTimelineSnapshot(level, newSnapshots));
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new TimelineAnchorVisualPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime()));
            double px = player.getX();
            double py = player.getY() + 1;
            double pz = player.getZ();
            PowerAudio.sound("time.anchor", 0, level, px, py, pz, 2.0F, 1.8F);
            player.sendSystemMessage(ControlHints.component("§6§lTimeline Anchor Recorded! §eSaved " + newSnapshots.size() + " entities, weather, and time of day. Press §fSneak + V §eto rewind."));
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------------
    // EVENT LISTENERS
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The four interaction listeners cancel block use, item use, block hitting and attacks
        // outright while the player is frozen, using the same zone test and immunity as for any
        // other entity.
        if (isPlayerFrozen(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isPlayerFrozen(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isPlayerFrozen(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (isPlayerFrozen(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Before each server entity tick, applies the freeze or undoes it. Frozen players are moved
     * back to their previous-tick position and have their motion zeroed. They also get short
     * slowness and jump effects plus a freeze packet on every frozen tick. Players return early,
     * so the post-tick reset below never applies to them.
     */
    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        boolean frozen = isEntityTimeFrozen(entity);

        if (entity instanceof ServerPlayer other) {
            if (frozen) {
                FROZEN_PLAYERS.add(other.getUUID());
                other.setDeltaMovement(Vec3.ZERO);
                other.needsSync = false;
                other.setPos(other.xo, other.yo, other.zo);
                other.resetFallDistance();
                PowerEffects.add(other, "time",
                    new MobEffectInstance(MobEffects.SLOWNESS, PowerSettings.i("time.general.on_entity_tick_pre_movement_slowdown_duration"), PowerSettings.i("time.general.on_entity_tick_pre_movement_slowdown_amplifier"), false, false, false));
                PowerEffects.add(other, "time",
                    new MobEffectInstance(MobEffects.JUMP_BOOST, PowerSettings.i("time.general.on_entity_tick_pre_jump_duration"), PowerSettings.i("time.general.on_entity_tick_pre_jump_amplifier"), false, false, false));
                PacketDistributor.sendToPlayer(other, new TimeFreezePacket(true));
            } else if (FROZEN_PLAYERS.remove(other.getUUID())) {
                PowerEffects.remove(other, "time", MobEffects.SLOWNESS);
                PowerEffects.remove(other, "time", MobEffects.JUMP_BOOST);
                PacketDistributor.sendToPlayer(other, new TimeFreezePacket(false));
            }
            return;
        }

        if (entity instanceof Mob mob) {
            if (frozen) {
                if (!mob.isNoAi()) {
                    // The persisted flag survives a save, so recoverFrozenAI can switch the AI
                    // back on if the mob is unloaded while frozen. Mobs that already had no AI are
                    // skipped.
                    FabricEntityData.get(mob).putBoolean("selvonex:frozen_ai", true);
                    mob.setNoAi(true);
                    FROZEN_MOBS.add(mob.getUUID());
                }
            } else if (FROZEN_MOBS.remove(mob.getUUID())) {
                mob.setNoAi(false);
                FabricEntityData.get(mob).remove("selvonex:frozen_ai");
            }
        }

        // Everything below applies only to frozen non-player entities, mobs included. The
        // snowflake particles appear on ticks where tickCount is a multiple of the configured
        // interval.
        if (!frozen) return;
        if (entity.tickCount % PowerSettings.i("time.general.on_entity_tick_pre_if") == 0 && entity.level() instanceof ServerLevel sl) {
            FX.particles(sl, ParticleTypes.SNOWFLAKE, entity.getX(), entity.getY() + entity.getBbHeight() / 2.0, entity.getZ(), PowerSettings.i("time.general.on_entity_tick_pre_onEntityTickPre"), entity.getBbWidth() / 2.0, entity.getBbHeight() / 2.0, entity.getBbWidth() / 2.0, PowerSettings.d("time.general.on_entity_tick_pre_getBbWidth"));
        }
        FROZEN_THIS_TICK.add(entity.getUUID());
        entity.setDeltaMovement(Vec3.ZERO);
        entity.needsSync = false;
    }

    /**
     * After the tick, only entities marked in the pre-tick pass have their motion and fall
     * distance cleared and are put back at their previous-tick position. Passengers are left where
     * their vehicle places them.
     */
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        if (!FROZEN_THIS_TICK.remove(entity.getUUID())) return;
        entity.setDeltaMovement(Vec3.ZERO);
        entity.resetFallDistance();
        if (!entity.isPassenger()) entity.setPos(entity.xo, entity.yo, entity.zo);
    }

    /**
     * Cancels neighbour notifications from any position inside a zone, whoever owns the zone, so
     * block changes there do not notify the blocks around them. It returns immediately when no
     * zones exist.
     */
    @SubscribeEvent
    public static void onBlockUpdate(BlockEvent.NeighborNotifyEvent event) {
        if (FROZEN_ZONES.isEmpty()) return;
        if (event.getLevel() instanceof Level level && !level.isClientSide()) {
            if (isInFrozenZone(level.dimension(), event.getPos())) event.setCanceled(true);
        }
    }

    /**
     * The permanent resistance buff is reapplied on login for time-power holders while passives
     * are enabled.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (ModAttachments.get(player, ModAttachments.HAS_TIME_POWER.get())
                    && PowerSettings.b("time.general.passives_enabled")) applyPermanentTimeBuffs(player);
        }
    }

    /**
     * The same check runs on respawn, because active effects are cleared on death.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (ModAttachments.get(player, ModAttachments.HAS_TIME_POWER.get())
                    && PowerSettings.b("time.general.passives_enabled")) applyPermanentTimeBuffs(player);
        }
    }

    /**
     * Runs once per server tick in a fixed order: spread decay zones, count freeze zones down,
     * release damage and unfreeze entities if any zone expired, then periodic damage release,
     * visual resync and fast-forward.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        tickDecayZones();

        Iterator<FrozenArea> zoneIt = FROZEN_ZONES.iterator();
        boolean zoneRemoved = false;
        while (zoneIt.hasNext()) {
            FrozenArea zone = zoneIt.next();
            ServerLevel level = server.getLevel(zone.dimension);
            // Zones in unloaded dimensions still count down and expire. Only the closing sound
            // needs the level to be loaded.
            zone.ticksRemaining--;

            if (level != null && zone.ticksRemaining <= 0) {
                double cx = zone.center.getX() + PowerSettings.d("time.fast_forward.on_server_tick_cx");
                double cy = zone.center.getY() + 1;
                double cz = zone.center.getZ() + PowerSettings.d("time.fast_forward.on_server_tick_cx_2");
                PowerAudio.sound("time.freeze", 3, level, cx, cy, cz, 3.0F, 0.6F);
            }

            if (zone.ticksRemaining <= 0) {
                zoneIt.remove();
                zoneRemoved = true;
            }
        }

        // Expiry releases damage before the frozen-entity cleanup, and all levels are resynced
        // because the expired zones may have been in any dimension.
        if (zoneRemoved) {
            releaseAccumulatedDamage(server);
            cleanUpFrozenEntities(server);
            for (ServerLevel level : server.getAllLevels()) syncZonesToDimension(level);
        }
        // This also catches victims who walked out of a zone that is still active. An entity
        // leaving at tick 102 takes its stored damage at tick 105.
        if (server.getTickCount() % 5 == 0) releaseAccumulatedDamage(server);
        if (server.getTickCount() % PowerSettings.i("time.fast_forward.on_server_tick_getTickCount") == 0) {
            for (ServerPlayer observer : server.getPlayerList().getPlayers()) syncVisualZones(observer);
        }

        for (ResourceKey<Level> dim : FAST_FORWARD_DIMENSIONS) {
            ServerLevel level = server.getLevel(dim);
            if (level == null) continue;
            // The day time advances by a fixed setting each server tick. At 150 per tick, a
            // 24000-tick day would pass in 160 server ticks.
            FabricSerialization.setDayTime(level, level.getOverworldClockTime() + PowerSettings.i("time.fast_forward.on_server_tick_getDayTime"));
            RandomSource rnd = level.getRandom();

            // Extra natural spawn attempts around each player in the accelerated dimension
            for (ServerPlayer player : level.players()) {
                BlockPos center = player.blockPosition();
                // Each player in an accelerated dimension gets 10 extra spawn attempts per server
                // tick.
                for (int i = 0; i < 10; i++) {
                    // nextInt(a) − b spans −b to a−1−b. With a at 49 and b at 24 that is −24 to 24
                    // on each axis.
                    int dx = rnd.nextInt(PowerSettings.i("time.fast_forward.on_server_tick_dx")) - PowerSettings.i("time.fast_forward.on_server_tick_dx_2");
                    int dz = rnd.nextInt(PowerSettings.i("time.fast_forward.on_server_tick_dz")) - PowerSettings.i("time.fast_forward.on_server_tick_dz_2");
                    // Offsets closer than the inner radius, checked as dx² + dz² below the product
                    // of the two settings, are skipped so spawns do not land right beside the
                    // player.
                    if (dx * dx + dz * dz < PowerSettings.i("time.fast_forward.on_server_tick_if") * PowerSettings.i("time.fast_forward.on_server_tick_if_2")) {
                        continue;
                    }

                    int px = center.getX() + dx;
                    int pz = center.getZ() + dz;
                    BlockPos spawnPos = loadedSpawnSurface(level, px, pz);
                    if (spawnPos == null || !level.hasChunkAt(spawnPos)) continue;

                    // A random float below the setting picks a monster spawn, and anything else
                    // picks a creature spawn.
                    MobCategory cat = rnd.nextFloat() < PowerSettings.f("time.fast_forward.on_server_tick_nextFloat") ? MobCategory.MONSTER : MobCategory.CREATURE;
                    NaturalSpawner.spawnCategoryForPosition(cat, level, spawnPos);
                }
            }
        }
    }

    /**
     * Shifting right by 4 gives the chunk coordinate and floors correctly for negatives, so x = −1
     * maps to chunk −1. The result is the first block above the world-surface heightmap, or null
     * if that chunk is not loaded.
     */
    static BlockPos loadedSpawnSurface(ServerLevel level, int x, int z) {
        return level.hasChunk(x >> 4, z >> 4) ? level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)) : null;
    }

    /**
     * Reports whether a named time ability is running for the player. Speed, freeze and decay are
     * checked by owner across all dimensions, while fast-forward and anchor are checked for the
     * player's current dimension whoever started them. Unknown names give false.
     */
    static boolean activity(ServerPlayer p, String ability) {
        UUID id = p.getUUID();
        return switch (ability) {
            case "speed" -> TIME_SPEED_TIERS.getOrDefault(id, 0) > 0;
            case "freeze" -> FROZEN_ZONES.stream().anyMatch(zone -> zone.owner.equals(id));
            case "fast_forward" -> FAST_FORWARD_DIMENSIONS.contains(p.level().dimension());
            case "decay" -> ACTIVE_DECAY_ZONES.stream().anyMatch(zone -> zone.caster.equals(id));
            case "anchor" -> TIMELINE_SNAPSHOTS.containsKey(p.level().dimension());
            default -> false;
        };
    }

    /**
     * Stops the named ability. Freeze goes through removeFreezeZones, so stored damage is
     * released. Decay zones are dropped at once, leaving their mud. Fast-forward and anchor are
     * cleared for the player's current dimension regardless of who started them.
     */
    static void stopActivity(ServerPlayer p, String ability) {
        UUID id = p.getUUID();
        switch (ability) {
            case "speed" -> {
                TIME_SPEED_TIERS.remove(id);
                PowerEffects.remove(p, "time", MobEffects.SPEED);
                PowerEffects.remove(p, "time", MobEffects.HASTE);
            }
            case "freeze" -> removeFreezeZones(p);
            case "fast_forward" -> FAST_FORWARD_DIMENSIONS.remove(p.level().dimension());
            case "decay" -> ACTIVE_DECAY_ZONES.removeIf(z -> z.caster.equals(id));
            case "anchor" -> TIMELINE_SNAPSHOTS.remove(p.level().dimension());
            default -> {
            }
        }
    }

    /**
     * Any key other than "time.anchor" is treated as fast-forward.
     */
    static boolean worldActivity(ServerLevel level, String key) {
        return key.equals("time.anchor") ? TIMELINE_SNAPSHOTS.containsKey(level.dimension()) : FAST_FORWARD_DIMENSIONS.contains(level.dimension());
    }

    /**
     * As with worldActivity, any key other than "time.anchor" stops fast-forward in the level.
     */
    static void stopWorld(ServerLevel level, String key) {
        if (key.equals("time.anchor")) TIMELINE_SNAPSHOTS.remove(level.dimension());
        else FAST_FORWARD_DIMENSIONS.remove(level.dimension());
    }

    // Reset all time state when the server stops
    @SubscribeEvent
    public static void clearServer(ServerStoppedEvent e) {
        // Without this, the static state would outlive the server inside the same process. Mobs
        // frozen at shutdown keep their persisted flag and get their AI back through
        // recoverFrozenAI when next loaded.
        FROZEN_ZONES.clear();
        FAST_FORWARD_DIMENSIONS.clear();
        FROZEN_MOBS.clear();
        FROZEN_THIS_TICK.clear();
        FROZEN_PLAYERS.clear();
        TIME_SPEED_TIERS.clear();
        ACTIVE_DECAY_ZONES.clear();
        ACCUMULATED_DAMAGE.clear();
        TIMELINE_SNAPSHOTS.clear();
    }

    // Restore AI of mobs that were saved while frozen
    @SubscribeEvent
    public static void recoverFrozenAI(EntityJoinLevelEvent event) {
        // A mob that joins with the persisted flag gets its AI back. If it joins inside a live
        // zone, onEntityTickPre freezes it again on its next tick.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob) {
            if (FabricEntityData.get(mob).getBooleanOr("selvonex:frozen_ai", false)) {
                mob.setNoAi(false);
                FabricEntityData.get(mob).remove("selvonex:frozen_ai");
                FROZEN_MOBS.remove(mob.getUUID());
            }
        }
    }

    /**
     * Uses the level given by TheftPlatform for the player.
     */
    static Vec3 audioOrigin(ServerPlayer p, String ability) {
        return audioOrigin(p, ability, TheftPlatform.level(p));
    }

    /**
     * For freeze and decay, returns the center of the first matching zone the player owns in the
     * given world, or null if there is none. For every other ability it returns the player's
     * position.
     */
    static Vec3 audioOrigin(ServerPlayer p, String ability, ServerLevel world) {
        if (ability.equals("time.freeze")) {
            return FROZEN_ZONES.stream()
                    .filter(z -> z.owner.equals(p.getUUID()) && z.dimension.equals(world.dimension()))
                    .map(z -> Vec3.atCenterOf(z.center)).findFirst().orElse(null);
        }
        if (ability.equals("time.decay")) {
            return ACTIVE_DECAY_ZONES.stream()
                    .filter(z -> z.caster.equals(p.getUUID()) && z.level == world)
                    .map(z -> Vec3.atCenterOf(z.center)).findFirst().orElse(null);
        }
        return p.position();
    }

    static List<Vec3> audioOrigins(ServerPlayer p) {
        return audioOrigins(p, TheftPlatform.level(p));
    }

    /**
     * Returns the centers of all the player's freeze zones in the given world, or an empty list if
     * none exist.
     */
    static List<Vec3> audioOrigins(ServerPlayer p, ServerLevel world) {
        return FROZEN_ZONES.stream()
                .filter(z -> z.owner.equals(p.getUUID()) && z.dimension.equals(world.dimension()))
                .map(z -> Vec3.atCenterOf(z.center)).toList();
    }
}
