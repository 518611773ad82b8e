/*
 * Runs the server side of a set of reality-bending abilities: handlePacket routes each key press
 * to a handler that starts a swap, an inversion zone, a singularity, a world rotation, a chaotic
 * gravity field, a vector field or clones. Each active effect is recorded in a static list or map.
 * onServerTick then advances every record once per server tick, applying motion, damage, block
 * removal and gravity modifiers, and drops the records whose counters run out. Client visuals go
 * out through packets and presentation helpers. The collections are shared by every level of one
 * server and are emptied when the server stops.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.EntityLeaveLevelEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;
import com.selvonex.selvonex.fabric.compat.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex")
public class RealityAbilityHandler {

    /**
     * Dust particle option whose colour is packed by ARGB.colorFromFloat (alpha first, then red,
     * green, blue), drawn at scale 1.4.
     */
    private static final DustParticleOptions REALITY_PURPLE = new DustParticleOptions(ARGB.colorFromFloat(1.0F, 0.8F, 0.1F, 0.9F), 1.4F);

    // A cyan/teal color for secondary bursts
    private static final DustParticleOptions REALITY_CYAN = new DustParticleOptions(ARGB.colorFromFloat(1.0F, 0.1F, 0.9F, 0.95F), 1.3F);

    // --- DATA TRACKING CLASSES ---
    private static class BlackHoleInstance {
        /**
         * The center is fixed when the singularity is spawned and never moves. The level is held
         * directly, so ticking needs no dimension lookup. entityId links the record to the spawned
         * BlackHoleEntity, which is discarded when the record expires.
         */
        final UUID owner; final ServerLevel level; final Vec3 center; final UUID entityId; int ticksRemaining;
        BlackHoleInstance(UUID owner, ServerLevel level, Vec3 center, UUID entityId, int ticksRemaining) {
            this.owner = owner; this.level = level; this.center = center; this.entityId = entityId; this.ticksRemaining = ticksRemaining;
        }
    }
    /**
     * Live singularities. tickBlackHoles decrements and removes them, and stopActivity removes
     * them early.
     */
    private static final List<BlackHoleInstance> BLACK_HOLES = new ArrayList<>();

    private static class ReverseMovementZone {
        /**
         * Only the dimension key is stored, and tickReverseZones resolves it through the server on
         * each tick. visualId and visualStarted identify and time the zone's client visual in
         * syncVectorWeave snapshots.
         */
        final UUID owner; final ResourceKey<Level> dim; final Vec3 center; int ticksRemaining;
        final UUID visualId = UUID.randomUUID();
        final long visualStarted;
        ReverseMovementZone(UUID owner, ResourceKey<Level> dim, Vec3 center, int ticksRemaining) {
            this.owner = owner; this.dim = dim; this.center = center; this.ticksRemaining = ticksRemaining;
            // Start time comes from the zone's own level. When there is no running server or the
            // dimension is not loaded, it falls back to 0.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel level = server == null ? null : server.getLevel(dim);
            visualStarted = level == null ? 0L : level.getGameTime();
        }
    }
    /**
     * Live inversion zones. They are ticked by tickReverseZones and also listed in every
     * syncVectorWeave snapshot while their ticksRemaining is above zero.
     */
    private static final List<ReverseMovementZone> REVERSE_ZONES = new ArrayList<>();

    // Projectiles already reversed, so they are not flipped again every tick
    // while they remain inside a zone.
    private static final Set<UUID> REVERSED_PROJECTILES = new HashSet<>();

    private static class RandomGravityZone {
        final UUID visualId = UUID.randomUUID();
        final long visualBorn;
        final UUID owner; final ResourceKey<Level> dim; final Vec3 center;
        /**
         * Each affected entity's current rolled gravity multiplier for this zone. Entries are
         * rerolled on an interval and passed to EntropyPresentation so clients can show them.
         */
        final Map<UUID, Double> entityMultipliers = new HashMap<>();
        int ticksRemaining;
        RandomGravityZone(UUID owner, ResourceKey<Level> dim, Vec3 center, int ticksRemaining) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel level = server == null ? null : server.getLevel(dim);
            visualBorn = level == null ? 0L : level.getGameTime();
            this.owner = owner; this.dim = dim; this.center = center; this.ticksRemaining = ticksRemaining;
        }
    }
    private static final List<RandomGravityZone> RANDOM_GRAVITY_ZONES = new ArrayList<>();
    /**
     * One shared modifier id for every gravity change made here. Removing by this id undoes it,
     * whichever zone set it, both in the cleanup loop and in revokeRealityPower.
     */
    private static final Identifier REALITY_GRAVITY_MOD_ID = Identifier.fromNamespaceAndPath("selvonex", "reality_random_gravity");
    /**
     * Every entity that has been given the gravity modifier. The cleanup pass compares this set
     * against the entities seen inside a zone on the current tick.
     */
    private static final Set<UUID> ENTITIES_WITH_RANDOM_GRAVITY = new HashSet<>();

    private static class WorldRotationState {
        /**
         * stage runs from 0 to 3 and maps to 0°, 90°, 180° and 270° in handleCKey. There is at
         * most one state per dimension.
         */
        int stage; int ticksRemaining;
        WorldRotationState(int stage, int ticksRemaining) { this.stage = stage; this.ticksRemaining = ticksRemaining; }
    }
    /**
     * Keyed by dimension, so a rotation affects everyone in that dimension and not only the
     * caster.
     */
    private static final Map<ResourceKey<Level>, WorldRotationState> WORLD_ROTATIONS = new HashMap<>();

    // True when the dimension's world rotation is at the 180° stage.
    public static boolean isWorldFlipped180(ResourceKey<Level> dim) {
        // Reads the map directly. Unlike rotationStage, it ignores ticksRemaining and per-player
        // exemptions, so it reports the stage a dimension is set to.
        WorldRotationState state = WORLD_ROTATIONS.get(dim);
        return state != null && state.stage == 2;
    }

    /**
     * Player UUID mapped to the field's remaining ticks. While an entry exists, onLivingDamage
     * cancels all of that player's incoming damage.
     */
    private static final Map<UUID, Integer> ACTIVE_VECTOR_FIELDS = new HashMap<>();
    /**
     * Player UUID mapped to the remaining cooldown ticks. This counts down on its own, so ending a
     * field early does not clear its cooldown.
     */
    private static final Map<UUID, Integer> VECTOR_FIELD_COOLDOWNS = new HashMap<>();

    private static class CloneData {
        /**
         * Holds the level itself rather than a dimension key, so tickClones looks the clone up
         * only in the level it was registered in.
         */
        final UUID ownerId; final UUID cloneEntityId; final ServerLevel level; int ticksRemaining;
        CloneData(UUID ownerId, UUID cloneEntityId, ServerLevel level, int ticksRemaining) {
            this.ownerId = ownerId; this.cloneEntityId = cloneEntityId; this.level = level; this.ticksRemaining = ticksRemaining;
        }
    }
    /**
     * Clones tracked in memory for ability casting and expiry. The persistent count lives
     * separately in the overworld's PowerWorldData.
     */
    private static final List<CloneData> ACTIVE_CLONES = new ArrayList<>();

    // --- PACKET HANDLER ---
    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        // abilityType values 1 to 4 map to the Z, X, C and V handlers, and any other value is
        // ignored. The sneaking flag picks each key's alternate ability.
        switch (payload.abilityType()) {
            case 1 -> handleZKey(player, payload.sneaking());
            case 2 -> handleXKey(player, payload.sneaking());
            case 3 -> handleCKey(player, payload.sneaking());
            case 4 -> handleVKey(player, payload.sneaking());
            default -> {
            }
        }
    }

    // Clears all reality power state from a player.
    public static void revokeRealityPower(ServerPlayer player) {
        // The field and its cooldown are dropped together. The resync then sends a snapshot
        // without this player's field, so clients stop drawing it.
        ACTIVE_VECTOR_FIELDS.remove(player.getUUID());
        VECTOR_FIELD_COOLDOWNS.remove(player.getUUID());
        syncVectorWeave(player.level());

        AttributeInstance gravityAttr = player.getAttribute(Attributes.GRAVITY);
        // Removes any chaotic-gravity modifier. If the player still stands in a gravity zone, the
        // next tickRandomGravity pass adds it back.
        if (gravityAttr != null) gravityAttr.removeModifier(REALITY_GRAVITY_MOD_ID);

        // Flight is taken away only in survival-like modes. Creative and spectator players keep
        // their flight.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }

        SpaceAbilityHandler.syncGravityState(player); // Ensure client world pulls are cleared
    }

    /**
     * Both variants search for candidates before calling Exhaustion.start, so a search that finds
     * nothing returns with a message and costs the caster nothing.
     */
    private static void handleZKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();

        if (sneaking) {
            // MASS SWAP: swap the nearest other player with a random entity near them
            AABB searchBox = player.getBoundingBox().inflate(PowerSettings.d("reality.mass_swap.handle_zkey_hit_radius"));
            List<ServerPlayer> otherPlayers = PowerSettings.entities("reality", player.getUUID(), level, ServerPlayer.class, searchBox,
                    p -> p != player && p.isAlive());

            if (otherPlayers.isEmpty()) {
                player.sendSystemMessage(Component.literal("§cNo other players within 60 blocks to swap!"));
                return;
            }

            // Sort players by distance to caster to find the closest one
            otherPlayers.sort(Comparator.comparingDouble(p -> p.distanceToSqr(player)));
            // After sorting by squared distance, index 0 is the closest player. The list cannot be
            // empty here because of the check above.
            ServerPlayer targetPlayer = otherPlayers.get(0);

            // Second stage: entities around the target player within the second radius and within
            // the vertical limit of the target's Y. The caster and the target are both excluded,
            // so the target never swaps with itself.
            List<Entity> candidates = PowerSettings.entities("reality", player.getUUID(), level, Entity.class,
                    targetPlayer.getBoundingBox().inflate(PowerSettings.d("reality.mass_swap.handle_zkey_hit_radius_2")),
                    e -> e != player && e != targetPlayer && e.isAlive() && !e.isSpectator() &&
                            Math.abs(e.getY() - targetPlayer.getY()) <= PowerSettings.d("reality.mass_swap.handle_zkey_getY"));

            if (candidates.isEmpty()) {
                player.sendSystemMessage(Component.literal("§cNo entities within 5 vertical blocks of " + targetPlayer.getName().getString() + " to swap with!"));
                return;
            }
            // Cost is taken only once both searches have succeeded. A false result aborts without
            // any swap.
            if (!Exhaustion.start(player, "reality.mass_swap")) return;

            // Uniform pick. nextInt gets a size of at least 1 because an empty list returned
            // earlier.
            Entity randomEntity = candidates.get(level.getRandom().nextInt(candidates.size()));
            // false here makes swapPositions draw its own portal bursts, because no visual packet
            // is sent for the mass swap.
            swapPositions(level, targetPlayer, randomEntity, false);
            player.sendSystemMessage(Component.literal("§d§lReality Shifted! §7Swapped " + targetPlayer.getName().getString() + " with " + randomEntity.getName().getString()));

        } else {
            // Z-KEY: Swap places with RANDOM nearby target
            AABB box = player.getBoundingBox().inflate(PowerSettings.d("reality.swap.handle_zkey_hit_radius_3"));
            // Candidates must lie inside the box around the caster and within the vertical limit
            // of the caster's Y. Spectators and dead entities are left out.
            List<Entity> candidates = PowerSettings.entities("reality", player.getUUID(), level, Entity.class, box,
                    e -> e != player && e.isAlive() && !e.isSpectator() && Math.abs(e.getY() - player.getY()) <= PowerSettings.d("reality.swap.handle_zkey_getY_2"));

            if (candidates.isEmpty()) {
                player.sendSystemMessage(Component.literal("§cNo entities within 5 vertical blocks to reality-swap with!"));
                return;
            }
            if (!Exhaustion.start(player, "reality.swap")) return;

            Entity target = candidates.get(level.getRandom().nextInt(candidates.size()));
            // Positions and yaw are captured before the swap, because swapPositions moves the
            // player and the packet needs the pre-swap endpoints.
            Vec3 visualOrigin = player.position();
            Vec3 visualDestination = target.position();
            float visualYaw = player.getYRot();
            // true suppresses the particle bursts, since the RealitySwapVisualPacket below draws
            // the visual instead.
            swapPositions(level, player, target, true);

            // The midpoint is the sum of both endpoints scaled by a setting. With a scale of 0.5,
            // an origin of (0,64,0) and a destination of (10,64,4) give (5,64,2), which becomes
            // the center of the packet broadcast.
            Vec3 visualMidpoint = visualOrigin.add(visualDestination).scale(PowerSettings.d("reality.swap.handle_zkey_movement_force"));
            // No player is excluded, so every player within the configured radius of the midpoint,
            // the caster included, receives the visual packet.
            PacketDistributor.sendToPlayersNear(level, null, visualMidpoint.x, visualMidpoint.y, visualMidpoint.z,
                    PowerSettings.i("reality.swap.handle_zkey_sendToPlayersNear"),
                    new RealitySwapVisualPacket(UUID.randomUUID(), player.getUUID(), target.getUUID(),
                            visualOrigin, visualDestination, level.getGameTime(), visualYaw));
            player.sendSystemMessage(Component.literal("§d§lReality Swap! §7Swapped places with " + target.getName().getString()));
        }
    }

    private static void swapPositions(ServerLevel level, Entity a, Entity b, boolean detailedVisuals) {
        // All positions, velocities and rotations are read before either teleport. Moving a first
        // would otherwise change what is read for b.
        Vec3 posA = a.position();
        Vec3 posB = b.position();
        Vec3 motionA = a.getDeltaMovement();
        Vec3 motionB = b.getDeltaMovement();
        float yawA = a.getYRot();
        float pitchA = a.getXRot();
        float yawB = b.getYRot();
        float pitchB = b.getXRot();

        if (a instanceof ServerPlayer playerA) {
            // Players are teleported with relative delta flags, which keep their velocity, and
            // they take the other entity's yaw and pitch. Non-players keep their own rotation.
            playerA.teleportTo(level, posB.x, posB.y, posB.z, Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z), yawB, pitchB, true);
        } else {
            a.teleportTo(posB.x, posB.y, posB.z);
        }

        if (b instanceof ServerPlayer playerB) {
            playerB.teleportTo(level, posA.x, posA.y, posA.z, Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z), yawA, pitchA, true);
        } else {
            b.teleportTo(posA.x, posA.y, posA.z);
        }

        // Each entity gets back the velocity it had before the move, so it carries its own
        // momentum at its new spot.
        a.setDeltaMovement(motionA);
        b.setDeltaMovement(motionB);

        // The mass swap asks for these bursts at both original positions. The detailed swap leaves
        // them to the client packet.
        if (!detailedVisuals) {
            FX.burst(level, ParticleTypes.REVERSE_PORTAL, posA.x, posA.y + 1, posA.z, 40, 0.8);
            FX.burst(level, ParticleTypes.REVERSE_PORTAL, posB.x, posB.y + 1, posB.z, 40, 0.8);
        }
        // Sound for both endpoints of the swap
        PowerAudio.sound("reality.swap", 0, level, posA.x, posA.y, posA.z, 1.8f, 1.2f);
        PowerAudio.sound("reality.swap", 0, level, posB.x, posB.y, posB.z, 1.8f, 1.2f);
    }

    /**
     * With sneaking, an inversion zone is centered on the caster. Without it, a singularity is
     * spawned a set distance along the look vector from the eyes.
     */
    private static void handleXKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        if (sneaking) {
            if (!Exhaustion.start(player, "reality.inversion")) return;
            // The zone is fixed at the caster's current position with a duration from settings,
            // and tickReverseZones counts it down from there.
            REVERSE_ZONES.add(new ReverseMovementZone(player.getUUID(), level.dimension(), player.position(),
                    PowerSettings.i("reality.inversion.handle_xkey_position")));
            double px = player.getX(); double py = player.getY() + 1.0; double pz = player.getZ();
            // Push the new zone to clients immediately.
            syncVectorWeave(level);
            PowerAudio.sound("reality.inversion", 0, level, px, py, pz, 2f, 0.8f); // Charging/starting sound
            player.sendSystemMessage(Component.literal("§5§lReality Vector Inversion! §dAll movement vectors inverted!"));
        } else {
            Vec3 look = player.getLookAngle();
            // The spawn point is computed before the cost check, but nothing is spawned unless
            // Exhaustion.start succeeds.
            Vec3 spawnPos = player.getEyePosition().add(look.scale(PowerSettings.d("reality.singularity.handle_xkey_movement_force")));
            if (!Exhaustion.start(player, "reality.singularity")) return;
            BlackHoleEntity bhEntity = new BlackHoleEntity(ModEntities.BLACK_HOLE.get(), level);
            bhEntity.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
            // The caster is stored on the entity as well as in the record. tickBlackHoles compares
            // that owner UUID to spare the caster from the pull.
            bhEntity.setCaster(player.getUUID());
            level.addFreshEntity(bhEntity);
            // The record keeps the same spawnPos as its center. tickBlackHoles uses this fixed
            // point, not the entity's position, for pull, block removal and the final explosion.
            BLACK_HOLES.add(new BlackHoleInstance(player.getUUID(), level, spawnPos, bhEntity.getUUID(),
                    PowerSettings.i("reality.singularity.handle_xkey_getUUID")));
            PowerAudio.sound("reality.singularity", 0, level, spawnPos.x, spawnPos.y, spawnPos.z, 3f, 0.5f);
            player.sendSystemMessage(Component.literal("§0§lSingularity Unleashed!"));
        }
    }

    private static void handleCKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        ResourceKey<Level> dim = level.dimension();

        if (sneaking) {
            // The next stage wraps by a setting. If that setting is 4, repeated presses go 0, 1,
            // 2, 3 and back to 0.
            WorldRotationState current = WORLD_ROTATIONS.get(dim);
            int currentStage = current != null ? current.stage : 0;
            int nextStage = (currentStage + 1) % PowerSettings.i("reality.rotation.handle_ckey_nextStage");

            // Returning to stage 0 removes the dimension's state and resyncs gravity for every
            // player there. It skips Exhaustion.start, so restoring costs nothing.
            if (nextStage == 0) {
                WORLD_ROTATIONS.remove(dim);
                for (ServerPlayer p : level.players()) SpaceAbilityHandler.syncGravityState(p);
                SpaceAbilityHandler.broadcastGravityFlip(level);
                FX.burst(level, ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), player.getX(), player.getY() + 1, player.getZ(), 5, 0.0);
                PowerAudio.sound("reality.rotation", 3, level, player.getX(), player.getY(), player.getZ(), 3f, 0.7f);
                player.sendSystemMessage(Component.literal("§6§lWorld Rotated 360° (0°)! §eRestored to original orientation."));
                return;
            }

            final float targetAngle = switch (nextStage) {
                case 1 -> 90.0f; case 2 -> 180.0f; case 3 -> 270.0f;
                default -> 0.0f;
            };

            // Cost is charged only for non-zero stages. When it fails, the stage does not advance.
            if (!Exhaustion.start(player, "reality.rotation")) return;
            // Replaces any earlier state for this dimension, so each press restarts the full
            // duration.
            WORLD_ROTATIONS.put(dim, new WorldRotationState(nextStage, PowerSettings.i("reality.rotation.handle_ckey_WorldRotationState")));
            // Every player in the level is resynced, because the rotation applies dimension-wide.
            for (ServerPlayer p : level.players()) SpaceAbilityHandler.syncGravityState(p);
            SpaceAbilityHandler.broadcastGravityFlip(level);
            FX.burst(level, ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), player.getX(), player.getY() + 1, player.getZ(), 5, 0.0);
            // Pitch rises with the stage: 0.7 at stage 1, 0.9 at stage 2 and 1.1 at stage 3.
            PowerAudio.sound("reality.rotation", 0, level, player.getX(), player.getY(), player.getZ(), 3f, 0.5f + nextStage * 0.2f);

            String msg = switch (nextStage) {
                case 1 -> "§6§lWorld Rotated 90°! §e(Press Shift+C again to flip 180°)";
                case 2 -> "§6§lWorld Flipped 180°! §e(Press Shift+C again to rotate 270°)";
                case 3 -> "§6§lWorld Rotated 270°! §e(Press Shift+C again to return to 0°)";
                default -> "";
            };
            player.sendSystemMessage(ControlHints.component(msg));
        } else {
            // C-KEY: Chaotic Gravity Zone (Self-Centered)
            if (!Exhaustion.start(player, "reality.random_gravity")) return;

            // The zone is fixed at the cast position and does not follow the caster afterwards.
            RandomGravityZone zone = new RandomGravityZone(player.getUUID(), dim, player.position(),
                    PowerSettings.i("reality.random_gravity.handle_ckey_position"));
            RANDOM_GRAVITY_ZONES.add(zone);

            // First visual snapshot at age 0 with the empty multiplier map. tickRandomGravity
            // sends later snapshots and a final one when the zone is removed.
            EntropyPresentation.gravity(level, zone.visualId, zone.owner, zone.center, zone.visualBorn, 0, zone.entityMultipliers, true, false);
            // Ring of radius 4 with 48 particles at the caster's feet.
            FX.ring(level, REALITY_CYAN, player.getX(), player.getY() + 0.2, player.getZ(), 4.0, 48, 0.8, 0.0);
            PowerAudio.sound("reality.random_gravity", 0, level, player.getX(), player.getY(), player.getZ(), 2f, 1.2f);
            player.sendSystemMessage(Component.literal("§b§lChaotic Gravity Field active!"));
        }
    }

    private static void handleVKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        UUID id = player.getUUID();

        if (sneaking) {
            // The cooldown is checked before any cost. Ticks are shown in whole seconds by integer
            // division, so 59 remaining ticks display as 2s.
            int cd = VECTOR_FIELD_COOLDOWNS.getOrDefault(id, 0);
            if (cd > 0) { player.sendSystemMessage(Component.literal("§cVector Field is on cooldown! (" + (cd / 20) + "s remaining)")); return; }
            if (!Exhaustion.start(player, "reality.vector_field")) return;

            // Duration and cooldown are set together, so the cooldown counts from activation and
            // overlaps the field's active time.
            ACTIVE_VECTOR_FIELDS.put(id, PowerSettings.i("reality.vector_field.handle_vkey_put"));
            VECTOR_FIELD_COOLDOWNS.put(id, PowerSettings.i("reality.vector_field.handle_vkey_put_2"));

            // The presentation starts before syncVectorWeave, which then includes this field in
            // the level's snapshot.
            VectorWeavePresentation.startField(player);
            syncVectorWeave(level);
            PowerAudio.sound("reality.vector_field", 0, level, player.getX(), player.getY(), player.getZ(), 2f, 1.8f);
            player.sendSystemMessage(Component.literal("§b§lVector Field Activated!"));
        } else {
            // Active clones are counted from the overworld's persistent data at the current game
            // time, so clones in any dimension count against the cap.
            long activeCount = PowerWorldData.get(player.level().getServer().overworld()).cloneCount(id, level.getGameTime());

            // Free slots are the configured maximum minus the active count, with a floor of 0. A
            // maximum of 5 and 2 active clones allow 3 more.
            int canSpawn = (int) Math.max(0, PowerSettings.i("reality.clones.handle_vkey_canSpawn") - activeCount);
            if (canSpawn <= 0) { player.sendSystemMessage(Component.literal("§cYou already have the maximum of 5 Reality Clones active!")); return; }
            if (!Exhaustion.start(player, "reality.clones")) return;
            List<CloneArrivalPacket.Target> arrivalTargets = new ArrayList<>();

            for (int i = 0; i < canSpawn; i++) {
                // Clones are spread evenly on a circle: angle = 2π·i/canSpawn. Three clones land
                // at 0°, 120° and 240°. The x and z offsets use separate radius settings.
                double angle = (Math.PI * 2 / canSpawn) * i;
                double cx = player.getX() + Math.cos(angle) * PowerSettings.d("reality.clones.handle_vkey_cx");
                double cz = player.getZ() + Math.sin(angle) * PowerSettings.d("reality.clones.handle_vkey_cz");
                PlayerCloneEntity clone = new PlayerCloneEntity(ModEntities.PLAYER_CLONE.get(), level);
                clone.setPos(cx, player.getY(), cz);
                clone.setOwner(player);
                if (PowerSettings.b("reality.clones.copy_equipment")) {
                    // Each clone gets a copy of every equipped stack, so it never shares ItemStack
                    // instances with the player. A drop chance of 0 stops it from dropping that
                    // gear.
                    for (EquipmentSlot slot : EquipmentSlot.values()) { clone.setItemSlot(slot, player.getItemBySlot(slot).copy()); clone.setDropChance(slot, 0f); }
                }
                PowerEffects.add(clone, "reality", new MobEffectInstance(MobEffects.RESISTANCE,
                        PowerSettings.i("reality.clones.handle_vkey_damage_resistance_duration"),
                        PowerSettings.i("reality.clones.handle_vkey_damage_resistance_amplifier"), false, false, false));
                // Expiry is stored as an absolute game time. registerClone turns it into the
                // remaining tick count for ACTIVE_CLONES.
                clone.expiresAt(level.getGameTime() + PowerSettings.i("reality.clones.handle_vkey_getUUID"));
                level.addFreshEntity(clone);
                // Registration writes the persistent record and starts the in-memory tick tracking
                // for this clone.
                registerClone(clone, level);
                // The network id, UUID and spawn position are collected for the arrival packets
                // sent after the loop.
                arrivalTargets.add(new CloneArrivalPacket.Target(clone.getId(), clone.getUUID(), clone.position()));
                FX.burst(level, ParticleTypes.PORTAL, cx, player.getY() + 1, cz, 25, 0.5);
            }
            // Send the arrival visuals in batches of five clones.
            for (int offset = 0; offset < arrivalTargets.size(); offset += 5) {
                // Each packet carries at most five targets. With seven clones, the first covers
                // indices 0 to 4 and the second covers 5 and 6.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloneArrivalPacket(UUID.randomUUID(),
                        id, player.position(), level.getGameTime(), arrivalTargets.subList(offset, Math.min(arrivalTargets.size(), offset + 5))));
            }
            PowerAudio.sound("reality.clones", 1, level, player.getX(), player.getY(), player.getZ(), 2f, 1.2f); // Summon confirmation
            player.sendSystemMessage(Component.literal("§d§lSummoned " + canSpawn + " Reality Clones! §7(Max 5 reached)."));
        }
    }

    // --- EVENT LISTENERS ---
    @SubscribeEvent
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        // Only server players with an entry in ACTIVE_VECTOR_FIELDS are protected. Every other
        // entity takes damage as usual.
        if (event.getEntity() instanceof ServerPlayer player && ACTIVE_VECTOR_FIELDS.containsKey(player.getUUID())) {
            // An active vector field blocks all incoming damage.
            event.setCanceled(true);
            // Hit visual at chest height. The final argument is 0 here and 1 for projectile
            // deflections in tickVectorFields.
            VectorWeavePresentation.hit(player, player.position().add(0, 1, 0), 0);
            PowerAudio.sound("reality.vector_field", 2, player.level(), player.getX(), player.getY(), player.getZ(), 1.5f, 1.6f); // Hit impact
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The tick helpers run in a fixed order, and each removes its own expired records. A full
        // vector-weave snapshot for every level follows on every tenth server tick (0, 10, 20…).
        MinecraftServer server = event.getServer();
        tickBlackHoles();
        tickReverseZones(server);
        tickRandomGravity(server);
        tickWorldRotationGravity(server);
        tickVectorFields(server);
        tickClones(server);
        if (server.getTickCount() % 10 == 0) for (ServerLevel level : server.getAllLevels()) syncVectorWeave(level);
    }

    private static void syncVectorWeave(ServerLevel level) {
        // Builds one snapshot per level. It holds the inversion zones in this dimension that still
        // have ticks left, plus the vector fields of casters who are online and standing in this
        // same level.
        List<VectorWeavePacket.State> states = new ArrayList<>();
        for (ReverseMovementZone zone : REVERSE_ZONES) if (zone.dim.equals(level.dimension()) && zone.ticksRemaining > 0)
            states.add(new VectorWeavePacket.State(zone.visualId, zone.owner, zone.center, zone.visualStarted, zone.ticksRemaining, 0));
        // Presentation state is pruned to the UUIDs that still have active fields before the new
        // states are collected.
        VectorWeavePresentation.prune(ACTIVE_VECTOR_FIELDS.keySet());
        for (Map.Entry<UUID, Integer> entry : ACTIVE_VECTOR_FIELDS.entrySet()) {
            // Casters are looked up by UUID. Offline casters are skipped here, and
            // tickVectorFields removes their entries on its next pass.
            ServerPlayer caster = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (caster != null && caster.level() == level && entry.getValue() > 0)
                states.add(VectorWeavePresentation.field(caster, entry.getValue()));
        }
        VectorWeavePresentation.snapshot(level, states);
    }

    // --- TICK LOGIC ---

    private static void tickBlackHoles() {
        if (BLACK_HOLES.isEmpty()) return;
        var it = BLACK_HOLES.iterator();

        while (it.hasNext()) {
            BlackHoleInstance bh = it.next();
            // The counter drops before any effect. A duration of N runs N passes, and the last one
            // sees 0 and triggers the collapse.
            bh.ticksRemaining--;
            ServerLevel level = bh.level;
            Vec3 center = bh.center;

            // elapsed is the configured total minus the remaining ticks. Each radius grows
            // linearly from its base and is clamped once the ramp is done. With a base of 2, a
            // ramp of 100 ticks and a growth of 6, elapsed 50 gives 2 + 0.5·6 = 5.
            int elapsed = PowerSettings.i("reality.singularity.tick_black_holes_elapsed") - bh.ticksRemaining;
            double currentRadius = PowerSettings.d("reality.singularity.tick_black_holes_currentRadius") + Math.clamp(elapsed / PowerSettings.d("reality.singularity.tick_black_holes_currentRadius_2"), 0.0, 1.0) * PowerSettings.d("reality.singularity.tick_black_holes_currentRadius_3");
            double coreRadius = PowerSettings.d("reality.singularity.tick_black_holes_coreRadius") + Math.clamp(elapsed / PowerSettings.d("reality.singularity.tick_black_holes_coreRadius_2"), 0.0, 1.0) * PowerSettings.d("reality.singularity.tick_black_holes_coreRadius_3");

            // Periodic rumble while the singularity is alive
            if (bh.ticksRemaining % PowerSettings.i("reality.singularity.tick_black_holes_tick_black_holes_ticks") == 0) {
                // Deep generation rumble
                PowerAudio.sound("reality.singularity", 1, level, center.x, center.y, center.z, 3.5f, 0.45f);
                PowerAudio.sound("reality.singularity", 3, level, center.x, center.y, center.z, 3f, 0.5f); // Accretion ambient groan
            }

            // One mutable position is reused for every block lookup, so no new BlockPos is
            // allocated per cell.
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            // Rounding up makes the cube cover the whole sphere. A core of 2.5 gives cr = 3, so
            // offsets -3..3 are scanned, and (3,0,0) fails the test because 9 > 6.25.
            int cr = (int) Math.ceil(coreRadius);

            // 1. Deleting the blocks wholly inside the absolute Event Horizon
            for (int x = -cr; x <= cr; x++) for (int y = -cr; y <= cr; y++) for (int z = -cr; z <= cr; z++) {
                // Only cells whose offset from the floored center lies inside the core sphere are
                // cleared.
                if (x * x + y * y + z * z <= coreRadius * coreRadius) {
                    mpos.set(Mth.floor(center.x) + x, Mth.floor(center.y) + y, Mth.floor(center.z) + z);
                    BlockState st = level.getBlockState(mpos);
                    // Air is skipped, and bedrock and the mod's invisible bedrock are never
                    // removed. The removal goes through PowerSettings.setBlock with the
                    // singularity's block key.
                    if (!st.isAir() && !st.is(Blocks.BEDROCK) && !st.is(ExampleMod.INVISIBLE_BEDROCK.get())) {
                        PowerSettings.setBlock("reality.singularity.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }

            // 2. Tearing blocks from the wider area and pulling them toward the center
            int tearRadius = PowerSettings.i("reality.singularity.tick_black_holes_tearRadius");
            // Twelve random cells are sampled per tick inside a cube of side 2·tearRadius+1. Only
            // samples in the shell between the core and tearRadius are used, so fewer than twelve
            // blocks are usually torn.
            for (int i = 0; i < 12; i++) {
                int rx = level.getRandom().nextInt(tearRadius * 2 + 1) - tearRadius;
                int ry = level.getRandom().nextInt(tearRadius * 2 + 1) - tearRadius;
                int rz = level.getRandom().nextInt(tearRadius * 2 + 1) - tearRadius;
                double distSq = rx * rx + ry * ry + rz * rz;

                if (distSq > coreRadius * coreRadius && distSq <= tearRadius * tearRadius) {
                    mpos.set(Mth.floor(center.x) + rx, Mth.floor(center.y) + ry, Mth.floor(center.z) + rz);
                    BlockState st = level.getBlockState(mpos);
                    // Liquids are excluded here as well, unlike in the core deletion above.
                    if (!st.isAir() && !st.is(Blocks.BEDROCK) && !st.is(ExampleMod.INVISIBLE_BEDROCK.get()) && !st.liquid()) {
                        // extract can return null, and then the cell is left alone.
                        FallingBlockEntity fb = MovingBlocks.extract(level, mpos, "reality.singularity.modify_blocks");
                        if (fb != null) {
                            fb.setPos(fb.position().add(0, 1, 0)); // avoid ground tangle
                            // Without gravity, the block flies straight along its launch vector.
                            // dropItem is false, so it never drops as an item.
                            fb.setNoGravity(true);
                            fb.dropItem = false;
                            fb.time = 1;

                            // Launch the torn block toward the center
                            Vec3 toCenter = center.subtract(fb.position());
                            // Speed is a base plus a random share of a second setting, aimed along
                            // the unit vector to the center. With 0.3 and 0.2, each block launches
                            // at 0.3 to 0.5 blocks per tick.
                            Vec3 initialLift = toCenter.normalize().scale(PowerSettings.d("reality.singularity.tick_black_holes_movement_force") + level.getRandom().nextDouble() * PowerSettings.d("reality.singularity.tick_black_holes_movement_force_2"));

                            fb.setDeltaMovement(initialLift);
                            fb.needsSync = true;
                        }
                    }
                }
            }

            // A cube of half-size currentRadius is queried, so entities in its corners are pulled
            // even beyond a spherical radius.
            AABB area = new AABB(center.x - currentRadius, center.y - currentRadius, center.z - currentRadius, center.x + currentRadius, center.y + currentRadius, center.z + currentRadius);

            Vec3 up = new Vec3(0, 1, 0);

            // The owner and all singularity entities are excluded, so the caster and other black
            // holes are never pulled.
            for (Entity entity : PowerSettings.entities("reality", bh.owner, level, Entity.class, area,
                    candidate -> !candidate.getUUID().equals(bh.owner) && !(candidate instanceof BlackHoleEntity))) {
                Vec3 toCenter = center.subtract(entity.position());
                double dist = toCenter.length();

                // Inside the core, living entities take out-of-world damage on every tick they
                // stay there, and anything non-living is removed outright.
                if (dist <= coreRadius) {
                    if (entity instanceof LivingEntity living) {
                        living.hurt(level.damageSources().fellOutOfWorld(),
                                PowerSettings.f("reality.singularity.tick_black_holes_damage"));
                        // Sync living motion updates
                        if (entity instanceof ServerPlayer sp) sp.syncVelocity = true;
                    } else {
                        entity.discard();
                        // The consume sound plays only for a random share of removals, set by the
                        // chance setting.
                        if (level.getRandom().nextFloat() < PowerSettings.f("reality.singularity.tick_black_holes_nextFloat"))
                            PowerAudio.sound("reality.singularity", 2, level, entity.getX(), entity.getY(), entity.getZ(), 0.6f, 1.8f); // Consumed something
                    }
                } else {
                    // Vortex Physics Simulation. Combining gravity toward center with orbital momentum.
                    double radialSpeed = Math.min(
                            PowerSettings.d("reality.singularity.tick_black_holes_radialSpeed"),
                            PowerSettings.d("reality.singularity.tick_black_holes_radialSpeed_2") +
                                    PowerSettings.d("reality.singularity.tick_black_holes_radialSpeed_3") / (dist + 1.0)
                    );
                    Vec3 radial = toCenter.normalize().scale(radialSpeed);

                    // Complex tangential swirl
                    Vec3 tangent = toCenter.cross(up).normalize();

                    // Swirl speed also rises near the center, as min(cap, k/(dist+offset)). The
                    // offset setting keeps the divisor away from zero.
                    double swirlSpeed = Math.min(
                            PowerSettings.d("reality.singularity.tick_black_holes_swirlSpeed"),
                            PowerSettings.d("reality.singularity.tick_black_holes_swirlSpeed_2") / (dist +
                                    PowerSettings.d("reality.singularity.tick_black_holes_swirlSpeed_3"))
                    );

                    // This velocity replaces the entity's motion each tick instead of adding to
                    // it, so earlier momentum does not build up.
                    Vec3 vortexVelocity = radial.add(tangent.scale(swirlSpeed));
                    // Entities under these judge effects keep their own motion
                    if (!JudgeRuntime.has(entity, 10) && !JudgeRuntime.has(entity, 64))
                        entity.setDeltaMovement(vortexVelocity);
                    // The sync flag and fall-distance reset apply to every pulled entity,
                    // including those exempt from the velocity change.
                    entity.needsSync = true;
                    entity.resetFallDistance(); // Critical to avoid environmental fall disruption
                    if (entity instanceof ServerPlayer sp) sp.syncVelocity = true;
                }
            }
            // On expiry, clients tracking the entity get the collapse packet and the entity is
            // discarded. The explosion and boom happen at the center even if the entity is already
            // gone.
            if (bh.ticksRemaining <= 0) {
                Entity e = level.getEntity(bh.entityId);
                if (e != null) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new SingularityCollapsePacket(center));
                    e.discard();
                }
                // Block damage in the explosion follows the same modify_blocks setting used by the
                // singularity's block removal.
                PowerExplosions.explode(level, "reality", bh.owner, center,
                        PowerSettings.f("reality.singularity.tick_black_holes_explode"), false,
                        PowerSettings.b("reality.singularity.modify_blocks"));
                PowerAudio.sound("reality.singularity", 2, level, center.x, center.y, center.z, 5f, 0.35f); // Massive collapse boom
                it.remove();
            }
        }
    }

    private static void tickReverseZones(MinecraftServer server) {
        // With no zones, the reversed set is emptied so stale UUIDs don't linger. The tick that
        // removes the last zone still reaches the state loop below and sends false to every
        // player, and later ticks return here.
        if (REVERSE_ZONES.isEmpty()) { REVERSED_PROJECTILES.clear(); return; }
        // Projectiles seen inside any zone during this tick. It becomes REVERSED_PROJECTILES at
        // the end of the tick.
        Set<UUID> presentProjectiles = new HashSet<>();  // projectiles seen in zones THIS tick
        var it = REVERSE_ZONES.iterator();
        while (it.hasNext()) {
            ReverseMovementZone zone = it.next();
            // The count drops even when the zone's level is not loaded, so such zones still
            // expire.
            zone.ticksRemaining--;
            ServerLevel level = server.getLevel(zone.dim);
            if (level != null) {
                // Each zone acts on a cube of half-size rad around its center.
                double rad = PowerSettings.d("reality.inversion.tick_reverse_zones_rad");
                AABB area = new AABB(zone.center.x - rad, zone.center.y - rad, zone.center.z - rad, zone.center.x + rad, zone.center.y + rad, zone.center.z + rad);

                // Reverse player movement instantly
                for (ServerPlayer sp : PowerSettings.entities("reality", zone.owner, level, ServerPlayer.class, area, p -> !p.getUUID().equals(zone.owner))) {
                    Vec3 cur = sp.getDeltaMovement();
                    // Only flip players that are actually moving
                    if (cur.horizontalDistanceSqr() > PowerSettings.d("reality.inversion.tick_reverse_zones_horizontalDistanceSqr") || Math.abs(cur.y) > PowerSettings.d("reality.inversion.tick_reverse_zones_abs")) {
                        // Vertical motion is negated as-is, while the horizontal parts are negated
                        // and scaled by their own settings. The flip repeats on each tick the
                        // player still passes the threshold.
                        sp.setDeltaMovement(-cur.x * PowerSettings.d("reality.inversion.tick_reverse_zones_setDeltaMovement"), -cur.y, -cur.z * PowerSettings.d("reality.inversion.tick_reverse_zones_setDeltaMovement_2"));
                        sp.syncVelocity = true;
                    }
                }

                // Reverse non player living entity movement. Only the intended horizontal travel.
                for (LivingEntity living : PowerSettings.entities("reality", zone.owner, level, LivingEntity.class, area,
                        e -> !e.getUUID().equals(zone.owner) && !(e instanceof Player) && e.isAlive())) {
                    // Reverse the AI's steering intent: toward its target, else toward its move
                    // goal, else along its facing.
                    Vec3 intendedDir = null;
                    if (living instanceof Mob mob && mob.getTarget() != null) {
                        Vec3 toTarget = mob.getTarget().position().subtract(mob.position());
                        // A minimum horizontal distance keeps near-zero vectors from being
                        // normalized into an arbitrary direction. A mob standing on its target
                        // falls through to the next rule.
                        if (toTarget.horizontalDistanceSqr() > PowerSettings.d("reality.inversion.tick_reverse_zones_horizontalDistanceSqr_2"))
                            intendedDir = new Vec3(toTarget.x, 0, toTarget.z).normalize();
                    }
                    if (intendedDir == null && living instanceof Mob mob && mob.getMoveControl().hasWanted()) {
                        Vec3 wanted = new Vec3(mob.getMoveControl().getWantedX(), mob.getMoveControl().getWantedY(), mob.getMoveControl().getWantedZ());
                        Vec3 toWanted = wanted.subtract(mob.position());
                        if (toWanted.horizontalDistanceSqr() > PowerSettings.d("reality.inversion.tick_reverse_zones_horizontalDistanceSqr_3"))
                            intendedDir = new Vec3(toWanted.x, 0, toWanted.z).normalize();
                    }
                    // Last resort: the horizontal unit vector of the entity's yaw, with pitch
                    // forced to 0.
                    if (intendedDir == null)
                        intendedDir = Vec3.directionFromRotation(0, living.getYRot());

                    // Horizontal velocity gets a fixed size from settings, opposite to the intent.
                    // Vertical velocity is kept, so jumping and falling are unchanged.
                    Vec3 reverseVelocity = intendedDir.scale(-PowerSettings.d("reality.inversion.tick_reverse_zones_movement_force"));
                    Vec3 cur = living.getDeltaMovement();
                    // Replace the horizontal velocity with the reversed steering intent.
                    if (!JudgeRuntime.has(living, 10) && !JudgeRuntime.has(living, 64))
                        living.setDeltaMovement(reverseVelocity.x, cur.y, reverseVelocity.z);
                    living.needsSync = true;
                }

                // Reverse projectile vector completely:
                for (Projectile proj : PowerSettings.entities("reality", zone.owner, level, Projectile.class, area,
                        p -> p.getOwner() == null || !p.getOwner().getUUID().equals(zone.owner))) {
                    // Reverse each projectile once on entering; it stays marked while it remains inside a zone.
                    boolean firstThisTick = presentProjectiles.add(proj.getUUID());
                    // REVERSED_PROJECTILES holds last tick's set. A projectile that stays inside
                    // is skipped, while one that is outside every zone for a tick is reversed
                    // again on re-entry.
                    if (firstThisTick && !REVERSED_PROJECTILES.contains(proj.getUUID())) {
                        // Target projectile only if moving noticeably to avoid function thrashing 0 vector momentum
                        Vec3 vel = proj.getDeltaMovement();
                        // Slow projectiles are still marked as present above. They stay unreversed
                        // for as long as they remain inside, even if they speed up.
                        if (vel.lengthSqr() > PowerSettings.d("reality.inversion.tick_reverse_zones_lengthSqr")) {
                            proj.setDeltaMovement(-vel.x, -vel.y, -vel.z);
                            proj.needsSync = true;
                            // Yaw is turned by a configured amount and pitch is mirrored, so the
                            // projectile faces its new direction.
                            proj.setYRot(proj.getYRot() + PowerSettings.f("reality.inversion.tick_reverse_zones_getYRot")); // Turn facing around
                            proj.setXRot(-proj.getXRot());
                            FX.particles(level, ParticleTypes.REVERSE_PORTAL, proj.getX(), proj.getY(), proj.getZ(), 3, 0.1, 0.1, 0.1, 0.02);
                        }
                    }
                }
            }
            // Removal comes after the effects, so a zone still acts on the pass where its count
            // reaches 0.
            if (zone.ticksRemaining <= 0) it.remove();
        }

        // set contains only projectiles still present in zones this tick so they aren't re reversed
        REVERSED_PROJECTILES.clear();
        REVERSED_PROJECTILES.addAll(presentProjectiles);

        // Tell each player whether they are inside an inversion zone
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                boolean inAnyZone = false;
                for (ReverseMovementZone zone : REVERSE_ZONES) {
                    // A player counts as inside only if they pass the targeting check, share the
                    // zone's dimension and are not its owner. The squared distance is compared to
                    // the product of two settings, which is the radius squared when both are
                    // equal.
                    if (PowerSettings.target("reality", player, zone.owner) && zone.dim.equals(level.dimension()) && !player.getUUID().equals(zone.owner) &&
                            player.position().distanceToSqr(zone.center) <= PowerSettings.d("reality.inversion.tick_reverse_zones_distanceToSqr") * PowerSettings.d("reality.inversion.tick_reverse_zones_distanceToSqr_2")) { inAnyZone = true; break; }
                }
                PacketDistributor.sendToPlayer(player, new ReverseStatePacket(inAnyZone));
            }
        }
    }

    private static void tickRandomGravity(MinecraftServer server) {
        // The loop runs while any entity still carries the modifier, even after every zone is
        // gone, so the cleanup below can remove leftover modifiers.
        if (RANDOM_GRAVITY_ZONES.isEmpty() && ENTITIES_WITH_RANDOM_GRAVITY.isEmpty()) return;

        Set<UUID> currentlyAffected = new HashSet<>();
        var it = RANDOM_GRAVITY_ZONES.iterator();

        while (it.hasNext()) {
            RandomGravityZone zone = it.next();
            // The zone acts only while its count is still above 0 after decrementing. A duration
            // of N gives N-1 active ticks, and the zone is removed on the N-th.
            zone.ticksRemaining--;
            ServerLevel level = server.getLevel(zone.dim);

            if (level != null && zone.ticksRemaining > 0) {
                // Each of the six box faces has its own setting, so the field's extent can differ
                // per axis and direction.
                AABB area = new AABB(zone.center.x - PowerSettings.i("reality.random_gravity.tick_random_gravity_AABB"), zone.center.y - PowerSettings.i("reality.random_gravity.tick_random_gravity_AABB_2"), zone.center.z - PowerSettings.i("reality.random_gravity.tick_random_gravity_AABB_3"),
                        zone.center.x + PowerSettings.i("reality.random_gravity.tick_random_gravity_tickRandomGravity"), zone.center.y + PowerSettings.i("reality.random_gravity.tick_random_gravity_tickRandomGravity_2"), zone.center.z + PowerSettings.i("reality.random_gravity.tick_random_gravity_tickRandomGravity_3"));

                // Periodic boundary ring
                if (zone.ticksRemaining % PowerSettings.i("reality.random_gravity.tick_random_gravity_tick_random_gravity_ticks") == 0) {
                    // Fixed 30-block ring with 64 particles, drawn each time the remaining count
                    // is a multiple of the interval.
                    FX.ring(level, REALITY_CYAN, zone.center.x, zone.center.y + 0.2, zone.center.z, 30.0, 64, 0, 0);
                }

                RandomSource rnd = level.getRandom();
                for (LivingEntity entity : PowerSettings.entities("reality", zone.owner, level, LivingEntity.class, area,
                        e -> !e.getUUID().equals(zone.owner) && !JudgeRuntime.has(e, 61))) {
                    currentlyAffected.add(entity.getUUID());
                    ENTITIES_WITH_RANDOM_GRAVITY.add(entity.getUUID());

                    // Multipliers are stored per zone. In overlapping zones, each zone rolls its
                    // own, and because both use the same modifier id, the zone later in the list
                    // overwrites the earlier one each tick.
                    Double currentMult = zone.entityMultipliers.get(entity.getUUID());

                    // Rerolling gravity effect
                    if (currentMult == null || zone.ticksRemaining % PowerSettings.i("reality.random_gravity.tick_random_gravity_tick_random_gravity_ticks_2") == 0) {
                        // The roll is base + r·(a − b) with r in [0,1). With a base of 0.2, a of
                        // 3.0 and b of 0.2, the result lies between 0.2 and 3.0.
                        currentMult = PowerSettings.d("reality.random_gravity.tick_random_gravity_tickRandomGravity_4") + rnd.nextDouble() * (PowerSettings.d("reality.random_gravity.tick_random_gravity_nextDouble") - PowerSettings.d("reality.random_gravity.tick_random_gravity_nextDouble_2"));
                        zone.entityMultipliers.put(entity.getUUID(), currentMult);
                        // The true flag sends the text to the action bar instead of chat.
                        if (entity instanceof ServerPlayer sp) sp.sendSystemMessage(Component.literal(String.format("§b⚡ Gravity shifted to §e%.2fx§b! ⚡", currentMult)), true); // Actionbar
                    }

                    AttributeInstance gravityAttr = entity.getAttribute(Attributes.GRAVITY);
                    if (gravityAttr != null) {
                        // The old modifier is removed first, because Minecraft rejects adding a
                        // modifier whose id is already applied.
                        gravityAttr.removeModifier(REALITY_GRAVITY_MOD_ID);
                        // ADD_MULTIPLIED_TOTAL with mult − 1 makes final gravity base × mult.
                        // Vanilla 0.08 with mult 2.5 becomes 0.2.
                        gravityAttr.addTransientModifier(new AttributeModifier(REALITY_GRAVITY_MOD_ID, currentMult - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }

                    // Also adjust falling velocity directly so the multiplier is felt at once
                    Vec3 move = entity.getDeltaMovement();
                    // Falling entities above 2× are pushed down harder: the old fall speed is
                    // scaled, then mult times a constant is subtracted.
                    if (currentMult > 2.0 && move.y < 0.0) {
                        if (!JudgeRuntime.has(entity, 10) && !JudgeRuntime.has(entity, 64))
                            entity.setDeltaMovement(move.x, move.y * PowerSettings.d("reality.random_gravity.tick_random_gravity_setDeltaMovement") - (currentMult * PowerSettings.d("reality.random_gravity.tick_random_gravity_setDeltaMovement_2")), move.z); // Heavier fall
                        if (entity instanceof ServerPlayer sp) sp.syncVelocity = true;
                    } else if (currentMult < PowerSettings.d("reality.random_gravity.tick_random_gravity_if") && move.y < 0.0) {
                        if (!JudgeRuntime.has(entity, 10) && !JudgeRuntime.has(entity, 64))
                            entity.setDeltaMovement(move.x, Math.max(move.y * PowerSettings.d("reality.random_gravity.tick_random_gravity_max"), -PowerSettings.d("reality.random_gravity.tick_random_gravity_max_2")), move.z); // Slowed, capped fall
                        if (entity instanceof ServerPlayer sp) sp.syncVelocity = true;
                    }
                }
            } else {
                // The zone has expired or its level is missing. A final visual at age 200 is sent
                // when the level exists, and then the zone is dropped.
                if (level != null) EntropyPresentation.gravity(level, zone.visualId, zone.owner, zone.center, zone.visualBorn, 200, zone.entityMultipliers, false, true);
                it.remove();
            }
        }

        // Cleanup entities that left every field or whose field expired
        var cleanupIt = ENTITIES_WITH_RANDOM_GRAVITY.iterator();
        while (cleanupIt.hasNext()) {
            UUID id = cleanupIt.next();
            // IDs that are not in any zone this tick have their modifier removed in the first
            // level that holds them. The ID is dropped from the set even if no level holds the
            // entity.
            if (!currentlyAffected.contains(id)) {
                // Remove the modifier in whichever level the entity is in
                for (ServerLevel level : server.getAllLevels()) {
                    Entity e = level.getEntity(id);
                    if (e instanceof LivingEntity living) {
                        AttributeInstance gravityAttr = living.getAttribute(Attributes.GRAVITY);
                        if (gravityAttr != null) gravityAttr.removeModifier(REALITY_GRAVITY_MOD_ID);
                        if (living instanceof ServerPlayer sp) sp.sendSystemMessage(Component.literal("§aGravity normalized."), true);
                        break;
                    }
                }
                cleanupIt.remove();
            }
        }
        for (RandomGravityZone zone : RANDOM_GRAVITY_ZONES) {
            // Visual snapshots go out on every fourth remaining tick and at one configured tick.
            // Age is the configured total minus the remaining ticks.
            if (zone.ticksRemaining % 4 == 0 || zone.ticksRemaining == PowerSettings.i("reality.random_gravity.tick_random_gravity_tick_random_gravity_ticks_3")) {
                ServerLevel level = server.getLevel(zone.dim);
                if (level != null) EntropyPresentation.gravity(level, zone.visualId, zone.owner, zone.center, zone.visualBorn,
                        PowerSettings.i("reality.random_gravity.tick_random_gravity_tick_random_gravity_ticks_4") - zone.ticksRemaining, zone.entityMultipliers, false, false);
            }
        }
    }

    private static void tickWorldRotationGravity(MinecraftServer server) {
        if (WORLD_ROTATIONS.isEmpty()) return;
        var it = WORLD_ROTATIONS.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<ResourceKey<Level>, WorldRotationState> entry = it.next();
            WorldRotationState state = entry.getValue();
            state.ticksRemaining--;
            ServerLevel level = server.getLevel(entry.getKey());

            if (level != null && state.ticksRemaining > 0) {
                // Every entity in the level is nudged each tick. Owner targeting uses the world
                // owner that PowerActivity records for the rotation, and players who hold reality
                // power are exempt.
                for (Entity entity : level.getAllEntities()) {
                    if (!PowerSettings.target("reality", entity, PowerActivity.worldOwner("reality.rotation", level))) continue;
                    if (entity instanceof Player p && ModAttachments.get(p, ModAttachments.HAS_REALITY_POWER.get())) continue;
                    switch (state.stage) {
                        // The stage's push is added to the current motion each tick instead of
                        // replacing it. Stages 1 and 3 push along ±x with a slight downward pull,
                        // and stage 2 pushes upward.
                        case 1 -> entity.setDeltaMovement(entity.getDeltaMovement().add(0.28, -0.02, 0.0));
                        case 2 -> entity.setDeltaMovement(entity.getDeltaMovement().add(0.0, 0.32, 0.0));
                        case 3 -> entity.setDeltaMovement(entity.getDeltaMovement().add(-0.28, -0.02, 0.0));
                        default -> {
                        }
                    }
                    entity.needsSync = true;
                    if (entity instanceof ServerPlayer sp) sp.syncVelocity = true;
                }
            } else {
                // When the rotation expires, or stopWorld or stopActivity set its count to 0,
                // every player in the level is resynced and the flip broadcast is sent before the
                // entry is removed.
                if (level != null) {
                    for (ServerPlayer p : level.players()) SpaceAbilityHandler.syncGravityState(p);
                    SpaceAbilityHandler.broadcastGravityFlip(level);
                }
                it.remove();
            }
        }
    }

    private static void tickVectorFields(MinecraftServer server) {
        var cdIt = VECTOR_FIELD_COOLDOWNS.entrySet().iterator();
        while (cdIt.hasNext()) {
            var entry = cdIt.next();
            // A cooldown of N lasts N ticks. For N = 3 it goes to 2, then 1, then is removed on
            // the third tick.
            if (entry.getValue() <= 1) cdIt.remove();
            else entry.setValue(entry.getValue() - 1);
        }
        var actIt = ACTIVE_VECTOR_FIELDS.entrySet().iterator();
        while (actIt.hasNext()) {
            var entry = actIt.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A field ends once its count reaches 1 or when the caster is offline, so logging out
            // cancels it.
            if (player != null && entry.getValue() > 1) {
                entry.setValue(entry.getValue() - 1);
                ServerLevel level = player.level();
                AABB area = player.getBoundingBox().inflate(PowerSettings.d("reality.vector_field.tick_vector_fields_hit_radius"));
                // Send nearby foreign projectiles back at double speed and take ownership of them
                for (Projectile proj : PowerSettings.entities("reality", player.getUUID(), level, Projectile.class, area, p -> p.getOwner() != player)) {
                    Vec3 vel = proj.getDeltaMovement();
                    proj.setDeltaMovement(-vel.x * 2, -vel.y * 2, -vel.z * 2);
                    proj.setOwner(player);
                    proj.needsSync = true;
                    VectorWeavePresentation.hit(player, proj.position(), 1);
                    PowerAudio.sound("reality.vector_field", 2, level, proj.getX(), proj.getY(), proj.getZ(), 1.5f, 1.8f); // Projectile deflected ping
                }
            } else { actIt.remove(); }
        }
    }

    // Records a clone in the world data and tracks it for ticking and expiry.
    static void registerClone(PlayerCloneEntity clone, ServerLevel level) {
        // Clones without an owner are neither saved nor tracked.
        UUID owner = clone.getOwnerUUID().orElse(null);
        if (owner == null) return;
        // The persistent record is written on every call. The in-memory entry is added only once
        // per clone UUID, so repeated registration is harmless.
        PowerWorldData.get(level.getServer().overworld()).clone(clone.getUUID(), owner, clone.expiresAt());
        // Track it unless it is already tracked.
        if (ACTIVE_CLONES.stream().noneMatch(c -> c.cloneEntityId.equals(clone.getUUID())))
            ACTIVE_CLONES.add(new CloneData(owner, clone.getUUID(), level,
                    (int) Math.max(0, clone.expiresAt() - level.getGameTime())));
    }

    // Forget a clone's saved record when it is killed or discarded; other removals such as unloading keep it.
    @SubscribeEvent
    public static void cloneRemoved(EntityLeaveLevelEvent event) {
        // Only server-side clone removals are handled here.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof PlayerCloneEntity clone) {
            Entity.RemovalReason reason = clone.getRemovalReason();
            // Other removal reasons, such as unloading or changing dimension, keep the saved
            // record, so the clone still counts toward its owner's limit.
            if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)
                PowerWorldData.get(level.getServer().overworld()).forgetClone(clone.getUUID());
        }
    }

    private static void tickClones(MinecraftServer server) {
        if (ACTIVE_CLONES.isEmpty()) return;
        var it = ACTIVE_CLONES.iterator();
        while (it.hasNext()) {
            // The count drops before the lookup. The lookup searches only the level the clone was
            // registered in.
            CloneData cloneData = it.next(); cloneData.ticksRemaining--;
            Entity entity = cloneData.level.getEntity(cloneData.cloneEntityId);
            if (entity instanceof LivingEntity cloneLiving && entity.isAlive()) {
                // The clone casts an ability whenever its remaining count is a multiple of the
                // interval setting.
                if (cloneData.ticksRemaining % PowerSettings.i("reality.clones.tick_clones_tick_clones_ticks") == 0) castCloneRandomAbility(cloneData.level, cloneLiving, cloneData.ownerId);
                if (cloneData.ticksRemaining <= 0) {
                    // On expiry the clone vanishes in a poof, its saved record is cleared and
                    // tracking stops.
                    FX.burst(cloneData.level, ParticleTypes.POOF, cloneLiving.getX(), cloneLiving.getY() + 1, cloneLiving.getZ(), 30, 0.4); cloneLiving.discard();
                    PowerWorldData.get(server.overworld()).forgetClone(cloneLiving.getUUID());
                    it.remove();
                }
            } else { it.remove(); }
        }
    }

    private static void castCloneRandomAbility(ServerLevel level, LivingEntity clone, UUID ownerId) {
        // The choice is uniform in [0, setting). Cases 0 to 4 exist, so any higher result does
        // nothing.
        int choice = level.getRandom().nextInt(PowerSettings.i("reality.general.cast_clone_random_ability_choice"));
        double x = clone.getX(), y = clone.getY(), z = clone.getZ();
        switch (choice) {
            case 0 -> {
                FX.ring(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.2, z, 8.0, 36, 1.2, 0.1);
                PowerAudio.sound("reality.clones", 2, level, x, y, z, 2f, 0.7f); // clone shockwave boom
                // Shockwave within 8 blocks. The clone, all other clones and the owner are spared.
                for (LivingEntity e : PowerSettings.entities("reality", ownerId, level, LivingEntity.class, clone.getBoundingBox().inflate(8.0),
                        t -> t != clone && !(t instanceof PlayerCloneEntity) && !t.getUUID().equals(ownerId))) {
                    e.hurt(level.damageSources().mobAttack(clone), PowerSettings.f("reality.general.cast_clone_random_ability_damage"));
                    // Knockback points away from the clone with a configured upward boost. An
                    // entity at the clone's exact position gets only the upward part, because
                    // normalize yields zero.
                    e.setDeltaMovement(e.position().subtract(clone.position()).normalize().scale(PowerSettings.d("reality.general.cast_clone_random_ability_movement_force")).add(0, PowerSettings.d("reality.general.cast_clone_random_ability_movement_force_2"), 0));
                }
            }
            case 1 -> {
                for (LivingEntity e : PowerSettings.entities("reality", ownerId, level, LivingEntity.class, clone.getBoundingBox().inflate(15.0),
                        t -> t != clone && !(t instanceof PlayerCloneEntity) && !t.getUUID().equals(ownerId))) {
                    // Slowness for everything within 15 blocks except clones and the owner.
                    PowerEffects.add(e, "reality", new MobEffectInstance(MobEffects.SLOWNESS,
                            PowerSettings.i("reality.general.cast_clone_random_ability_movement_slowdown_duration"),
                            PowerSettings.i("reality.general.cast_clone_random_ability_movement_slowdown_amplifier"), false, false, true));
                    FX.burst(level, ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 15, 0.2);
                }
            }
            case 2 -> {
                for (LivingEntity e : PowerSettings.entities("reality", ownerId, level, LivingEntity.class, clone.getBoundingBox().inflate(15.0),
                        t -> t != clone && !(t instanceof PlayerCloneEntity) && !t.getUUID().equals(ownerId))) {
                    PowerEffects.add(e, "reality", new MobEffectInstance(MobEffects.WEAKNESS,
                            PowerSettings.i("reality.general.cast_clone_random_ability_weakness_duration"),
                            PowerSettings.i("reality.general.cast_clone_random_ability_weakness_amplifier"), false, false, true));
                    // Nausea is always applied at amplifier 0 and runs for its own configured
                    // duration.
                    PowerEffects.add(e, "reality", new MobEffectInstance(MobEffects.NAUSEA,
                            PowerSettings.i("reality.general.cast_clone_random_ability_confusion_duration"), 0, false, false, true));
                }
                FX.burst(level, ParticleTypes.WITCH, x, y + 1.0, z, 20, 0.5);
            }
            case 3 -> {
                FX.burst(level, ParticleTypes.EXPLOSION, x, y + 1.0, z, 15, 0.8);
                PowerAudio.sound("reality.clones", 2, level, x, y, z, 2.5f, 0.9f); // clone vector strike explosion thud
                // The blast is attributed to the owner and centered at the clone's feet.
                PowerExplosions.cloneBlast(level, ownerId, new Vec3(x, y, z),
                        PowerSettings.f("reality.general.cast_clone_random_ability_explode"));
            }
            case 4 -> {
                List<LivingEntity> enemies = PowerSettings.entities("reality", ownerId, level, LivingEntity.class,
                        clone.getBoundingBox().inflate(PowerSettings.d("reality.general.cast_clone_random_ability_hit_radius")),
                        t -> t != clone && !(t instanceof PlayerCloneEntity) && !t.getUUID().equals(ownerId));
                if (!enemies.isEmpty()) {
                    // The dash targets the first entity the query returns. The list is not sorted,
                    // so this is not necessarily the nearest enemy.
                    LivingEntity target = enemies.get(0); Vec3 dash = target.position().subtract(clone.position()).normalize().scale(PowerSettings.d("reality.general.cast_clone_random_ability_movement_force_3")).add(0, PowerSettings.d("reality.general.cast_clone_random_ability_movement_force_4"), 0);
                    clone.setDeltaMovement(dash);
                    clone.needsSync = true;
                    PowerAudio.sound("reality.clones", 0, level, x, y, z, 1.5f, 1.8f); // Dash whoosh
                }
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who joins a dimension that is mid-rotation is resynced so their client gets the
        // current gravity state.
        if (event.getEntity() instanceof ServerPlayer player) {
            WorldRotationState state = WORLD_ROTATIONS.get(player.level().dimension());
            if (state != null && state.stage > 0) {
                float targetAngle = switch (state.stage) {
                    case 1 -> 90.0f; case 2 -> 180.0f; case 3 -> 270.0f;
                    default -> 0.0f;
                };
                boolean hasReality = ModAttachments.get(player, ModAttachments.HAS_REALITY_POWER.get());
                SpaceAbilityHandler.syncGravityState(player);
            }
        }
    }

    // Whether the player's named reality ability is currently active.
    static boolean activity(ServerPlayer p, String ability) {
        // Ability names here are bare ("singularity"), unlike the prefixed names audioOrigin
        // checks. "rotation" reports true for anyone in the rotated dimension, not only its
        // caster, and "clones" counts from persistent data.
        UUID id = p.getUUID();
        return switch (ability) {
            case "singularity" -> BLACK_HOLES.stream().anyMatch(z -> z.owner.equals(id));
            case "inversion" -> REVERSE_ZONES.stream().anyMatch(z -> z.owner.equals(id));
            case "random_gravity" -> RANDOM_GRAVITY_ZONES.stream().anyMatch(z -> z.owner.equals(id));
            case "rotation" -> WORLD_ROTATIONS.containsKey(p.level().dimension());
            case "vector_field" -> ACTIVE_VECTOR_FIELDS.containsKey(id);
            case "clones" -> PowerWorldData.get(p.level().getServer().overworld())
                    .cloneCount(id, p.level().getGameTime()) > 0;
            default -> false;
        };
    }

    static void stopActivity(ServerPlayer p, String ability) {
        UUID id = p.getUUID();
        switch (ability) {
            // The singularity is removed at once. No collapse packet, explosion or sound is
            // produced.
            case "singularity" -> {
                for (BlackHoleInstance z : BLACK_HOLES)
                    if (z.owner.equals(id)) {
                        Entity e = z.level.getEntity(z.entityId);
                        if (e != null) e.discard();
                    }
                BLACK_HOLES.removeIf(z -> z.owner.equals(id));
            }
            case "inversion" -> {
                // With the count set to 0, the next tickReverseZones pass decrements it to -1,
                // applies the zone's effects one last time and then removes it.
                for (ReverseMovementZone z : REVERSE_ZONES) if (z.owner.equals(id)) z.ticksRemaining = 0;
            }
            case "random_gravity" -> {
                // The next tickRandomGravity pass sees a count of 0 or less, sends the final
                // visual and removes the zone. The cleanup then clears the gravity modifiers it
                // set.
                for (RandomGravityZone z : RANDOM_GRAVITY_ZONES) if (z.owner.equals(id)) z.ticksRemaining = 0;
            }
            case "rotation" -> {
                // This ends the rotation of the player's current dimension, whoever started it.
                // The resync happens on the next tick.
                WorldRotationState s = WORLD_ROTATIONS.get(p.level().dimension());
                if (s != null) s.ticksRemaining = 0;
            }
            case "vector_field" -> {
                // Only the active field is removed, and its cooldown keeps running.
                ACTIVE_VECTOR_FIELDS.remove(id);
                syncVectorWeave(p.level());
            }
            case "clones" -> {
                // Persistent records are expired first, then loaded clones are discarded.
                // Discarding also fires cloneRemoved.
                PowerWorldData.get(p.level().getServer().overworld()).expireClones(id);
                for (CloneData z : ACTIVE_CLONES)
                    if (z.ownerId.equals(id)) {
                        Entity e = z.level.getEntity(z.cloneEntityId);
                        if (e != null) e.discard();
                    }
                ACTIVE_CLONES.removeIf(z -> z.ownerId.equals(id));
            }
            default -> {
            }
        }
    }

    // The rotation stage this player experiences, or 0 when unaffected.
    static int rotationStage(ServerPlayer p) {
        // Players carrying JudgeRuntime effect 61 are always unaffected.
        if (JudgeRuntime.has(p, 61)) return 0;
        WorldRotationState state = WORLD_ROTATIONS.get(p.level().dimension());
        // The result is 0 when the rotation is missing or has run out, and also when the player is
        // neither a target nor a reality-power holder. Holders see the stage even though
        // tickWorldRotationGravity does not push them.
        return state == null || state.ticksRemaining <= 0 ||
                (!PowerSettings.target("reality", p, PowerActivity.worldOwner("reality.rotation", p.level())) &&
                        !ModAttachments.get(p, ModAttachments.HAS_REALITY_POWER.get())) ? 0 : state.stage;
    }

    // Whether a world rotation is active in this level's dimension.
    static boolean worldActivity(ServerLevel level) {
        // Presence alone counts, so a rotation already stopped by stopWorld still reads as active
        // until the next tick removes it.
        return WORLD_ROTATIONS.containsKey(level.dimension());
    }

    static void stopWorld(ServerLevel level) {
        // Sets the count to 0 so the next tick's normal expiry path resyncs players and removes
        // the entry.
        WorldRotationState s = WORLD_ROTATIONS.get(level.dimension());
        if (s != null) s.ticksRemaining = 0;
    }

    // Server stop resets every list. The static collections outlive a world, so without this a save re-entered in the same process would keep ticking state from the previous one.
    @SubscribeEvent
    public static void clearServer(ServerStoppedEvent e) {
        BLACK_HOLES.clear();
        REVERSE_ZONES.clear();
        REVERSED_PROJECTILES.clear();
        RANDOM_GRAVITY_ZONES.clear();
        ENTITIES_WITH_RANDOM_GRAVITY.clear();
        WORLD_ROTATIONS.clear();
        ACTIVE_VECTOR_FIELDS.clear();
        VECTOR_FIELD_COOLDOWNS.clear();
        ACTIVE_CLONES.clear();
    }

    // Where an ability's sound should come from.
    static Vec3 audioOrigin(ServerPlayer p, String ability) {
        // Uses the level that TheftPlatform.level reports for the player.
        return audioOrigin(p, ability, TheftPlatform.level(p));
    }

    // Same, limited to the given level; null when the ability has no instance there.
    static Vec3 audioOrigin(ServerPlayer p, String ability, ServerLevel world) {
        // For a singularity or inversion, this is the center of the first matching instance in the
        // given level, or null if there is none. Singularities match by level reference and
        // inversion zones by dimension key.
        if (ability.equals("reality.singularity")) return BLACK_HOLES.stream()
                .filter(z -> z.owner.equals(p.getUUID()) && z.level == world).map(z -> z.center)
                .findFirst().orElse(null);
        if (ability.equals("reality.inversion")) return REVERSE_ZONES.stream()
                .filter(z -> z.owner.equals(p.getUUID()) && z.dim.equals(world.dimension()))
                .map(z -> z.center).findFirst().orElse(null);
        // Every other ability name falls back to the player's position, even when that ability is
        // not running.
        return p.position();
    }
}
