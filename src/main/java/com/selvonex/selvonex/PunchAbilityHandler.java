/*
 * Runs the server side of the punch power: three key abilities, the effects for a charged super
 * jump, stacking strength and speed tiers, and passive damage and fall immunity. Key packets enter
 * through handlePacket and are routed by ability type. Serious punches and thrown table blocks are
 * queued in static lists that onServerTick advances once per server tick. BUFF_TIERS holds each
 * player's tiers, and syncStackingBuffs turns them into effects, so tier changes, login and
 * respawn all pass through it. TABLE_FLIP_IMMUNE_USERS holds an owner only while that owner's
 * impact explosion runs, so that onIncomingDamage can cancel the damage, and all static state is
 * cleared when the server stops.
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex")
public class PunchAbilityHandler {

    /**
     * True for air, for any block holding fluid (waterlogged blocks included, since their fluid
     * state is non-empty) and for blocks reported as liquid; the shockwave, the table flip and the
     * surface search all use it to skip blocks that must not be moved.
     */
    private static boolean isLiquidOrEmpty(BlockState state) {
        return state.isAir() || !state.getFluidState().isEmpty() || state.liquid();
    }

    /**
     * Dust particle shared by the super-jump ring and the table-flip ring, built once and reused
     * for every effect.
     */
    private static final DustParticleOptions PUNCH_DUST =
            new DustParticleOptions(ARGB.colorFromFloat(1.0F, 0.8F, 0.7F, 0.5F), 1.8F);

    /**
     * Per-player tiers as a two-slot array, where index 0 is the strength tier and index 1 the
     * speed tier. Entries are created on the first X press and are dropped only by
     * revokePunchPower, stopActivity("buff") and clearServer, so tiers persist across logout and
     * death and are reapplied by syncStackingBuffs.
     */
    private static final java.util.Map<java.util.UUID, int[]> BUFF_TIERS = new java.util.HashMap<>();

    // Owners shielded from damage while their own table-flip explosion goes off
    private static final Set<UUID> TABLE_FLIP_IMMUNE_USERS = new HashSet<>();

    /**
     * One serious punch in flight. Origin, direction and the caster's block are frozen at cast
     * time, so the wave keeps its course even if the caster moves or turns; range, radius and
     * duration are also read once per punch, at construction.
     */
    private static class ActiveSeriousPunch {
        final UUID ownerId;
        final ServerLevel level;
        final Vec3 eyePos;
        final Vec3 look;
        final BlockPos playerPos;
        final double maxRange = PowerSettings.d("punch.general.max_range_maxrange");
        final double radius = PowerSettings.d("punch.general.radius_radius");
        final int totalTicks = PowerSettings.i("punch.general.total_ticks_totalticks");
        /**
         * Advanced once per server tick by tickSeriousPunches; the punch is removed when it
         * reaches totalTicks.
         */
        int currentTick = 0;
        /**
         * UUIDs of entities this punch has already hit; the hit boxes of successive ticks overlap,
         * so without this set a target would be damaged on several ticks.
         */
        final Set<UUID> damagedEntities = new HashSet<>();

        ActiveSeriousPunch(UUID ownerId, ServerLevel level, Vec3 eyePos, Vec3 look, BlockPos playerPos) {
            this.ownerId = ownerId;
            this.level = level;
            this.eyePos = eyePos;
            this.look = look;
            this.playerPos = playerPos;
        }
    }

    /**
     * Punches advanced each server tick; one player can own several at once, because handleZKey
     * appends without checking for an existing entry.
     */
    private static final java.util.List<ActiveSeriousPunch> ACTIVE_PUNCHES = new java.util.ArrayList<>();

    /**
     * Falling block registered through trackTable and looked up by entity UUID each tick, since
     * the entity itself is not held; owner is the player whom hit checks ignore and who is
     * shielded from the resulting explosion.
     */
    private static class FallingTableBlock {
        final UUID entityId;
        final ServerLevel level;
        final UUID owner;
        /**
         * Counts the ticks this entry has been tracked while moving and is compared with the
         * timeout, so a block that never hits anything still explodes.
         */
        int age = 0;

        FallingTableBlock(UUID entityId, ServerLevel level, UUID owner) {
            this.entityId = entityId;
            this.level = level;
            this.owner = owner;
        }
    }

    /**
     * Filled only by trackTable and drained by tickFallingTableBlocks once the entity is gone or
     * has exploded.
     */
    private static final java.util.List<FallingTableBlock> FALLING_TABLE_BLOCKS = new java.util.ArrayList<>();

    /**
     * Routes ability type 1 to the Z handler, 2 to the X handler and 3 to the C handler; any other
     * value is ignored because the switch has no default. The sneaking flag selects each key's
     * alternate mode and is not passed to C.
     */
    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        switch (payload.abilityType()) {
            case 1 -> handleZKey(player, payload.sneaking());
            case 2 -> handleXKey(player, payload.sneaking());
            case 3 -> handleCKey(player);
        }
    }

    /**
     * Effects only: the ring radii and the burst count scale linearly with charge, so a charge of
     * 0.5 gives a smoke ring of radius 2.0, a dust ring of radius 3.0 and a burst count of
     * (int)8.0 = 8. Resetting fall distance clears any fall accumulated before the jump.
     */
    public static void handleSuperJumpPacket(ServerPlayer player, float charge) {
        ServerLevel level = player.level();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        FX.ring(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.1, z, 4.0 * charge, 40, 0.8, 0.15);
        FX.ring(level, PUNCH_DUST, x, y + 0.1, z, 6.0 * charge, 56, 1.0, 0.2);
        FX.burst(level, ParticleTypes.EXPLOSION, x, y, z, (int)(16 * charge), 0.6);
        PowerAudio.sound("punch.jump", 2, level, x, y, z, 3.0f, 0.7f);
        player.resetFallDistance();
    }

    /**
     * Grants infinite resistance (the -1 duration) when both the passives setting and the
     * resistance setting are on. Either way, it tells the client the power is active and reapplies
     * the stored tiers; with passives off, the early return skips only the resistance.
     */
    public static void applyPermanentPunchBuffs(ServerPlayer player) {
        if (!PowerSettings.b("punch.general.passives_enabled")) {
            PacketDistributor.sendToPlayer(player, new PunchStatePacket(true));
            syncStackingBuffs(player);
            return;
        }
        if (PowerSettings.b("punch.general.damage_resistance_enabled")) {
            PowerEffects.add(player, "punch", new MobEffectInstance(MobEffects.RESISTANCE, -1, PowerSettings.i("punch.general.apply_permanent_punch_buffs_damage_resistance_amplifier"), false, false, true));
        }
        PacketDistributor.sendToPlayer(player, new PunchStatePacket(true));
        syncStackingBuffs(player);
    }

    /**
     * Undoes what the power grants for this player: stops the serious-punch visual for watchers,
     * clears table-flip immunity, removes the three effects added under the punch source, forgets
     * the tiers and tells the client the power is gone.
     */
    public static void revokePunchPower(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new SeriousPunchVisualPacket(player.getUUID(), false, Vec3.ZERO, Vec3.ZERO)
        );
        TABLE_FLIP_IMMUNE_USERS.remove(player.getUUID());
        PowerEffects.remove(player, "punch", MobEffects.RESISTANCE);
        PowerEffects.remove(player, "punch", MobEffects.STRENGTH);
        PowerEffects.remove(player, "punch", MobEffects.SPEED);
        BUFF_TIERS.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new PunchStatePacket(false));
    }

    /**
     * Z key: with sneaking it fires the ground shockwave at once; without sneaking it queues a
     * serious punch. Exhaustion.start is checked first under the key for the chosen mode, and a
     * false result aborts before any effect.
     */
    private static void handleZKey(ServerPlayer player, boolean sneaking) {
        if (!Exhaustion.start(player, sneaking ? "punch.shockwave" : "punch.serious")) return;

        ServerLevel level = player.level();

        if (sneaking) {
            double px = player.getX();
            double py = player.getY();
            double pz = player.getZ();

            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    player,
                    new GroundShockwaveVisualPacket(
                            UUID.randomUUID(),
                            player.getUUID(),
                            player.position(),
                            level.getGameTime()
                    )
            );
            PowerAudio.sound("punch.shockwave", 2, level, px, py, pz, 8.0f, 0.5f);

            // Candidates come from a box around the caster and are then filtered by true distance,
            // so the hit area is a sphere rather than the box with its corners; the caster is
            // excluded by the filter.
            AABB waveArea = player.getBoundingBox().inflate(PowerSettings.d("punch.shockwave.handle_zkey_hit_radius"));
            for (LivingEntity target : PowerSettings.entities("punch", player.getUUID(), level, LivingEntity.class, waveArea, e -> e != player)) {
                double dist = target.distanceTo(player);
                if (dist <= PowerSettings.d("punch.shockwave.handle_zkey_if")) {
                    target.hurt(level.damageSources().playerAttack(player), PowerSettings.f("punch.shockwave.handle_zkey_damage"));
                    // Knockback points straight away from the caster, is scaled horizontally and
                    // gets a fixed upward part; setDeltaMovement replaces the target's motion
                    // rather than adding to it.
                    Vec3 knock = target.position().subtract(player.position()).normalize()
                            .scale(PowerSettings.d("punch.shockwave.handle_zkey_movement_force"))
                            .add(0, PowerSettings.d("punch.shockwave.handle_zkey_movement_force_2"), 0);
                    target.setDeltaMovement(knock);
                    target.needsSync = true;
                }
            }

            // First pass: a ring of columns whose horizontal distance lies between two configured
            // bounds, inside a fixed 51 by 51 square around the caster's block. Each column is
            // scanned upward from two below to four above the caster's feet, and only the lowest
            // solid block with air above it is launched, after which the break ends the scan, so
            // each column throws at most one block.
            BlockPos center = player.blockPosition();
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            BlockPos.MutableBlockPos belowPos = new BlockPos.MutableBlockPos();
            RandomSource rnd = level.getRandom();

            for (int dx = -25; dx <= 25; dx++) {
                for (int dz = -25; dz <= 25; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d >= PowerSettings.d("punch.shockwave.handle_zkey_if_2") && d <= PowerSettings.d("punch.shockwave.handle_zkey_if_3")) {
                        for (int dy = -2; dy <= 4; dy++) {
                            mpos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                            BlockState state = level.getBlockState(mpos);

                            if (PowerSettings.b("punch.shockwave.modify_blocks") && !isLiquidOrEmpty(state)
                                    && !state.is(Blocks.BEDROCK)
                                    && !state.is(Blocks.OBSIDIAN)
                                    && level.getBlockState(mpos.above()).isAir()) {

                                // The block flies outward along its column's horizontal direction,
                                // since dx/d and dz/d form a unit vector from the caster, with a
                                // randomized upward speed; for dx=3 and dz=4, d is 5 and the
                                // direction is (0.6, 0.8).
                                FallingBlockEntity fb = FallingBlockEntity.fall(level, mpos.immutable(), state);
                                fb.setDeltaMovement(
                                        (dx / d) * PowerSettings.d("punch.shockwave.handle_zkey_setDeltaMovement"),
                                        PowerSettings.d("punch.shockwave.handle_zkey_setDeltaMovement_2") + rnd.nextDouble() * PowerSettings.d("punch.shockwave.handle_zkey_nextDouble"),
                                        (dz / d) * PowerSettings.d("punch.shockwave.handle_zkey_nextDouble_2")
                                );
                                fb.needsSync = true;
                                break;
                            }
                        }
                    }
                }
            }

            // Second pass: every column inside a disk whose squared radius is the product of two
            // configured values, scanned from two below to 24 above the caster. Only blocks with
            // air directly below them, and leaves, flowers or crops, are cleared and spawned again
            // as falling entities.
            for (int dx = -25; dx <= 25; dx++) {
                for (int dz = -25; dz <= 25; dz++) {
                    if (dx * dx + dz * dz <= PowerSettings.i("punch.shockwave.handle_zkey_if_4") * PowerSettings.i("punch.shockwave.handle_zkey_if_5")) {
                        for (int dy = -2; dy <= 24; dy++) {
                            mpos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                            BlockState state = level.getBlockState(mpos);
                            if (!state.isAir()
                                    && !isLiquidOrEmpty(state)
                                    && !state.is(Blocks.BEDROCK)
                                    && !state.is(Blocks.BARRIER)) {

                                belowPos.set(mpos.getX(), mpos.getY() - 1, mpos.getZ());
                                boolean airBelow = level.getBlockState(belowPos).isAir();
                                boolean isLeavesOrFoliage = state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS);

                                if (PowerSettings.b("punch.shockwave.modify_blocks") && (airBelow || isLeavesOrFoliage)) {
                                    // The source block becomes air with client updates only, so
                                    // neighbours get no block update; the state captured before is
                                    // what the falling entity carries.
                                    PowerSettings.setBlock("punch.shockwave.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

                                    FallingBlockEntity fb = FallingBlockEntity.fall(level, mpos.immutable(), state);
                                    // The horizontal components are random offsets around a
                                    // configured centre, and the vertical component is negated, so
                                    // it points down when the configured values are positive.
                                    fb.setDeltaMovement(
                                            (rnd.nextDouble() - PowerSettings.d("punch.shockwave.handle_zkey_nextDouble_3")) * PowerSettings.d("punch.shockwave.handle_zkey_nextDouble_4"),
                                            -PowerSettings.d("punch.shockwave.handle_zkey_nextDouble_5") - rnd.nextDouble() * PowerSettings.d("punch.shockwave.handle_zkey_nextDouble_6"),
                                            (rnd.nextDouble() - PowerSettings.d("punch.shockwave.handle_zkey_nextDouble_7")) * PowerSettings.d("punch.shockwave.handle_zkey_nextDouble_8")
                                    );
                                    fb.needsSync = true;
                                }
                            }
                        }
                    }
                }
            }
            player.sendSystemMessage(Component.literal("§6§lSerious Shockwave unleashed!"));
            return;
        }

        // Serious punch: only the cast is recorded here, while carving and damage happen over the
        // following ticks in tickSeriousPunches, using the eye position and look vector captured
        // now.
        Vec3 eyePos = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockPos playerPos = player.blockPosition();

        ACTIVE_PUNCHES.add(new ActiveSeriousPunch(player.getUUID(), level, eyePos, look, playerPos));

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new SeriousPunchVisualPacket(player.getUUID(), true, eyePos, look)
        );
        PowerAudio.sound("punch.serious", 2, level, player.getX(), player.getY(), player.getZ(), 12.0f, 0.5f);

        player.sendSystemMessage(Component.literal("§c§lSERIOUS PUNCH!"));
    }

    /**
     * Advances every queued punch by one slice. For tick t, the slice runs from t/totalTicks to
     * (t+1)/totalTicks of maxRange; with maxRange 60 and totalTicks 20, each tick covers 3 blocks
     * and tick 4 spans 12 to 15. The start is raised to at least 2, so a slice ending below 2
     * carves nothing: with 40 ticks, tick 0 ends at 1.5 and its loop never runs.
     */
    private static void tickSeriousPunches() {
        if (ACTIVE_PUNCHES.isEmpty()) return;

        Iterator<ActiveSeriousPunch> it = ACTIVE_PUNCHES.iterator();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            ActiveSeriousPunch punch = it.next();
            ServerLevel level = punch.level;
            double startDist = ((double) punch.currentTick / punch.totalTicks) * punch.maxRange;
            double endDist = ((double) (punch.currentTick + 1) / punch.totalTicks) * punch.maxRange;
            double actualStart = Math.max(2.0, startDist);

            // Point along the look ray used for the sound and as the centre of the entity hit box;
            // its distance is the slice start plus the slice end, times a configured factor.
            Vec3 waveFront = punch.eyePos.add(punch.look.scale((actualStart + endDist) * PowerSettings.d("punch.serious.tick_serious_punches_movement_force")));

            // Plays a sound on every other tick, with pitch rising 0.05 per tick, so tick 10 plays
            // at pitch 1.0.
            if (punch.currentTick % 2 == 0) {
                PowerAudio.sound("punch.serious", 2, level, waveFront.x, waveFront.y, waveFront.z, 8.0f, 0.5f + (punch.currentTick * 0.05f));
            }

            int r = (int) Math.ceil(punch.radius);
            double radSq = punch.radius * punch.radius;

            // Spheres of punch.radius are carved at 2-block steps through the slice, so
            // consecutive spheres overlap whenever the radius is above 1. Each integer offset in
            // the cube of side 2r+1 is kept only if its squared length is within radSq.
            for (double d = actualStart; d <= endDist; d += 2.0) {
                Vec3 center = punch.eyePos.add(punch.look.scale(d));
                int bx = (int) Math.floor(center.x);
                int by = (int) Math.floor(center.y);
                int bz = (int) Math.floor(center.z);

                for (int x = -r; x <= r; x++) {
                    for (int y = -r; y <= r; y++) {
                        for (int z = -r; z <= r; z++) {
                            if (x * x + y * y + z * z <= radSq) {
                                mpos.set(bx + x, by + y, bz + z);

                                Vec3 toBlock = new Vec3(mpos.getX() + PowerSettings.d("punch.serious.tick_serious_punches_getX") - punch.eyePos.x,
                                        mpos.getY() + PowerSettings.d("punch.serious.tick_serious_punches_getY") - punch.eyePos.y,
                                        mpos.getZ() + PowerSettings.d("punch.serious.tick_serious_punches_getZ") - punch.eyePos.z);

                                // Skips blocks whose offset from the eye projects onto the look
                                // direction no further than the configured threshold, so the
                                // sphere near the caster does not cut backwards.
                                if (toBlock.dot(punch.look) <= PowerSettings.d("punch.serious.tick_serious_punches_dot")) continue;

                                // Keeps blocks at or below the caster's starting level that lie
                                // within a squared-distance limit of that block, leaving the
                                // ground under and around where the caster stood.
                                if (mpos.getY() <= punch.playerPos.getY() && mpos.distSqr(punch.playerPos) <= PowerSettings.i("punch.serious.tick_serious_punches_distSqr")) {
                                    continue;
                                }

                                BlockState st = level.getBlockState(mpos);
                                // Air is skipped and bedrock and barriers are never removed; any
                                // other block becomes air with client-only updates.
                                if (!st.isAir() && !st.is(Blocks.BEDROCK) && !st.is(Blocks.BARRIER)) {
                                    PowerSettings.setBlock("punch.serious.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                            }
                        }
                    }
                }
            }

            // Entity box around the wave front, padded 2 blocks beyond the radius on every side;
            // the boxes of neighbouring ticks overlap, which damagedEntities accounts for.
            AABB sliceBox = new AABB(
                    waveFront.x - punch.radius - 2.0, waveFront.y - punch.radius - 2.0, waveFront.z - punch.radius - 2.0,
                    waveFront.x + punch.radius + 2.0, waveFront.y + punch.radius + 2.0, waveFront.z + punch.radius + 2.0
            );

            // The owner is null if the caster is no longer in this level; damage then uses a
            // generic source, and the e != owner check in the filter excludes nothing.
            Player owner = level.getPlayerByUUID(punch.ownerId);

            for (LivingEntity target : PowerSettings.entities("punch", punch.ownerId, level, LivingEntity.class, sliceBox, e -> e != owner && e.isAlive())) {
                if (punch.damagedEntities.contains(target.getUUID())) continue;

                Vec3 toTarget = target.getEyePosition().subtract(punch.eyePos);
                // Applies the same forward test as for blocks, measured to the target's eyes;
                // targets below the caster's starting level and close to it are then spared,
                // matching the protected ground.
                if (toTarget.dot(punch.look) <= PowerSettings.d("punch.serious.tick_serious_punches_dot_2")) continue;
                if (target.getY() < punch.playerPos.getY() - PowerSettings.d("punch.serious.tick_serious_punches_getY_2") && target.distanceToSqr(punch.playerPos.getX(), punch.playerPos.getY(), punch.playerPos.getZ()) <= PowerSettings.i("punch.serious.tick_serious_punches_getZ_2")) continue;

                // The target is marked before hurt, so this punch never hits it twice even if it
                // stays inside later boxes. Knockback replaces its motion with the scaled look
                // direction plus 1 upward.
                punch.damagedEntities.add(target.getUUID());
                target.hurt(owner != null ? level.damageSources().playerAttack(owner) : level.damageSources().generic(), PowerSettings.f("punch.serious.tick_serious_punches_damage"));
                target.setDeltaMovement(punch.look.scale(PowerSettings.d("punch.serious.tick_serious_punches_movement_force_2")).add(0, 1, 0));
                target.needsSync = true;
            }

            // Removal goes through the iterator, so the other punches in the list still advance
            // this tick.
            punch.currentTick++;
            if (punch.currentTick >= punch.totalTicks) {
                it.remove();
            }
        }
    }

    /**
     * X key changes both tiers by their own steps: sneaking lowers them to a floor of 0 with no
     * Exhaustion check, while a normal press needs Exhaustion.start and raises them to at most
     * maximum_tier. With a step of 1 and a maximum of 3, presses take strength through 0, 1, 2, 3,
     * 3, and a sneaking press from 3 gives 2. The array is changed in place, so the map entry
     * holds the new values.
     */
    private static void handleXKey(ServerPlayer player, boolean sneaking) {
        UUID id = player.getUUID();
        int[] tiers = BUFF_TIERS.computeIfAbsent(id, k -> new int[]{0, 0});

        if (sneaking) {
            tiers[0] = Math.max(0, tiers[0] - PowerSettings.i("punch.buff.strength_step"));
            tiers[1] = Math.max(0, tiers[1] - PowerSettings.i("punch.buff.speed_step"));
            player.sendSystemMessage(Component.literal("§ePower Suppressed! §cStrength: +" + tiers[0] + " | Speed: +" + tiers[1]));
        } else {
            if (!Exhaustion.start(player, "punch.buff")) return;

            tiers[0] = Math.min(PowerSettings.i("punch.buff.maximum_tier"), tiers[0] + PowerSettings.i("punch.buff.strength_step"));
            tiers[1] = Math.min(PowerSettings.i("punch.buff.maximum_tier"), tiers[1] + PowerSettings.i("punch.buff.speed_step"));
            player.sendSystemMessage(Component.literal("§c§lPower Boosted! §cStrength: +" + tiers[0] + " | Speed: +" + tiers[1]));
            PowerAudio.sound("punch.buff", 0, player.level(), player.getX(), player.getY(), player.getZ(), 1.0f, 1.6f);
        }

        // Applied in both modes, so a suppressing press lowers or removes the effects at once; the
        // boost visual is sent only when raising and carries the new strength tier.
        syncStackingBuffs(player);

        if (!sneaking) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    player,
                    new PowerBoostVisualPacket(
                            UUID.randomUUID(),
                            id,
                            player.position(),
                            player.level().getGameTime(),
                            tiers[0]
                    )
            );
        }
    }

    private static void syncStackingBuffs(ServerPlayer player) {
        int[] tiers = BUFF_TIERS.getOrDefault(player.getUUID(), new int[]{0, 0});
        if (tiers[0] > 0) {
            PowerEffects.add(player, "punch", new MobEffectInstance(MobEffects.STRENGTH, -1, tiers[0] - 1, false, false, true));
        } else {
            PowerEffects.remove(player, "punch", MobEffects.STRENGTH);
        }

        if (tiers[1] > 0) {
            PowerEffects.add(player, "punch", new MobEffectInstance(MobEffects.SPEED, -1, tiers[1] - 1, false, false, true));
        } else {
            PowerEffects.remove(player, "punch", MobEffects.SPEED);
        }
    }

    /**
     * C key, table flip. The modify_blocks setting is tested before Exhaustion.start, so that call
     * is never reached while block changes are off.
     */
    private static void handleCKey(ServerPlayer player) {
        if (!PowerSettings.b("punch.table_flip.modify_blocks")) return;
        if (!Exhaustion.start(player, "punch.table_flip")) return;

        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        RandomSource rnd = level.getRandom();

        int radius = PowerSettings.i("punch.table_flip.handle_ckey_radius");
        int liftedCount = 0;

        double px = player.getX();
        double py = player.getY();
        double pz = player.getZ();

        PowerAudio.sound("punch.table_flip", 2, level, px, py, pz, 10.0f, 0.5f);
        FX.ring(level, PUNCH_DUST, px, py + 0.5, pz, 40.0, 160, 2.5, 0.3);

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        // Each column in a disk of the configured radius is lifted only if a random roll does not
        // exceed the configured threshold.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) {
                    if (rnd.nextDouble() > PowerSettings.d("punch.table_flip.handle_ckey_nextDouble")) continue;

                    // WORLD_SURFACE gives the Y just above the highest non-air block, hence the
                    // minus one; the loop then walks down through air and fluid to the first solid
                    // block, stopping at the world's minimum height.
                    int topY = level.getHeight(Heightmap.Types.WORLD_SURFACE, center.getX() + x, center.getZ() + z) - 1;
                    mpos.set(center.getX() + x, topY, center.getZ() + z);

                    while (topY > level.getMinY() && isLiquidOrEmpty(level.getBlockState(mpos))) {
                        topY--;
                        mpos.set(center.getX() + x, topY, center.getZ() + z);
                    }

                    BlockState state = level.getBlockState(mpos);
                    // Bedrock, barriers and the mod's invisible bedrock are never moved. A block
                    // goes up by a base lift height plus a random extra, only into air, and is
                    // counted only when MovingBlocks.relocate reports success.
                    if (PowerSettings.b("punch.table_flip.modify_blocks") && !isLiquidOrEmpty(state) && !state.is(Blocks.BEDROCK) && !state.is(Blocks.BARRIER) && !state.is(ExampleMod.INVISIBLE_BEDROCK.get())) {
                        int liftHeight = PowerSettings.i("punch.table_flip.handle_ckey_liftHeight") + rnd.nextInt(PowerSettings.i("punch.table_flip.handle_ckey_liftHeight_2"));
                        BlockPos targetPos = mpos.above(liftHeight);

                        if (level.getBlockState(targetPos).isAir() && MovingBlocks.relocate(level, mpos, targetPos)) {
                            // Hands the lifted block to PowerWorldData with the caster as owner
                            // and a randomized delay; activity and stopActivity for table_flip
                            // consult and release this same data.
                            PowerWorldData.get(level).fallLater(level, targetPos.immutable(), player.getUUID(), PowerSettings.i("punch.table_flip.handle_ckey_getUUID") + rnd.nextInt(PowerSettings.i("punch.table_flip.handle_ckey_nextInt")));
                            liftedCount++;
                        }
                    }
                }
            }
        }

        // The cast packet is sent only if at least one block moved.
        if (liftedCount > 0) {
            PhysicalCastPacket.send(player, 3);
        }

        player.sendSystemMessage(Component.literal("§6§lSERIOUS TABLE FLIP! §eLevitated " + liftedCount + " blocks for 30 seconds!"));
    }

    /**
     * Starts tracking a thrown falling block for tickFallingTableBlocks; only its UUID and level
     * are stored, so the entity is looked up again every tick.
     */
    static void trackTable(FallingBlockEntity block, ServerLevel level, UUID owner) {
        FALLING_TABLE_BLOCKS.add(new FallingTableBlock(block.getUUID(), level, owner));
    }

    /**
     * Each tick, every tracked block is dropped if its entity is gone, skipped if it is not moving
     * as a projectile, left to fly if it has not hit anything, or else exploded and removed.
     */
    private static void tickFallingTableBlocks() {
        if (FALLING_TABLE_BLOCKS.isEmpty()) return;

        Iterator<FallingTableBlock> it = FALLING_TABLE_BLOCKS.iterator();

        while (it.hasNext()) {
            FallingTableBlock ftb = it.next();
            ftb.age++;

            ServerLevel level = ftb.level;
            Entity entity = level.getEntity(ftb.entityId);

            if (!(entity instanceof FallingBlockEntity fb) || !fb.isAlive()) {
                it.remove();
                continue;
            }

            // time is reset every tick so the falling entity's own lifetime counter never
            // advances, and turning dropItem off means it leaves no item behind.
            fb.time = 1;
            fb.dropItem = false;

            // Blocks that JudgeRuntime does not report as moving projectiles are skipped; while
            // one is held, the age increment is undone so that holding does not count toward the
            // timeout.
            if (!JudgeRuntime.movingProjectile(fb, ftb.owner)) {
                if (JudgeRuntime.held(fb)) ftb.age--;
                continue;
            }

            Vec3 currentPos = fb.position();
            Vec3 vel = fb.getDeltaMovement();
            Vec3 nextPos = currentPos.add(vel);

            // Casts a ray from the current position to where this tick's velocity would carry the
            // block, against block colliders and ignoring fluids, to catch impacts a fast block
            // would pass through in one step.
            HitResult blockHit = level.clip(new ClipContext(
                    currentPos,
                    nextPos,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    fb
            ));

            // Entities near the swept path count as hits, excluding the owner and dead entities.
            AABB scanBox = fb.getBoundingBox()
                    .expandTowards(vel)
                    .inflate(PowerSettings.d("punch.table_flip.tick_falling_table_blocks_hit_radius"));

            List<LivingEntity> hits = PowerSettings.entities(
                    "punch",
                    ftb.owner,
                    level,
                    LivingEntity.class,
                    scanBox,
                    e -> !e.getUUID().equals(ftb.owner) && e.isAlive()
            );

            // Flight ends on any of these: a block on the ray, a nearby entity, the ground or
            // collision flags, sitting inside a solid block, or age past the timeout.
            boolean impacted = blockHit.getType() != HitResult.Type.MISS
                    || !hits.isEmpty()
                    || fb.onGround()
                    || fb.verticalCollision
                    || fb.horizontalCollision
                    || level.getBlockState(fb.blockPosition()).isSolid()
                    || ftb.age > PowerSettings.i("punch.table_flip.tick_falling_table_blocks_tickFallingTableBlocks");

            if (!impacted) {
                continue;
            }

            // The explosion goes at the ray's hit point when there is one, and otherwise where the
            // block is now.
            Vec3 impactPos = blockHit.getType() != HitResult.Type.MISS
                    ? blockHit.getLocation()
                    : currentPos;

            // The owner's motion is saved before the explosion and restored after it, undoing any
            // knockback from their own blast; ExplosionInteraction.NONE leaves terrain intact.
            Player ownerPlayer = level.getPlayerByUUID(ftb.owner);
            Vec3 prevMotion = ownerPlayer != null ? ownerPlayer.getDeltaMovement() : null;

            // The owner is immune only for the explode call, and finally removes them even if the
            // explosion throws, so they are never left immune.
            TABLE_FLIP_IMMUNE_USERS.add(ftb.owner);
            try {
                level.explode(
                        ownerPlayer,
                        impactPos.x,
                        impactPos.y,
                        impactPos.z,
                        PowerSettings.f("punch.table_flip.tick_falling_table_blocks_explode"),
                        Level.ExplosionInteraction.NONE
                );
            } finally {
                TABLE_FLIP_IMMUNE_USERS.remove(ftb.owner);
            }

            if (ownerPlayer != null && prevMotion != null) {
                ownerPlayer.setDeltaMovement(prevMotion);
                ownerPlayer.syncVelocity = true;
            }

            FX.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, fb.getBlockState()), impactPos.x, impactPos.y, impactPos.z, 8, 0.25);

            // The falling entity may already have placed its block at its own position or the one
            // below; a block of the same type there is cleared before the entity is discarded.
            BlockPos bpos = fb.blockPosition();
            if (level.getBlockState(bpos).is(fb.getBlockState().getBlock())) {
                PowerSettings.setBlock("punch.table_flip.modify_blocks", level, bpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }

            BlockPos belowPos = bpos.below();
            if (level.getBlockState(belowPos).is(fb.getBlockState().getBlock())) {
                PowerSettings.setBlock("punch.table_flip.modify_blocks", level, belowPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }

            fb.discard();
            it.remove();
        }
    }

    /**
     * Applies only to players with punch power while passives are on. Damage is cancelled when the
     * player is in the table-flip immunity set, when the player is the source's entity, or when
     * the direct entity is a falling block or the message id is fallingBlock; all other damage
     * passes through.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get())) return;
        if (!PowerSettings.b("punch.general.passives_enabled")) return;

        DamageSource src = event.getSource();

        if (TABLE_FLIP_IMMUNE_USERS.contains(player.getUUID()) || src.getEntity() == player) {
            event.setCanceled(true);
            return;
        }

        if (src.is(DamageTypeTags.IS_EXPLOSION) && src.getEntity() == player) {
            event.setCanceled(true);
            return;
        }

        if (!(src.getDirectEntity() instanceof FallingBlockEntity) && !src.getMsgId().equals("fallingBlock")) {
            return;
        }

        event.setCanceled(true);
    }

    /**
     * Before each tick, players with punch power and passives on have their fall distance cleared
     * while PowerActivity.fallImmune holds, so landing deals no fall damage.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get())) return;
        if (!PowerSettings.b("punch.general.passives_enabled")) return;
        if (PowerActivity.fallImmune(player)) {
            player.resetFallDistance();
        }
    }

    /**
     * After each server tick, advances both queues once, punches before thrown blocks.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickSeriousPunches();
        tickFallingTableBlocks();
    }

    /**
     * Logout clears only the immunity set; the tiers in BUFF_TIERS and any queued punches remain.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TABLE_FLIP_IMMUNE_USERS.remove(event.getEntity().getUUID());
    }

    /**
     * Sends the stored power flag, then reapplies the passives; applyPermanentPunchBuffs sends the
     * true state again and restores the tiers kept in BUFF_TIERS.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean hasPunch = ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get());
        PacketDistributor.sendToPlayer(player, new PunchStatePacket(hasPunch));
        if (hasPunch) {
            applyPermanentPunchBuffs(player);
        }
    }

    /**
     * Works as on login: effects are lost on death, so respawn reapplies the resistance and the
     * stacking tiers.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean hasPunch = ModAttachments.get(player, ModAttachments.HAS_PUNCH_POWER.get());
        PacketDistributor.sendToPlayer(player, new PunchStatePacket(hasPunch));
        if (hasPunch) {
            applyPermanentPunchBuffs(player);
        }
    }

    /**
     * Reports whether the named ability still has something running for the player: a queued
     * serious punch, a nonzero tier, or tables held in any level's PowerWorldData; an unknown name
     * gives false.
     */
    static boolean activity(ServerPlayer p, String ability) {
        UUID id = p.getUUID();
        return switch (ability) {
            case "serious" -> ACTIVE_PUNCHES.stream().anyMatch(z -> z.ownerId.equals(id));
            case "buff" -> {
                int[] t = BUFF_TIERS.get(id);
                yield t != null && (t[0] > 0 || t[1] > 0);
            }
            case "table_flip" -> StreamSupport.stream(p.level().getServer().getAllLevels().spliterator(), false).anyMatch(l -> PowerWorldData.get(l).hasTables(id));
            default -> false;
        };
    }

    /**
     * Cancels the named ability: it removes all the player's punches and stops their visual,
     * clears the tiers and strips their effects, or releases tables in every level; an unknown
     * name does nothing.
     */
    static void stopActivity(ServerPlayer p, String ability) {
        UUID id = p.getUUID();
        switch (ability) {
            case "serious" -> {
                ACTIVE_PUNCHES.removeIf(z -> z.ownerId.equals(id));
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                        p,
                        new SeriousPunchVisualPacket(id, false, Vec3.ZERO, Vec3.ZERO)
                );
            }
            case "buff" -> {
                BUFF_TIERS.remove(id);
                syncStackingBuffs(p);
            }
            case "table_flip" -> {
                for (ServerLevel level : p.level().getServer().getAllLevels()) {
                    PowerWorldData.get(level).releaseTables(level, id);
                }
            }
        }
    }

    /**
     * Static collections outlive a single server in the same JVM, so they are emptied on stop to
     * keep one world's entries out of the next.
     */
    @SubscribeEvent
    public static void clearServer(ServerStoppedEvent e) {
        BUFF_TIERS.clear();
        ACTIVE_PUNCHES.clear();
        FALLING_TABLE_BLOCKS.clear();
        TABLE_FLIP_IMMUNE_USERS.clear();
    }
}
