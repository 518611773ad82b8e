/*
 * Tracks and applies "loans" of entity or block traits on the server: capture fills a TheftLoan
 * from a source and strips the trait from it, assigned hands it to a recipient, tick applies
 * per-trait behaviour every game tick, and recalled and returned undo recipient-side and then
 * source-side changes. After each of these steps, changed refreshes the loan list and the light
 * overlay. Shared static caches (motion, impacts, sounds, wet marks, delayed damage and the
 * emission snapshot) feed the hooks used by damage, lighting, effect and attribute code elsewhere.
 * The caches are bounded by evicting their earliest-inserted keys, and clear drops them all.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.TheftClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TheftProperties {
    /**
     * A sound heard at a block or by an entity; at is the world game time when it was recorded,
     * and recentSound treats it as fresh for 200 ticks.
     */
    public record SoundMemory(String id, float volume, float pitch, long at) {}
    /**
     * Last observed position of an entity, the displacement since the observation before it, and
     * the game tick of the observation.
     */
    private record Motion(Vec3 position, Vec3 delta, long tick, float yaw) {}
    /**
     * Most recent incoming damage to an entity and the game tick it arrived; recentImpact only
     * reports it for 40 ticks.
     */
    private record Impact(float amount, long at) {}
    /**
     * Keyed "dimension/uuid". In a LinkedHashMap, putting an existing key keeps its original slot,
     * so eviction removes the key that was first inserted, not the one updated least recently.
     */
    private static final Map<String, Motion> MOTION = new LinkedHashMap<>();
    private static final Map<String, Impact> IMPACTS = new LinkedHashMap<>();
    /**
     * Block entries use the key "dimension/b/packedPos" and entity entries use "dimension/uuid".
     * Both share the same 2048-entry cap.
     */
    private static final Map<String, SoundMemory> SOUNDS = new LinkedHashMap<>();
    /**
     * Damage held back by a DELAY loan. tickCommittedDamage replays it once the victim's world
     * time reaches due, or drops it if the victim was removed.
     */
    private record Delayed(LivingEntity victim, DamageSource source, float amount, long due) {}
    /**
     * Marks an entity, a block or both as wet until a game tick. A LIQUID loan adds one when its
     * supply runs out, so fire stays quenched briefly afterwards.
     */
    private record Wet(String dimension, java.util.UUID entity, BlockPos block, long until) {}
    private static final List<Wet> WET = new ArrayList<>();
    /**
     * Matches a mark in the same dimension that has not expired, either by the entity's UUID or by
     * the block the entity stands on.
     */
    private static boolean wet(Entity e){return WET.stream().anyMatch(w->w.dimension.equals(TheftPlatform.dimension(e.level()))&&e.level().getGameTime()<w.until&&(e.getUUID().equals(w.entity)||w.block!=null&&w.block.equals(e.getOnPos())));}
    /**
     * Loan form: the entity and the block must both equal the mark's fields, with null matching
     * only null. Returns false if the loan's dimension is not loaded.
     */
    private static boolean wet(TheftLoan l) {
        ServerLevel world = PropertyTheft.level(l.dimension);
        return world != null && WET.stream().anyMatch(w -> w.dimension.equals(l.dimension)
                && world.getGameTime() < w.until && Objects.equals(l.recipient, w.entity)
                && Objects.equals(l.recipientBlock, w.block));
    }
    /**
     * Queue for DELAY damage; computeDamage stops adding to it at 128 entries and lets further
     * hits through undelayed.
     */
    private static final List<Delayed> DAMAGE = new ArrayList<>();
    /**
     * Re-entrancy guards. resolving makes computeDamage pass replayed delayed damage through
     * unchanged. reacting stops thorns retaliation from retaliating again. conducting stops
     * chained lightning damage from conducting further.
     */
    private static boolean resolving, reacting, conducting;
    /**
     * Immutable snapshot mapping "dimension/packedPos" to a light level. It is swapped as a whole,
     * so emission reads a complete map from any thread without locking.
     */
    private static volatile Map<String,Integer> EMISSION = Map.of();

    /**
     * Rebuilds the emission map from every LIGHT, SUN and MOON loan. It then pushes old and new
     * per-dimension maps to TheftLighting and asks the light engine to recheck only the positions
     * whose level changed.
     */
    public static void refreshLighting() {
        HashMap<String,Integer> next = new HashMap<>();
        for (TheftLoan l : PropertyTheft.loans()) {
            if (l.trait != TheftTrait.LIGHT && l.trait != TheftTrait.SUN && l.trait != TheftTrait.MOON) continue;
            // The source block of a live LIGHT loan is forced to emit 0, so it goes dark while its
            // light is lent. Because merge keeps the maximum, a recipient sitting on the same
            // block still wins.
            if (l.trait == TheftTrait.LIGHT && !l.sourceRetired && l.sourceBlock != null) next.merge(l.dimension + "/" + l.sourceBlock.asLong(), 0, Math::max);
            // The recipient's current block if the entity is loaded, otherwise the recipient
            // block. An unloaded entity recipient with no block contributes nothing.
            Entity e = PropertyTheft.entity(l.dimension, l.recipient); var at = e == null ? l.recipientBlock : e.blockPosition();
            // MOON uses the configured level, LIGHT uses the captured emission scaled by strength,
            // and SUN is always 15. When two loans land on one block, the brighter one is kept.
            if (at != null) next.merge(l.dimension + "/" + at.asLong(), l.trait == TheftTrait.MOON ? PowerSettings.i("theft.moon.light_level") : l.trait == TheftTrait.LIGHT ? lightLevel(l) : 15, Math::max);
        }
        // The old snapshot is kept so the loops below can diff the old and new maps.
        var before = EMISSION; EMISSION = Map.copyOf(next);
        // The packed position follows the last '/', so everything before it is the dimension id.
        // The union covers dimensions that lost all their lights as well as ones that gained some.
        var dims = new HashSet<String>(); for (var k : before.keySet()) dims.add(k.substring(0, k.lastIndexOf('/'))); for (var k : next.keySet()) dims.add(k.substring(0, k.lastIndexOf('/')));
        for (var dimension : dims) {
            ServerLevel w = PropertyTheft.level(dimension); if (w == null) continue;
            var oldLights = new HashMap<BlockPos,Integer>(); var newLights = new HashMap<BlockPos,Integer>();
            String prefix = dimension + "/";
            before.forEach((k,v) -> { if (k.startsWith(prefix)) oldLights.put(BlockPos.of(Long.parseLong(k.substring(prefix.length()))), v); });
            next.forEach((k,v) -> { if (k.startsWith(prefix)) newLights.put(BlockPos.of(Long.parseLong(k.substring(prefix.length()))), v); });
            TheftLighting.virtualSections(w, oldLights, newLights);
        }
        // A key counts as changed when its value differs or it exists on one side only. For
        // example, a key that held 15 before and is absent now compares 15 with null, so it gets
        // rechecked.
        var changed = new HashSet<String>(before.keySet()); changed.addAll(next.keySet());
        for (var key : changed) {
            if (Objects.equals(before.get(key), next.get(key))) continue;
            int split = key.lastIndexOf('/'); ServerLevel w = PropertyTheft.level(key.substring(0, split)); if (w == null) continue;
            w.getLightEngine().checkBlock(BlockPos.of(Long.parseLong(key.substring(split + 1))));
        }
    }
    /**
     * Captured emission times LIGHT strength, rounded and clamped to 0–15. For example, emission
     * 14 at strength 0.5 gives 7, and emission 15 at strength 2 clamps to 15.
     */
    public static int lightLevel(TheftLoan l) { return (int) Math.max(0, Math.min(15, Math.round(l.lightLevel * TheftCatalogue.strength(TheftTrait.LIGHT)))); }
    /**
     * Light hook: returns the overlay level for this block in this dimension, or the block's
     * normal emission when no loan affects it.
     */
    public static int emission(Level world, BlockPos pos, int normal) { return EMISSION.getOrDefault(TheftPlatform.dimension(world)+"/"+pos.asLong(), normal); }
    private static String key(Entity e) { return TheftPlatform.dimension(e.level()) + "/" + e.getUUID(); }
    /**
     * Records a server-side movement sample per entity. The delta is measured against the previous
     * sample, or is zero on the first sample.
     */
    public static void observe(Entity e) {
        if (e.level().isClientSide()) return;
        String k = key(e); long now = e.level().getGameTime(); Motion old = MOTION.get(k);
        Vec3 d = old == null ? Vec3.ZERO : e.position().subtract(old.position);
        // A jump of more than 8 blocks (squared length over 64) between samples is treated as a
        // teleport rather than motion.
        if (d.lengthSqr() > 64) d = Vec3.ZERO;
        MOTION.put(k, new Motion(e.position(), d, now, e.getYRot()));
        if (MOTION.size() > 2048) MOTION.remove(MOTION.keySet().iterator().next());
    }
    /**
     * Best estimate of an entity's real movement. Small vertical velocity on the ground is
     * ignored, and the observed delta from the last 4 ticks is used when it is larger than the
     * engine velocity. The result is limited to 5. For example, velocity (0.1, −0.08, 0) on the
     * ground becomes (0.1, 0, 0).
     */
    public static Vec3 motion(Entity e) {
        Motion m = MOTION.get(key(e)); Vec3 v = e.getDeltaMovement();
        if (e.onGround() && Math.abs(v.y) < .1) v = new Vec3(v.x, 0, v.z);
        if (m != null && e.level().getGameTime() - m.tick < 4 && m.delta.lengthSqr() > v.lengthSqr()) v = m.delta;
        return PropertyTheft.limit(v, 5);
    }
    public static float recentImpact(Entity e) { Impact i = IMPACTS.get(key(e)); return i != null && e.level().getGameTime() - i.at < 40 ? i.amount : 0; }
    public static SoundMemory recentSound(Level world, BlockPos pos) { SoundMemory s = SOUNDS.get(TheftPlatform.dimension(world) + "/b/" + pos.asLong()); return s != null && world.getGameTime() - s.at < 200 ? s : null; }
    public static SoundMemory recentSound(Entity e) { SoundMemory s = SOUNDS.get(key(e)); return s != null && e.level().getGameTime() - s.at < 200 ? s : null; }
    /**
     * Stamps the sound on the block containing pos and on every living entity whose box meets a
     * 1.5-block inflation around pos. Client calls and empty ids are ignored.
     */
    public static void recordSound(Level world, Vec3 pos, String id, float volume, float pitch) {
        if (world.isClientSide() || id.isEmpty()) return; long now = world.getGameTime();
        SOUNDS.put(TheftPlatform.dimension(world) + "/b/" + BlockPos.containing(pos).asLong(), new SoundMemory(id, volume, pitch, now));
        for (Entity e : world.getEntities((Entity)null, new AABB(pos, pos).inflate(1.5), Entity::isAlive)) SOUNDS.put(key(e), new SoundMemory(id, volume, pitch, now));
        while (SOUNDS.size() > 2048) SOUNDS.remove(SOUNDS.keySet().iterator().next());
    }
    /**
     * True when a LAST_SOUND loan in this dimension carries the same sound id and its source lies
     * within 2 blocks of pos (squared distance under 4). The source is the live source entity,
     * otherwise the centre of the source block.
     */
    public static boolean soundStolen(Level world, Vec3 pos, String id) {
        for (TheftLoan l : PropertyTheft.loans()) if (l.trait == TheftTrait.LAST_SOUND && l.dimension.equals(TheftPlatform.dimension(world)) && l.sound.equals(id)) {
            Entity s = PropertyTheft.entity(l.dimension, l.source); Vec3 source = s != null ? s.position() : l.sourceBlock == null ? null : Vec3.atCenterOf(l.sourceBlock);
            if (source != null && source.distanceToSqr(pos) < 4) return true;
        }
        return false;
    }
    /**
     * True when any Mob within 32 blocks of the entity's box currently targets it.
     */
    public static boolean isHunted(Entity e) { return !e.level().getEntitiesOfClass(Mob.class, e.getBoundingBox().inflate(32), m -> m.getTarget() == e).isEmpty(); }
    /**
     * First loan in the dimension with this trait in which the entity is the source (source true)
     * or the recipient. Always null on the client.
     */
    public static TheftLoan loan(Entity e, TheftTrait trait, boolean source) {
        if (e.level().isClientSide()) return null;
        for (TheftLoan l : PropertyTheft.loans()) if (l.trait == trait && l.dimension.equals(TheftPlatform.dimension(e.level())) && e.getUUID().equals(source ? l.source : l.recipient)) return l;
        return null;
    }
    /**
     * On the client this defers to TheftClient state. On the server it is true while a MOMENTUM
     * loan taken from this entity is still draining it, unless the entity lent the trait to
     * itself.
     */
    public static boolean siphoning(Entity e) {
        if (e.level().isClientSide()) return TheftClient.siphoning(e.getUUID()); TheftLoan l = loan(e, TheftTrait.MOMENTUM, true);
        return l != null && !e.getUUID().equals(l.recipient) && e.level().getGameTime() < l.drainUntil;
    }
    /**
     * Status effect id that travels with a trait, or "" for none. HARDNESS carries "resistance"
     * only when the source currently has that effect.
     */
    public static String effectFor(TheftTrait trait, Entity source) {
        return switch (trait) {
            case HARDNESS -> source instanceof LivingEntity l && TheftPlatform.hasEffect(l, "resistance") ? "resistance" : "";
            case HEAT_RESIST -> "fire_resistance"; case GILLS -> "water_breathing"; case REGEN -> "regeneration";
            case NIGHT_VISION -> "night_vision"; case LEVITATE -> "levitation"; case INVISIBLE -> "invisibility";
            case GLOW -> "glowing"; default -> "";
        };
    }
    /**
     * Fills a new loan from its source, which is an entity, or the source block when source is
     * null. Returns false to reject a capture that has nothing to take. On rejection, changed is
     * not called, but the effect handling above the trait switch has already run.
     */
    public static boolean capture(ServerPlayer p, TheftLoan l, Entity source) {
        // sourceType is the block id for block sources, the entity's material for entity sources,
        // and "" when both are missing. The colour and pattern are derived from it.
        TheftStats.capture(l, source); long now = p.level().getGameTime(); l.sourceType = source == null ? (l.sourceBlock == null ? "" : TheftCatalogue.blockId(p.level().getBlockState(l.sourceBlock))) : TheftCatalogue.material(source, l.trait);
        // Direction is the capturing player's look for block sources. For entities it is their
        // movement direction when moving (squared length over 0.001), otherwise their look
        // direction.
        l.direction = source == null ? p.getLookAngle() : motion(source).lengthSqr() > .001 ? motion(source).normalize() : source.getLookAngle();
        if (source instanceof LivingEntity living) l.sourceAir = living.getAirSupply();
        l.color = color(l.sourceType); l.pattern = l.sourceType; l.resource = 1; l.lastAction = now; l.effect = effectFor(l.trait, source);
        if (source instanceof LivingEntity living && !l.effect.isEmpty()) {
            // When a player's effect comes from a power and that player owns exactly one power,
            // that power is remembered so returned can check ownership later. The effect's
            // duration and amplifier are saved and the effect is removed from the source, so the
            // recipient takes it over.
            if (source instanceof ServerPlayer owner && TheftPlatform.effectOwned(living, l.effect)) { var owned = PowerTransfer.owned(owner); if (owned.size() == 1) l.effectSourcePower = owned.getFirst(); } l.effectTicks = TheftPlatform.effectDuration(living, l.effect); l.effectAmp = TheftPlatform.effectAmplifier(living, l.effect); if (l.effectTicks != 0) TheftPlatform.removeEffect(living, l.effect);
        }
        if (l.trait == TheftTrait.LIGHT) {
            // The light comes from the source block if there is one, otherwise the block form of a
            // living source's main-hand item, then a dropped item's block form, else air. The
            // off-hand item is tried when the main hand emits nothing.
            BlockState light = l.sourceBlock != null ? p.level().getBlockState(l.sourceBlock) : source instanceof LivingEntity living ? Block.byItem(living.getMainHandItem().getItem()).defaultBlockState() : source instanceof ItemEntity item ? Block.byItem(item.getItem().getItem()).defaultBlockState() : Blocks.AIR.defaultBlockState();
            if (source instanceof LivingEntity living && light.getLightEmission() == 0) light = Block.byItem(living.getOffhandItem().getItem()).defaultBlockState();
            l.lightLevel = light.getLightEmission(); if (l.lightLevel <= 0) return false;
        }
        switch (l.trait) {
            // The source must be moving (squared speed at least 0.002). The bank starts at
            // speed×8, capped by the configured capacity, so a speed of 0.5 banks 4. The source is
            // then stopped dead.
            case MOMENTUM -> { if (source == null) return false; Vec3 v = motion(source); if (v.lengthSqr() < .002) return false; l.energy = v; l.bank = Math.min(PowerSettings.d("theft.momentum.bank_capacity"), v.length() * 8); l.drainUntil = now + PowerSettings.i("theft.momentum.drain_ticks"); l.destination = source.position(); TheftPlatform.impulse(source, Vec3.ZERO); }
            // A primed TNT's remaining fuse (at least 1 tick), otherwise 60 ticks. The amount is
            // mirrored into resource.
            case FUSE -> { l.fuseTicks = source instanceof PrimedTnt t ? Math.max(1, t.getFuse()) : 60; l.resource = l.fuseTicks; }
            // Explosion power: 3 from a creeper, 4 from anything else. detonate multiplies it by
            // the trait's strength.
            case EXPLOSIVE -> l.resource = source != null && TheftCatalogue.type(source).equals("creeper") ? 3 : 4;
            // Bank is the larger of the last hit (within 40 ticks) and the fall distance, clamped
            // to 1–24. For example, a 30-block fall banks 24 and a block source banks 1.
            case IMPACT -> l.bank = Math.min(24, Math.max(1, source == null ? 1 : Math.max(recentImpact(source), source.fallDistance)));
            // Spin per tick is the source's yaw change this tick, wrapped to ±180, with its
            // magnitude clamped to 2–30 and its sign kept. A −45° turn becomes −30 and a 1° turn
            // becomes 2. energy.x stores the yaw at which the source is later frozen.
            case SPIN -> { l.resource = source == null ? 10 : Math.copySign(Math.max(2, Math.min(30,Math.abs(Mth.wrapDegrees(source.getYRot()-source.yRotO)))),Mth.wrapDegrees(source.getYRot()-source.yRotO)); l.energy = new Vec3(source == null ? 0 : source.getYRot(), 0, 0); }
            // Fire ticks are capped at the configured capacity. Block sources take the full
            // capacity. Zero fire rejects the capture, and the source's fire is put out.
            case HEAT -> { l.resource = Math.min(PowerSettings.i("theft.heat.capacity_ticks"), source == null ? PowerSettings.i("theft.heat.capacity_ticks") : Math.max(0, source.getRemainingFireTicks())); if (l.resource <= 0) return false; if (source != null) source.clearFire(); }
            case LIQUID -> l.resource = 200;
            // The recipient gets the source's whole air supply and the source is left at 0. Only
            // living sources qualify.
            case BREATH -> { if (source instanceof LivingEntity living) { l.resource = living.getAirSupply(); living.setAirSupply(0); } else return false; }
            case VENOM -> l.resource = 5;
            case VOICE -> { if (source == null) return false; l.sound = TheftPlatform.voice(source); if (l.sound.isEmpty()) return false; }
            // Uses the remembered sound of the source entity or block (fresh within 200 ticks).
            // Its volume is kept in resource.
            case LAST_SOUND -> { SoundMemory sound = source == null ? (l.sourceBlock == null ? null : recentSound(p.level(), l.sourceBlock)) : recentSound(source); if (sound == null) return false; l.sound = sound.id; l.resource = sound.volume; }
            // Step sound of the block under the entity source. Block sources fall back to the
            // stone step.
            case FOOTSTEP -> l.sound = source == null ? "minecraft:block.stone.step" : BuiltInRegistries.SOUND_EVENT.getKey(source.level().getBlockState(source.getOnPos()).getSoundType().getStepSound()).toString();
            // Takes the strongest redstone signal at the source block over all six directions.
            // Zero rejects the capture.
            case SIGNAL -> { if (l.sourceBlock == null) return false; l.signal = 0; for (Direction d : Direction.values()) l.signal = Math.max(l.signal, p.level().getSignal(l.sourceBlock, d)); if (l.signal == 0) return false; }
            // Delay defaults to 4 ticks. A block with a "delay" property yields twice its value,
            // so a repeater on delay 3 gives 6 ticks.
            case DELAY -> { l.signal = 0; l.delay = 4; if (l.sourceBlock != null) for (var property : p.level().getBlockState(l.sourceBlock).getProperties()) if (property.getName().equals("delay")) l.delay = 2 * Integer.parseInt(p.level().getBlockState(l.sourceBlock).getValue(property).toString()); }
            // Only projectiles qualify. The destination is the first collider hit within 48 blocks
            // along the direction, or the ray's end. The current motion is stored so the source
            // can be held to it.
            case DESTINATION -> { if (!(source instanceof Projectile)) return false; Vec3 end = source.position().add(l.direction.scale(48)); l.destination = source.level().clip(new ClipContext(source.position(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).getLocation(); l.energy = motion(source); }
            // Takes the leash holder from the source and unleashes it. A source with no holder
            // rejects the capture.
            case TETHER -> { Entity h = source == null ? null : TheftPlatform.leashHolder(source); if (h == null) return false; l.link = h.getUUID(); TheftPlatform.unleash(source); }
            // Every mob within 32 blocks that targets the source is recorded as mob→original
            // target and its target is cleared. If there are no hunters, the capture is rejected.
            case AGGRO -> { if (source == null) return false; for (Mob m : source.level().getEntitiesOfClass(Mob.class, source.getBoundingBox().inflate(32), m -> m.getTarget() == source)) { l.hunters.put(m.getUUID(), source.getUUID()); m.setTarget(null); } if (l.hunters.isEmpty()) return false; }
            default -> {}
        }
        // For block sources, LIQUID turns a wet sponge into a sponge and any *cauldron into an
        // empty cauldron, and WATERPROOF strips a "waxed_" prefix. This is skipped when world
        // destruction is prevented.
        if (l.sourceBlock != null && (l.trait == TheftTrait.LIQUID || l.trait == TheftTrait.WATERPROOF) && !PowerSettings.b("global.gameplay.prevent_world_destruction")) {
            BlockState original = p.level().getBlockState(l.sourceBlock); String id = TheftCatalogue.blockId(original);
            String replacement = l.trait == TheftTrait.LIQUID ? (id.equals("wet_sponge") ? "sponge" : id.endsWith("cauldron") ? "cauldron" : "") : id.startsWith("waxed_") ? id.substring(6) : "";
            // A replacement that resolves to air is skipped. The original and altered states are
            // stored so returned can swap them back.
            if (!replacement.isEmpty()) { Block block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(replacement)); if (block != Blocks.AIR) { l.originalBlock = original; l.alteredBlock = block.defaultBlockState(); p.level().setBlock(l.sourceBlock, l.alteredBlock, Block.UPDATE_ALL); } }
        }
        // If another loan already took from this TNT, its recorded original fuse is reused, so
        // stacked FUSE and EXPLOSIVE loans share the true starting fuse. FUSE then counts from
        // that value.
        if (source instanceof PrimedTnt t && (l.trait == TheftTrait.FUSE || l.trait == TheftTrait.EXPLOSIVE)) { l.originalFuse = PropertyTheft.loans().stream().filter(x -> source.getUUID().equals(x.source) && x.originalFuse > 0).mapToInt(x -> x.originalFuse).findFirst().orElse(t.getFuse()); if (l.trait == TheftTrait.FUSE) l.resource = l.fuseTicks = l.originalFuse; }
        changed(l); return true;
    }
    /**
     * Starts the recipient phase. It stamps the assignment time, re-aims the direction at the
     * player's look, and snapshots the recipient's own copy of the carried effect so recalled can
     * restore it.
     */
    public static void assigned(ServerPlayer p, TheftLoan l, Entity recipient) {
        l.assignedAt = p.level().getGameTime(); l.lastAction = l.assignedAt; l.direction = p.getLookAngle(); l.effectAppliedUntil = 0; l.recipientEffectTicks = 0;
        if (recipient instanceof LivingEntity living && !l.effect.isEmpty()) { l.recipientEffectTicks = TheftPlatform.effectDuration(living, l.effect); l.recipientEffectAmp = TheftPlatform.effectAmplifier(living, l.effect); }
        // SHADOW spawns an invisible, silent armor stand with no gravity at the recipient or block
        // centre. Its UUID is kept only if the spawn succeeds.
        if (l.trait == TheftTrait.SHADOW) { Vec3 pos = recipient == null ? Vec3.atCenterOf(l.recipientBlock) : recipient.position(); ArmorStand decoy = new ArmorStand(TheftPlatform.level(p), pos.x, pos.y, pos.z); decoy.setInvisible(true); decoy.setNoGravity(true); decoy.setSilent(true); if (TheftPlatform.level(p).addFreshEntity(decoy)) l.decoy = decoy.getUUID(); }
        // RIGID stores the recipient's yaw in resource; tickLoan holds the recipient at that
        // angle.
        if (l.trait == TheftTrait.RIGID && recipient != null) l.resource = recipient.getYRot();
        // MOMENTUM opens the burst window and gives an immediate kick of min(0.35, bank) along the
        // stored energy, or along the look direction if there is no energy. For example, a bank of
        // 4 kicks 0.35 and leaves 3.65.
        if (l.trait == TheftTrait.MOMENTUM) { l.burstUntil = l.assignedAt + PowerSettings.i("theft.momentum.burst_ticks"); l.spent = false; if (recipient != null) { double first = Math.min(.35, l.bank); TheftPlatform.impulse(recipient, recipient.getDeltaMovement().add(l.energy.lengthSqr() > .001 ? l.energy.normalize().scale(first) : l.direction.scale(first))); l.bank -= first; } }
        // TETHER remembers the recipient's current holder for recall, then leashes the recipient
        // to the stolen holder.
        if (l.trait == TheftTrait.TETHER && recipient != null) { Entity old = TheftPlatform.leashHolder(recipient); l.recipientLink = old == null ? null : old.getUUID(); Entity holder = PropertyTheft.entity(l.dimension, l.link); if (holder != null) TheftPlatform.leash(recipient, holder); }
        // LAST_SOUND plays once at the recipient and is immediately spent.
        if (l.trait == TheftTrait.LAST_SOUND && !l.sound.isEmpty()) { TheftPlatform.storedSound(TheftPlatform.level(p), recipient == null ? Vec3.atCenterOf(l.recipientBlock) : recipient.position(), l.sound, .8f, 1); l.spent = true; }
        changed(l);
    }
    /**
     * Undoes recipient-side changes without giving anything back to the source. returned calls
     * this first.
     */
    public static void recalled(TheftLoan l) {
        if (l.trait == TheftTrait.FLIGHT && PropertyTheft.borrower(l) instanceof ServerPlayer player) TheftCreatureAbilities.stopFlight(player, l);
        ServerLevel world = PropertyTheft.level(l.dimension); if (world == null) return; Entity recipient = PropertyTheft.entity(l.dimension, l.recipient);
        // The recipient is only unleashed if it is still held by the lent holder. Its previous
        // holder is reattached when it is still alive.
        if (l.trait == TheftTrait.TETHER && recipient != null) { Entity holder = TheftPlatform.leashHolder(recipient); if (holder != null && holder.getUUID().equals(l.link)) { TheftPlatform.unleash(recipient); Entity old = PropertyTheft.entity(l.dimension, l.recipientLink); if (old != null && old.isAlive()) TheftPlatform.leash(recipient, old); } l.recipientLink = null; }
        if (recipient instanceof LivingEntity living && !l.effect.isEmpty()) {
            int duration = TheftPlatform.effectDuration(living, l.effect);
            // The effect is removed only if it looks like the pulse this loan applied: same
            // amplifier and no longer than max(30, ticks left in the pulse + 1). For example, a
            // pulse ending in 25 ticks allows up to 30.
            if (l.effectAppliedUntil > 0 && duration > 0 && duration <= Math.max(30, l.effectAppliedUntil - world.getGameTime() + 1) && TheftPlatform.effectAmplifier(living, l.effect) == l.effectAmp) TheftPlatform.removeEffect(living, l.effect);
            // The recipient's own copy is given back, minus the time since assignment. A stored
            // value of 200 with 50 ticks elapsed restores 150, and −1 (infinite) stays −1.
            int ticks = l.recipientEffectTicks < 0 ? -1 : (int) Math.max(0, l.recipientEffectTicks - (world.getGameTime() - l.assignedAt)); if (ticks != 0) TheftPlatform.applyEffect(living, l.effect, ticks, l.recipientEffectAmp); l.effectAppliedUntil = 0; l.recipientEffectTicks = 0;
        }
        Entity decoy = l.decoy == null ? null : world.getEntity(l.decoy); if (decoy != null) decoy.discard(); l.decoy = null;
        // Mobs still aiming at the recipient, at the decoy, or at nothing return to their original
        // target if it is alive and living; otherwise their target is cleared.
        if (l.trait == TheftTrait.AGGRO || l.trait == TheftTrait.SHADOW) for (UUID id : l.hunters.keySet()) { Entity e = world.getEntity(id); Entity old = world.getEntity(l.hunters.get(id)); if (e instanceof Mob mob && (mob.getTarget() == recipient || mob.getTarget() == decoy || mob.getTarget() == null)) mob.setTarget(old instanceof LivingEntity living && living.isAlive() ? living : null); }
        changed(l);
    }
    /**
     * Ends the loan fully: recipient cleanup first, then the source gets back whatever remains.
     */
    public static void returned(TheftLoan l) {
        recalled(l); ServerLevel world = PropertyTheft.level(l.dimension); if (world == null) return; Entity source = PropertyTheft.entity(l.dimension, l.source);
        // The remaining effect time is counted from the loan's birth. A power-granted effect only
        // returns while the player still owns that power's ".general".
        if (source instanceof LivingEntity living && !l.effect.isEmpty() && l.effectTicks != 0 && (l.effectSourcePower.isEmpty() || source instanceof ServerPlayer owner && PowerActivity.owns(owner, l.effectSourcePower + ".general"))) { int ticks = l.effectTicks < 0 ? -1 : (int)Math.max(0,l.effectTicks-(world.getGameTime()-l.born)); if (ticks != 0) TheftPlatform.applyEffect(living, l.effect, ticks, l.effectAmp); }
        // Leftover fire ticks go back to the source without shortening any fire it already has.
        // Leftover breath is added to its air and capped at the maximum.
        if (l.trait == TheftTrait.HEAT && source != null && l.resource > 0) { source.setRemainingFireTicks(Math.max(source.getRemainingFireTicks(), (int)Math.ceil(l.resource))); l.resource = 0; }
        if (l.trait == TheftTrait.BREATH && source instanceof LivingEntity living && l.resource > 0) { living.setAirSupply(Math.min(living.getMaxAirSupply(),living.getAirSupply()+(int)l.resource)); l.resource = 0; }
        if (l.trait == TheftTrait.TETHER && source != null && TheftPlatform.leashHolder(source) == null) { Entity holder = PropertyTheft.entity(l.dimension, l.link); if (holder != null && holder.isAlive()) TheftPlatform.leash(source, holder); }
        // The TNT's fuse is reset only when no FUSE or EXPLOSIVE loan from this TNT remains in the
        // list.
        if (source instanceof PrimedTnt t && l.originalFuse > 0 && PropertyTheft.loans().stream().noneMatch(x -> source.getUUID().equals(x.source) && (x.trait == TheftTrait.FUSE || x.trait == TheftTrait.EXPLOSIVE))) t.setFuse(l.originalFuse);
        // The altered block is swapped back only if the source block is not retired and still
        // holds the altered block type, so a block replaced meanwhile is left alone.
        if (!l.sourceRetired && l.originalBlock != null && l.alteredBlock != null && world.getBlockState(l.sourceBlock).is(l.alteredBlock.getBlock())) world.setBlock(l.sourceBlock, l.originalBlock, Block.UPDATE_ALL);
        // Absorbed water is only put back where the block is now air.
        for (var entry : l.absorbed.entrySet()) if (world.getBlockState(entry.getKey()).isAir()) world.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
        l.absorbed.clear(); changed(l);
    }
    /**
     * Refreshes the loan list and the light overlay, then rechecks light and notifies neighbours
     * at both the source and the recipient block, so redstone and light react at both ends.
     */
    public static void changed(TheftLoan l) {
        PropertyTheft.refreshLoans(); refreshLighting(); ServerLevel world = PropertyTheft.level(l.dimension); if (world == null) return;
        for (BlockPos p : Arrays.asList(l.sourceBlock, l.recipientBlock)) if (p != null) { world.getLightEngine().checkBlock(p); world.updateNeighborsAt(p, world.getBlockState(p).getBlock()); }
    }
    /**
     * The recipient entity's position, otherwise the centre of the recipient block, or null when
     * neither exists.
     */
    private static Vec3 position(TheftLoan l) { Entity e = PropertyTheft.entity(l.dimension, l.recipient); return e != null ? e.position() : l.recipientBlock == null ? null : Vec3.atCenterOf(l.recipientBlock); }
    /**
     * Spent loans do nothing except ABILITY ones. discardSpent runs in finally, so loans marked
     * spent this tick are removed even if tickLoan throws.
     */
    public static void tick(ServerPlayer owner, TheftLoan l, long now) {
        TheftCreatureAbilities.tick(owner, l); if (l.spent && l.trait != TheftTrait.ABILITY) return; try { tickLoan(owner, l, now); } finally { PropertyTheft.discardSpent(); }
    }
    private static void tickLoan(ServerPlayer owner, TheftLoan l, long now) {
        ServerLevel world = PropertyTheft.level(l.dimension); if (world == null) return; double strength = TheftCatalogue.strength(l.trait); Entity source = PropertyTheft.entity(l.dimension, l.source); Entity recipient = PropertyTheft.entity(l.dimension, l.recipient); Vec3 position = position(l);
        // The decoy trails 0.8 blocks behind the recipient on the horizontal plane. Every 10
        // ticks, mobs within 12 blocks that target the recipient are redirected to it, and their
        // first original target is recorded. A missing or dead decoy ends the loan.
        if (l.trait == TheftTrait.SHADOW && l.decoy != null) { Entity decoy = world.getEntity(l.decoy); if (decoy != null && decoy.isAlive()) { if (position != null) { decoy.setPos(position.add(-l.direction.x * .8, 0, -l.direction.z * .8)); if (now % 10 == 0) for (Mob m : world.getEntitiesOfClass(Mob.class, decoy.getBoundingBox().inflate(12), m -> m.getTarget() == recipient && recipient != null)) { l.hunters.putIfAbsent(m.getUUID(), recipient.getUUID()); m.setTarget((LivingEntity)decoy); } } } else { l.spent = true; l.decoy = null; } }
        // During the drain window the source keeps only the configured retention of its velocity,
        // and the bank grows by (1 − retention)×speed×3. The burst spends min(bank, burst
        // acceleration) per tick, capped at the maximum speed. It ends once the bank is empty, the
        // window closes, or the recipient hits a wall.
        if (l.trait == TheftTrait.MOMENTUM) { if (source != null && !source.getUUID().equals(l.recipient) && now < l.drainUntil) { Vec3 v = motion(source); l.bank = Math.min(PowerSettings.d("theft.momentum.bank_capacity"), l.bank + (1 - PowerSettings.d("theft.momentum.source_retention")) * v.length() * 3); if (v.lengthSqr() > .001) l.energy = v; TheftPlatform.impulse(source, source.getDeltaMovement().scale(PowerSettings.d("theft.momentum.source_retention"))); } if (recipient != null && !l.spent) if (now < l.burstUntil && !(l.bank <= .001) && !recipient.horizontalCollision) { Vec3 direction = recipient instanceof Player ? recipient.getLookAngle() : l.energy.lengthSqr() > .001 ? l.energy.normalize() : l.direction; double acceleration = Math.min(l.bank, PowerSettings.d("theft.momentum.burst_acceleration")); l.bank -= acceleration; Vec3 velocity = recipient.getDeltaMovement(); TheftPlatform.impulse(recipient, PropertyTheft.limit(velocity.add(direction.scale(acceleration)), PowerSettings.d("theft.momentum.maximum_speed"))); if (l.bank <= .001) l.spent = true; } else l.spent = true; }
        // Every 5 ticks, new mobs hunting the source are recorded and retargeted to the recipient,
        // or to its shadow decoy via focus. Block recipients leave them with no target.
        if (source != null && l.trait == TheftTrait.AGGRO && now % 5 == 0) for (Mob m : world.getEntitiesOfClass(Mob.class, source.getBoundingBox().inflate(32), m -> m.getTarget() == source)) { l.hunters.putIfAbsent(m.getUUID(), source.getUUID()); m.setTarget(recipient instanceof LivingEntity living ? focus(living) : null); }
        // Source-side penalties apply only while the trait is lent to someone else: BUOYANCY
        // sinks, AIR_DRAG falls faster, WATER_DRAG speeds the source up by 1.25× (capped at 1.5),
        // GRAVITY cancels vertical motion, and FLAMMABLE or HEAT keep it from burning.
        if (source != null && !source.getUUID().equals(l.recipient)) {
            Vec3 v = source.getDeltaMovement();
            if (l.trait == TheftTrait.BUOYANCY && source.isInWater()) source.setDeltaMovement(v.add(0, -.07, 0));
            if (l.trait == TheftTrait.AIR_DRAG && !source.onGround()) source.setDeltaMovement(v.add(0, -.04, 0));
            if (l.trait == TheftTrait.WATER_DRAG && source.isInWater()) source.setDeltaMovement(PropertyTheft.limit(v.multiply(1.25, 1, 1.25), 1.5));
            if (l.trait == TheftTrait.GRAVITY) source.setDeltaMovement(v.x, 0, v.z);
            if (l.trait == TheftTrait.FLAMMABLE || l.trait == TheftTrait.HEAT) source.clearFire();
        }
        // For 40 ticks after capture a BREATH source cannot hold more than 20 air. A GILLS source
        // in water loses one air per tick from sourceAir; at −20 air it resets to 0 and takes 2
        // drowning damage.
        if (source instanceof LivingEntity living && !source.getUUID().equals(l.recipient)) { if (l.trait == TheftTrait.BREATH && now < l.born + 40) living.setAirSupply(Math.min(20, living.getAirSupply())); if (l.trait == TheftTrait.GILLS && living.isInWater()) { l.sourceAir--; living.setAirSupply(l.sourceAir); if (l.sourceAir <= -20) { l.sourceAir = 0; living.setAirSupply(0); TheftPlatform.hit(living, living.damageSources().drown(), 2); } } }
        // A DESTINATION source projectile is held at its captured velocity; a SPIN source is
        // frozen at its captured yaw.
        if (source != null && !source.getUUID().equals(l.recipient) && l.trait == TheftTrait.DESTINATION) source.setDeltaMovement(l.energy);
        if (source != null && !source.getUUID().equals(l.recipient) && l.trait == TheftTrait.SPIN) { source.setYRot((float)l.energy.x); source.setYBodyRot((float)l.energy.x); }
        // The per-victim cooldown map is pruned only above 128 entries, dropping those older than
        // 200 ticks. Above 256 it then removes keys in iteration order.
        if (l.impacts.size() > 128) { l.impacts.entrySet().removeIf(x -> now - x.getValue() > 200); while (l.impacts.size() > 256) l.impacts.remove(l.impacts.keySet().iterator().next()); }
        // Everything below needs a location, so a loan with neither a live recipient nor a
        // recipient block stops here.
        if (position == null) return;
        if (recipient != null) { Vec3 v = recipient.getDeltaMovement(); switch (l.trait) {
            case HEAT_RESIST -> recipient.clearFire();
            case GILLS -> { if (recipient instanceof LivingEntity living) living.setAirSupply(living.getMaxAirSupply()); }
            // SPIN turns the recipient by resource×strength degrees per tick unless the recipient
            // is itself RIGID. The body rotation follows the yaw.
            case SPIN -> { if (!TheftPhysics.target(recipient,TheftTrait.RIGID)) recipient.setYRot(recipient.getYRot()+(float)(l.resource*strength)); recipient.setYBodyRot(recipient.getYRot()); }
            // BREATH tops up at most 5 air per tick from the supply, skipped when the recipient
            // has GILLS or water breathing. The loan is spent when the supply hits 0.
            case BREATH -> { if (recipient instanceof LivingEntity living && l.resource>0&&!TheftPhysics.target(living,TheftTrait.GILLS)&&!TheftPlatform.hasEffect(living,"water_breathing")&&living.getAirSupply()<living.getMaxAirSupply()) { int amount = (int)Math.min(Math.min(5,l.resource),living.getMaxAirSupply()-living.getAirSupply()); living.setAirSupply(Math.min(living.getMaxAirSupply(),living.getAirSupply()+amount)); l.resource -= amount; l.spent = l.resource<=0; } }
            // Steering blends 75% of the current velocity with a pull toward the destination of
            // max(0.2, speed)×0.25. Within 0.5 blocks of the destination it stops steering.
            case DESTINATION -> { if (recipient instanceof Projectile) { Vec3 toward = l.destination.subtract(recipient.position()); if (toward.lengthSqr() > .25) recipient.setDeltaMovement(v.scale(.75).add(toward.normalize().scale(Math.max(.2, v.length())*.25))); } }
            // Pulls toward the holder with 0.12 per tick only beyond 6 blocks (squared distance
            // over 36).
            case TETHER -> { Entity holder = PropertyTheft.entity(l.dimension,l.link); if (holder != null && holder.distanceToSqr(recipient)>36) TheftPlatform.impulse(recipient,v.add(holder.position().subtract(position).normalize().scale(.12))); }
            case BUOYANCY -> { if (recipient.isInWater()) TheftPlatform.impulse(recipient,new Vec3(v.x,Math.min(.22,v.y+.08*strength),v.z)); }
            case GRAVITY -> { if (!recipient.onGround()) TheftPlatform.impulse(recipient,v.add(0,-.05*strength,0)); }
            case AIR_DRAG -> { if (!recipient.onGround()) recipient.setDeltaMovement(v.x*.9,Math.max(-.12,v.y*.65),v.z*.9); recipient.resetFallDistance(); }
            // Water drag scales velocity by max(0.1, 1 − 0.65×strength); for example, strength 1
            // keeps 35% per tick.
            case WATER_DRAG -> { if (recipient.isInWater()) recipient.setDeltaMovement(v.scale(Math.max(.1,1-.65*strength))); }
            case RIGID -> { recipient.setDeltaMovement(v.x*.3,v.y,v.z*.3); recipient.setYRot((float)l.resource); }
            case CLIMB -> { if (recipient.horizontalCollision && recipient instanceof LivingEntity) TheftPlatform.impulse(recipient,new Vec3(v.x,recipient.isShiftKeyDown()?0:.19*strength,v.z)); }
            case COLD_RESIST -> recipient.setTicksFrozen(0);
            default -> {}
        } }
        // The effect is reapplied every 20 ticks, or immediately on first use, in short pulses of
        // 25 ticks (300 for night vision). Pulses are capped by what remains of the captured
        // duration since birth. A captured duration of 0 or less targets 300. With 100 captured
        // and 90 elapsed, the pulse is 10 ticks.
        if (!l.effect.isEmpty() && recipient instanceof LivingEntity living && (now%20==0||l.effectAppliedUntil==0)) { int target = l.effectTicks<=0?300:(int)Math.max(0,l.effectTicks-(now-l.born)); if (target>0) { int ticks = Math.min(l.effect.equals("night_vision")?300:25,target); TheftPlatform.applyEffect(living,l.effect,ticks,l.effectAmp); l.effectAppliedUntil=now+ticks; } }
        // The fuse counts down one tick per tick. At 0 it detonates an unspent EXPLOSIVE loan on
        // the same recipient; without one it only plays a sound.
        if (l.trait == TheftTrait.FUSE && !l.spent) { if (now % 5 == 0 && PowerSettings.b("global.gameplay.animations_enabled")) FX.particles(world, ParticleTypes.SMOKE, position.x, position.y + 1.5, position.z, 2, .1, .2, .1, .01); l.fuseTicks--; if (l.fuseTicks <= 0) { l.spent = true; TheftLoan paired = paired(l, TheftTrait.EXPLOSIVE); if (paired != null && !paired.spent) detonate(owner, paired, position); else PowerAudio.sound("theft.give", 2, world, position.x, position.y, position.z, .6f, 1.5f); } }
        // An EXPLOSIVE loan without a matching fuse detonates 40 ticks after assignment.
        if (l.trait == TheftTrait.EXPLOSIVE && !l.spent && paired(l, TheftTrait.FUSE) == null && now - l.assignedAt >= 40) detonate(owner, l, position);
        // Everything below runs only on game ticks divisible by 5. Any "at least N ticks" gap
        // below is therefore rounded up to a multiple of 5.
        if (now % 5 != 0) return;
        if ((l.trait == TheftTrait.SIGNAL||l.trait==TheftTrait.DELAY)&&l.recipientBlock!=null) world.updateNeighborsAt(l.recipientBlock,world.getBlockState(l.recipientBlock).getBlock());
        // Contact traits affect allowed living targets touching the recipient with no block in the
        // way. Each victim has a 10-tick cooldown in impacts. IGNITION sets fire, VENOM poisons
        // while its charges last, and THORNS or SHARP deal 2×strength player-attack damage.
        if (l.trait == TheftTrait.THORNS || l.trait == TheftTrait.SHARP || l.trait == TheftTrait.IGNITION || l.trait == TheftTrait.VENOM) for (LivingEntity victim : world.getEntitiesOfClass(LivingEntity.class, contactBounds(l,recipient), e -> e != recipient && PropertyTheft.allowedTarget(owner, e) && contact(world,l,recipient,e))) { if (now - l.impacts.getOrDefault(victim.getUUID(), -100L) < 10) continue; l.impacts.put(victim.getUUID(), now); if (l.trait == TheftTrait.IGNITION) ignite(victim, 60); else if (l.trait == TheftTrait.VENOM && l.resource > 0) { TheftPlatform.applyEffect(victim, "poison", 60, 0); l.resource--; l.spent = l.resource <= 0; } else if (l.trait == TheftTrait.THORNS || l.trait == TheftTrait.SHARP) TheftPlatform.hit(victim, owner.damageSources().playerAttack(owner), (float)(2*strength)); }
        // At least every 30 ticks, and only where the block light-and-sky brightness exceeds 8,
        // victims within 4 blocks whose look points at the mirror (dot product above 0.7) are
        // blinded for 20 ticks.
        if (l.trait == TheftTrait.REFLECTIVE && now - l.lastAction >= 30 && world.getRawBrightness(BlockPos.containing(position), 0) > 8) { for (LivingEntity victim : world.getEntitiesOfClass(LivingEntity.class, new AABB(position,position).inflate(4), e -> e != recipient && PropertyTheft.allowedTarget(owner, e) && unobstructed(world,l,recipient,e))) { Vec3 toMirror = position.subtract(victim.getEyePosition()).normalize(); if (victim.getLookAngle().dot(toMirror) > .7) TheftPlatform.applyEffect(victim, "blindness", 20, 0); } FX.particles(world, ParticleTypes.END_ROD, position.x, position.y + 1, position.z, 5, .2, .3, .2, .01); l.lastAction = now; }
        // The recipient catches fire when there is fire above, magma below, or it is already
        // burning, unless it is quenched. A block recipient instead places fire on the air above
        // it, if destruction is allowed.
        if (l.trait == TheftTrait.FLAMMABLE) { boolean burning = world.getBlockState(BlockPos.containing(position).above()).is(Blocks.FIRE) || world.getBlockState(BlockPos.containing(position).below()).is(Blocks.MAGMA_BLOCK) || recipient != null && recipient.getRemainingFireTicks() > 0; if (burning && !quenched(l, recipient)) if (recipient != null) ignite(recipient, 100); else if (!PowerSettings.b("global.gameplay.prevent_world_destruction") && world.isEmptyBlock(l.recipientBlock.above())) world.setBlock(l.recipientBlock.above(), Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL); }
        // Removes water source or flowing blocks in the 3×3×3 around the position, up to 16 in
        // total, and remembers each one for returned to restore.
        if (l.trait == TheftTrait.POROUS && l.absorbed.size() < 16 && !PowerSettings.b("global.gameplay.prevent_world_destruction")) for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(position).offset(-1, -1, -1), BlockPos.containing(position).offset(1, 1, 1))) if (world.getBlockState(p).is(Blocks.WATER) && l.absorbed.size() < 16) { l.absorbed.put(p.immutable(), world.getBlockState(p)); world.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }
        if (l.trait == TheftTrait.MAGNET) for (ItemEntity item : world.getEntitiesOfClass(ItemEntity.class, new AABB(position, position).inflate(6 * strength))) TheftPlatform.impulse(item, item.getDeltaMovement().add(position.subtract(item.position()).normalize().scale(.12)));
        // With the 5-tick cadence, a voice replays every 60 ticks and footsteps every 10 ticks.
        // Footsteps play only while an entity recipient moves horizontally; block recipients play
        // them always. Each step also emits a step game event.
        if (l.trait == TheftTrait.VOICE && now - l.lastAction >= 60) { TheftPlatform.storedSound(world, position, l.sound, .8f, 1); l.lastAction = now; }
        if (l.trait == TheftTrait.FOOTSTEP && (recipient == null || motion(recipient).horizontalDistanceSqr() > .001) && now - l.lastAction >= 8) { TheftPlatform.storedSound(world, position, l.sound, .65f, 1); world.gameEvent(GameEvent.STEP, position, GameEvent.Context.of(owner)); l.lastAction = now; }
        // Non-monster mobs within 12×strength blocks path toward the position, except mobs that
        // are themselves SCENT sources.
        if (l.trait == TheftTrait.SCENT) for (Mob mob : world.getEntitiesOfClass(Mob.class, new AABB(position, position).inflate(12 * strength), m -> m.getType().getCategory() != MobCategory.MONSTER)) if (!TheftPhysics.source(mob, TheftTrait.SCENT)) mob.getNavigation().moveTo(position.x, position.y, position.z, 1);
        if (l.trait == TheftTrait.AGGRO && recipient instanceof LivingEntity living) for (UUID id : l.hunters.keySet()) { Entity e = world.getEntity(id); if (e instanceof Mob mob && mob.isAlive()) mob.setTarget(focus(living)); }
        // Outputs signal 15 while any other living entity within 12×strength blocks is moving, and
        // 0 otherwise. Movers glow for 7 ticks when the recipient is a player.
        if (l.trait == TheftTrait.VIBRATION) { boolean moving = false; for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, new AABB(position, position).inflate(12 * strength), e -> !e.getUUID().equals(l.recipient) && motion(e).lengthSqr() > .002)) { moving = true; if (recipient instanceof ServerPlayer) TheftPlatform.applyEffect(e, "glowing", 7, 0); } l.signal = moving ? 15 : 0; if (l.recipientBlock != null) world.updateNeighborsAt(l.recipientBlock, world.getBlockState(l.recipientBlock).getBlock()); }
        // PUSH shoves targets within 1.5 blocks along the loan direction; PULL draws targets
        // within 4 blocks toward the position. Both add 0.25×strength.
        if (l.trait == TheftTrait.PUSH || l.trait == TheftTrait.PULL) for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, new AABB(position, position).inflate(l.trait == TheftTrait.PUSH ? 1.5 : 4), e -> e != recipient && PropertyTheft.allowedTarget(owner, e))) { Vec3 force = l.trait == TheftTrait.PUSH ? l.direction : position.subtract(e.position()).normalize(); TheftPlatform.impulse(e, e.getDeltaMovement().add(force.scale(.25 * strength))); }
        // Burns down 5 heat every 5 ticks, so 100 stored ticks last 100 game ticks. The loan is
        // spent at 0. A quenched recipient pauses the drain.
        if (l.trait == TheftTrait.HEAT && l.resource > 0 && !quenched(l, recipient)) { l.resource = Math.max(0, l.resource - 5); if (recipient != null) ignite(recipient, 40); if (l.recipientBlock != null && !PowerSettings.b("global.gameplay.prevent_world_destruction") && world.isEmptyBlock(l.recipientBlock.above())) world.setBlock(l.recipientBlock.above(), Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL); l.spent = l.resource <= 0; }
        // 200 units drain by 5 per check, which lasts 200 ticks. Each check extends wetUntil by 5.
        // When empty, one wet mark for this recipient replaces any earlier one, so quenching
        // outlasts the loan briefly. It also douses fire nearby and adds 5 air.
        if (l.trait == TheftTrait.LIQUID && l.resource > 0) { l.wetUntil = now + 5; l.resource = Math.max(0, l.resource - 5); if (l.resource == 0) { WET.removeIf(w -> w.dimension.equals(l.dimension) && Objects.equals(w.entity, l.recipient) && Objects.equals(w.block, l.recipientBlock)); WET.add(new Wet(l.dimension, l.recipient, l.recipientBlock, l.wetUntil)); } if (l.recipientBlock != null) { for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, new AABB(position, position).inflate(1.2))) e.clearFire(); BlockPos flame = l.recipientBlock.above(); if (world.getBlockState(flame).is(Blocks.FIRE) && !PowerSettings.b("global.gameplay.prevent_world_destruction")) world.setBlock(flame, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); } if (recipient != null) { recipient.clearFire(); if (recipient instanceof LivingEntity living) living.setAirSupply(Math.min(living.getMaxAirSupply(), living.getAirSupply() + 5)); } FX.particles(world, ParticleTypes.SPLASH, position.x, position.y + 1, position.z, 4, .3, .5, .3, .01); l.spent = l.resource <= 0; }
        // Heat comes from a burning recipient, a burning contact, or magma below. Any of these
        // sets every unobstructed contact alight for 40 ticks.
        if (l.trait == TheftTrait.THERMAL) { List<LivingEntity> near = world.getEntitiesOfClass(LivingEntity.class, contactBounds(l,recipient), e -> e != recipient && PropertyTheft.allowedTarget(owner, e) && contact(world,l,recipient,e)); boolean hot = recipient != null && recipient.getRemainingFireTicks() > 0 || near.stream().anyMatch(e -> e.getRemainingFireTicks() > 0) || world.getBlockState(BlockPos.containing(position).below()).is(Blocks.MAGMA_BLOCK); if (hot) for (LivingEntity e : near) ignite(e, 40); }
        // A SUPPORT or GRAVITY recipient block turns into a falling block when the space under it
        // is empty.
        if (l.recipientBlock != null && (l.trait == TheftTrait.SUPPORT || l.trait == TheftTrait.GRAVITY) && world.isEmptyBlock(l.recipientBlock.below()) && !PowerSettings.b("global.gameplay.prevent_world_destruction")) FallingBlockEntity.fall(world, l.recipientBlock, world.getBlockState(l.recipientBlock));
        // The overlay follows a moving recipient by rebuilding it every 5 ticks and rechecking
        // light at both the previous and the current block.
        if (l.trait == TheftTrait.LIGHT || l.trait == TheftTrait.SUN || l.trait == TheftTrait.MOON) { refreshLighting(); BlockPos lit = BlockPos.containing(position); if (l.litAt != null) world.getLightEngine().checkBlock(l.litAt); world.getLightEngine().checkBlock(lit); l.litAt = lit; }
    }
    /**
     * Run once per tick. It drops expired or unloaded wet marks and replays delayed hits that are
     * due. Removed victims lose their pending hits. resolving stops computeDamage from delaying
     * the replayed hit again.
     */
    public static void tickCommittedDamage() { WET.removeIf(w -> PropertyTheft.level(w.dimension) == null || PropertyTheft.level(w.dimension).getGameTime() >= w.until); for (Delayed d : List.copyOf(DAMAGE)) { if (!d.victim.isRemoved() && d.victim.level().getGameTime() < d.due) continue; DAMAGE.remove(d); if (!d.victim.isAlive() || d.victim.isRemoved()) continue; resolving = true; try { TheftPlatform.hit(d.victim, d.source, d.amount); } finally { resolving = false; } } }
    /**
     * Puts the fire out instead when the entity is wet, fire immune, in water or rain, or holds a
     * LIQUID loan that still has water or is within its wet window. Otherwise it never shortens an
     * existing burn.
     */
    public static void ignite(Entity entity, int ticks) { boolean quenched = wet(entity) || entity.fireImmune() || entity.isInWaterOrRain() || PropertyTheft.loans().stream().anyMatch(x -> x.trait == TheftTrait.LIQUID && entity.getUUID().equals(x.recipient) && x.dimension.equals(TheftPlatform.dimension(entity.level())) && ((x.resource > 0 && !x.spent) || entity.level().getGameTime() < x.wetUntil)); if (quenched) entity.clearFire(); else entity.setRemainingFireTicks(Math.max(ticks, entity.getRemainingFireTicks())); }
    /**
     * Block-aware form: true when the recipient has a wet mark, is fire immune or in water or
     * rain, or shares its recipient with another HEAT_RESIST loan or a LIQUID loan that is still
     * wet.
     */
    public static boolean quenched(TheftLoan l, Entity recipient) { return wet(l) || recipient != null && (recipient.fireImmune() || recipient.isInWaterOrRain()) || PropertyTheft.loans().stream().anyMatch(x -> x != l && x.trait == TheftTrait.HEAT_RESIST && sameRecipient(l,x) || x != l && x.trait == TheftTrait.LIQUID && ((x.resource > 0 && !x.spent) || (PropertyTheft.level(x.dimension) != null && PropertyTheft.level(x.dimension).getGameTime() < x.wetUntil)) && sameRecipient(l,x)); }
    /**
     * Two loans share a recipient only when both are assigned and the dimension, entity and block
     * all match.
     */
    private static boolean sameRecipient(TheftLoan a, TheftLoan b) { return a.assigned() && b.assigned() && a.dimension.equals(b.dimension) && Objects.equals(a.recipient, b.recipient) && Objects.equals(a.recipientBlock, b.recipientBlock); }
    /**
     * Bounces a projectile off a REFLECTIVE target. It returns false to let the normal hit
     * proceed. An entity hit reverses the velocity. A block hit mirrors it across the face normal:
     * v − 2(v·n)n. For example, (1, −1, 0) hitting a top face (0, 1, 0) leaves as (1, 1, 0).
     */
    public static boolean reflect(Projectile projectile, HitResult result) {
        Level world = projectile.level();
        Vec3 outgoing = projectile.getDeltaMovement();
        Entity responsible = null;
        if (result instanceof EntityHitResult entityHit && TheftPhysics.target(entityHit.getEntity(), TheftTrait.REFLECTIVE)) {
            outgoing = outgoing.scale(-1.0);
            responsible = entityHit.getEntity();
        } else if (result instanceof BlockHitResult blockHit && TheftPhysics.target(world, blockHit.getBlockPos(), TheftTrait.REFLECTIVE)) {
            Vec3 normal = Vec3.atLowerCornerOf(blockHit.getDirection().getStep());
            outgoing = outgoing.subtract(normal.scale(2.0 * outgoing.dot(normal)));
            // On the server, the bounced projectile is credited to the borrower of the loan placed
            // on that block.
            if (!world.isClientSide()) for (TheftLoan l : PropertyTheft.loans()) if (l.trait == TheftTrait.REFLECTIVE && l.dimension.equals(TheftPlatform.dimension(world)) && blockHit.getBlockPos().equals(l.recipientBlock)) { responsible = PropertyTheft.borrower(l); break; }
        } else return false;
        // A zero result, such as a projectile with no speed, cannot be re-aimed, so the normal hit
        // proceeds.
        if (outgoing.lengthSqr() < 1.0E-8) return false;
        TheftPlatform.impulse(projectile, outgoing);
        if (responsible != null) projectile.setOwner(responsible);
        // The projectile is moved off the surface by 0.15 plus half its width, so the next tick
        // does not register the same hit again.
        projectile.setPos(result.getLocation().add(outgoing.normalize().scale(.15 + projectile.getBbWidth() * .5)));
        return true;
    }
    /**
     * Identifies live decoys of unspent SHADOW loans on the server.
     */
    public static boolean shadowDecoy(Entity entity) { return entity != null && !entity.level().isClientSide() && entity.isAlive() && PropertyTheft.loans().stream().anyMatch(l -> l.trait == TheftTrait.SHADOW && !l.spent && entity.getUUID().equals(l.decoy) && l.dimension.equals(TheftPlatform.dimension(entity.level()))); }
    /**
     * Target to hand to hunting mobs: the recipient's live shadow decoy if it has one, otherwise
     * the recipient.
     */
    private static LivingEntity focus(LivingEntity recipient) { TheftLoan l = loan(recipient, TheftTrait.SHADOW, false); Entity decoy = l == null ? null : PropertyTheft.entity(l.dimension, l.decoy); return decoy instanceof LivingEntity living && living.isAlive() ? living : recipient; }
    /**
     * Collision shape of the block, falling back to its outline shape for blocks that cannot be
     * collided with.
     */
    private static VoxelShape contactShape(ServerLevel world, BlockPos pos) { BlockState state = world.getBlockState(pos); VoxelShape shape = state.getCollisionShape(world, pos); return shape.isEmpty() ? state.getShape(world, pos) : shape; }
    /**
     * Touch zone: the recipient's box grown by 0.12, or the block's shape bounds grown by 0.08. A
     * block with no shape at all uses a full cube.
     */
    public static AABB contactBounds(TheftLoan l, Entity recipient) {
        if (recipient != null) return recipient.getBoundingBox().inflate(.12);
        ServerLevel world = PropertyTheft.level(l.dimension); VoxelShape shape = contactShape(world, l.recipientBlock);
        return shape.isEmpty() ? new AABB(l.recipientBlock).inflate(.08) : shape.bounds().move(l.recipientBlock).inflate(.08);
    }
    /**
     * For block recipients, the victim must overlap one of the shape's boxes grown by 0.08, not
     * just the overall bounds; it must then also have a clear line to the recipient.
     */
    public static boolean contact(ServerLevel world, TheftLoan l, Entity recipient, LivingEntity victim) {
        if (recipient == null) { VoxelShape shape = contactShape(world, l.recipientBlock); if (!shape.isEmpty() && shape.toAabbs().stream().noneMatch(box -> box.move(l.recipientBlock).inflate(.08).intersects(victim.getBoundingBox()))) return false; }
        return unobstructed(world, l, recipient, victim);
    }
    /**
     * Casts from the victim's centre to the nearest point of the touch zone. It passes when
     * nothing is hit, or when the only thing hit is the recipient block itself.
     */
    public static boolean unobstructed(ServerLevel world, TheftLoan l, Entity recipient, LivingEntity victim) {
        AABB source = contactBounds(l, recipient); Vec3 center = source.getCenter(); AABB target = victim.getBoundingBox(); Vec3 start = target.getCenter();
        Vec3 nearest = new Vec3(Math.max(source.minX, Math.min(source.maxX, start.x)), Math.max(source.minY, Math.min(source.maxY, start.y)), Math.max(source.minZ, Math.min(source.maxZ, start.z)));
        BlockHitResult block = world.clip(new ClipContext(start, nearest, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        return block.getType() == HitResult.Type.MISS || l.recipientBlock != null && block.getBlockPos().equals(l.recipientBlock);
    }
    /**
     * True when the recipient's loan of this trait has a player borrower who may target the other
     * entity.
     */
    private static boolean mayAffect(LivingEntity recipient, TheftTrait trait, LivingEntity other) { TheftLoan l = loan(recipient,trait,false); Entity owner = l == null ? null : PropertyTheft.borrower(l); return owner instanceof ServerPlayer player && PropertyTheft.allowedTarget(player,other); }
    /**
     * Another unspent, assigned loan of the given trait on exactly the same recipient, used to
     * couple FUSE and EXPLOSIVE.
     */
    private static TheftLoan paired(TheftLoan l, TheftTrait type) { return PropertyTheft.loans().stream().filter(x -> x != l && !x.spent && x.trait == type && x.dimension.equals(l.dimension) && Objects.equals(x.recipient, l.recipient) && Objects.equals(x.recipientBlock, l.recipientBlock) && x.assigned()).findFirst().orElse(null); }
    /**
     * Marks the loan spent before exploding, with power resource×strength. It never sets fire and
     * breaks blocks only if destruction is allowed.
     */
    private static void detonate(ServerPlayer owner, TheftLoan l, Vec3 position) {
        ServerLevel world = PropertyTheft.level(l.dimension); if (world == null) return; l.spent = true;
        PowerExplosions.explode(world, "theft", owner.getUUID(), position, (float)(l.resource * TheftCatalogue.strength(l.trait)), false, !PowerSettings.b("global.gameplay.prevent_world_destruction"));
    }
    /**
     * Damage hook: the adjusted amount, with spent loans flushed afterwards in every case.
     */
    public static float damage(LivingEntity victim, DamageSource source, float incoming) { try { return computeDamage(victim,source,incoming); } finally { PropertyTheft.discardSpent(); } }
    private static float computeDamage(LivingEntity victim, DamageSource source, float incoming) {
        // Non-positive amounts and replayed delayed hits pass unchanged, and a reflected
        // projectile deals 0. The raw incoming amount is recorded before any scaling, for IMPACT
        // capture.
        float amount = incoming; if (amount <= 0 || resolving) return amount; if (source.getDirectEntity() instanceof Projectile projectile && reflect(projectile, new EntityHitResult(victim, projectile.position()))) return 0; long now = victim.level().getGameTime(); IMPACTS.put(key(victim), new Impact(incoming, now)); while (IMPACTS.size() > 1024) IMPACTS.remove(IMPACTS.keySet().iterator().next());
        // A HARDNESS recipient takes 35% damage, except when it holds its own hardness together
        // with the carried effect. A drained source takes 140%, so a 10-damage hit becomes 3.5 or
        // 14.
        TheftLoan hardness = loan(victim,TheftTrait.HARDNESS,false); if (TheftPhysics.target(victim,TheftTrait.HARDNESS) && (hardness == null || !victim.getUUID().equals(hardness.source) || hardness.effect.isEmpty())) amount *= .35f; if (TheftPhysics.source(victim,TheftTrait.HARDNESS)) amount *= 1.4f;
        // Soft ground cuts fall damage to 20%. Fire is ignored with HEAT_RESIST or by a drained
        // FLAMMABLE source, cut to 35% on insulation, raised 1.5× for a drained insulation source,
        // and doubled for a FLAMMABLE recipient.
        if (source.is(DamageTypeTags.IS_FALL) && TheftPhysics.surface(victim,TheftTrait.SOFTNESS)) amount *= .2f; if (source.is(DamageTypeTags.IS_FIRE)) { if (TheftPhysics.target(victim,TheftTrait.HEAT_RESIST)||TheftPhysics.source(victim,TheftTrait.FLAMMABLE)) return 0; if (TheftPhysics.surface(victim,TheftTrait.INSULATION)) amount *= .35f; if (TheftPhysics.source(victim,TheftTrait.INSULATION)) amount *= 1.5f; if (TheftPhysics.target(victim,TheftTrait.FLAMMABLE)) amount *= 2; }
        if (source.is(DamageTypeTags.IS_FREEZING)) { if (TheftPhysics.target(victim,TheftTrait.COLD_RESIST)) return 0; if (TheftPhysics.surface(victim,TheftTrait.INSULATION)) amount *= .35f; } if (source.getMsgId().contains("cactus") && TheftBlocks.nearSource(victim, TheftTrait.THORNS)) return 0; if (source.is(DamageTypeTags.IS_LIGHTNING) && TheftPhysics.source(victim,TheftTrait.ELECTRIC)) return 0;
        // Lightning hitting an ELECTRIC recipient, or an entity standing on an ELECTRIC block,
        // arcs half its damage to at most 4 allowed targets within 4 blocks. conducting keeps
        // those arcs from arcing again.
        if (source.is(DamageTypeTags.IS_LIGHTNING) && !conducting && (TheftPhysics.target(victim,TheftTrait.ELECTRIC) || TheftPhysics.surface(victim,TheftTrait.ELECTRIC))) { TheftLoan electric = loan(victim,TheftTrait.ELECTRIC,false); if (electric == null) electric = PropertyTheft.loans().stream().filter(x -> x.trait==TheftTrait.ELECTRIC&&x.dimension.equals(TheftPlatform.dimension(victim.level()))&&x.recipientBlock!=null&&x.recipientBlock.equals(victim.getOnPos())).findFirst().orElse(null); Entity producer = electric == null ? null : PropertyTheft.borrower(electric); if (producer instanceof ServerPlayer owner) { conducting = true; try { int targets = 0; for (LivingEntity other : victim.level().getEntitiesOfClass(LivingEntity.class, victim.getBoundingBox().inflate(4), e -> e != victim && PropertyTheft.allowedTarget(owner,e))) { TheftPlatform.hit(other, source, amount * .5f); if (++targets >= 4) break; } } finally { conducting = false; } } }
        // Hits charge the resonance bank up to 24. The chime pitch rises from 0.8 to 1.8 as the
        // bank fills.
        TheftLoan resonance = loan(victim,TheftTrait.RESONANCE,false); if (resonance != null) { resonance.bank = Math.min(24, resonance.bank + amount); TheftPlatform.storedSound((ServerLevel)victim.level(), victim.position(), "minecraft:block.amethyst_block.chime", .7f, (float)(.8 + Math.min(1, resonance.bank / 24))); }
        // A THORNS recipient deals 2 thorns damage back to a living attacker, if its borrower may
        // target them.
        if (source.getEntity() instanceof LivingEntity attacker) { if (!reacting && TheftPhysics.target(victim,TheftTrait.THORNS) && mayAffect(victim,TheftTrait.THORNS,attacker)) { reacting=true; try { TheftPlatform.hit(attacker, victim.damageSources().thorns(victim), 2); } finally { reacting=false; } } }
        // An IMPACT recipient banks half of the hit (bank capped at 24) and takes the other half.
        // A drained IMPACT source takes only a quarter.
        TheftLoan impact = loan(victim,TheftTrait.IMPACT,false); if (impact != null && !impact.spent) { impact.bank = Math.min(24, impact.bank + amount * .5); amount *= .5f; } if (TheftPhysics.source(victim,TheftTrait.IMPACT)) amount *= .25f;
        // Attacker side: resonance adds min(12, bank×0.5) and an IMPACT bank adds all of itself,
        // each emptied by the swing. IGNITION sets the victim alight and venom spends one charge
        // on an 80-tick poison.
        if (source.getEntity() instanceof LivingEntity attacker) { TheftLoan ring = loan(attacker,TheftTrait.RESONANCE,false); if (ring != null && ring.bank > 0) { amount += Math.min(12, ring.bank*.5); ring.bank = 0; } TheftLoan l = loan(attacker,TheftTrait.IMPACT,false); if (l != null && l.bank > 0 && !l.spent) { amount += l.bank; l.bank = 0; l.spent = true; } if (TheftPhysics.target(attacker,TheftTrait.IGNITION)) ignite(victim,60); TheftLoan venom = loan(attacker,TheftTrait.VENOM,false); if (venom != null && venom.resource > 0) { TheftPlatform.applyEffect(victim, "poison", 80, 0); venom.resource--; venom.spent = venom.resource <= 0; } }
        // A DELAY recipient's hit is queued for the loan's delay and does no damage now, unless
        // the queue already holds 128.
        if (!resolving && TheftPhysics.target(victim,TheftTrait.DELAY)) { TheftLoan l = loan(victim,TheftTrait.DELAY,false); if (l != null && DAMAGE.size() < 128) { DAMAGE.add(new Delayed(victim, source, amount, now + l.delay)); return 0; } } return amount;
    }
    /**
     * Effect hook: blocks a status effect on an entity whose matching trait has been drained.
     */
    public static boolean effectBlocked(LivingEntity e, String id) { return switch (id) { case "resistance" -> TheftPhysics.source(e,TheftTrait.HARDNESS); case "regeneration" -> TheftPhysics.source(e,TheftTrait.REGEN); case "night_vision" -> TheftPhysics.source(e,TheftTrait.NIGHT_VISION); case "fire_resistance" -> TheftPhysics.source(e,TheftTrait.HEAT_RESIST); case "water_breathing" -> TheftPhysics.source(e,TheftTrait.GILLS); case "levitation" -> TheftPhysics.source(e,TheftTrait.LEVITATE); case "invisibility" -> TheftPhysics.source(e,TheftTrait.INVISIBLE); case "glowing" -> TheftPhysics.source(e,TheftTrait.GLOW); default -> false; }; }
    /**
     * Interaction reach gains 2×strength for a REACH recipient and loses 1.5 for a drained source,
     * but never drops below 1.5. The result then passes through JudgeRuntime gravity.
     */
    public static double attribute(LivingEntity entity, String id, double amount) { double result = TheftStats.attribute(entity, id, amount); if (id.contains("entity_interaction_range") || id.contains("entity_reach") || id.contains("block_interaction_range") || id.contains("block_reach")) { if (TheftPhysics.target(entity, TheftTrait.REACH)) result += 2 * TheftCatalogue.strength(TheftTrait.REACH); if (TheftPhysics.source(entity, TheftTrait.REACH)) result = Math.max(1.5, result - 1.5); } return JudgeRuntime.gravity(entity, id, result); }
    /**
     * Returns the colour paired with the first dye-name prefix. "light_blue_" and "light_gray_"
     * never match the plain "blue_" or "gray_" prefixes. For example, "red_wool" takes the entry
     * paired with "red", and unprefixed ids get the fallback.
     */
    public static int color(String id) { String[] names = {"white","orange","magenta","light_blue","yellow","lime","pink","gray","light_gray","cyan","purple","blue","brown","green","red","black"}; int[] colors = {0xfff9fffe,0xfff9801d,0xffc74ebd,0xff3ab3da,0xfffed83d,0xff80c71f,0xfff38baa,0xff474f52,0xff9d9d97,0xff169c9c,0xff8932b8,0xff3c44aa,0xff835432,0xff5e7c16,0xffb02e26,0xff1d1d21}; for (int i=0;i<names.length;i++) if (id.startsWith(names[i]+"_")) return colors[i]; return 0xffe0cf9d; }
    /**
     * Drops every cache, queue and overlay entry at once; loans themselves are untouched.
     */
    public static void clear() { MOTION.clear(); IMPACTS.clear(); SOUNDS.clear(); DAMAGE.clear(); WET.clear(); EMISSION = Map.of(); }
    private TheftProperties() {}
}
