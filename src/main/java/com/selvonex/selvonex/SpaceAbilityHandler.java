/*
 * Runs the server side of four key-driven Space abilities: falling meteors and meteor barrages
 * (Z), spectator-mode phasing (X), banishing to and recalling from the Spatial Void dimension (C),
 * and world or personal gravity reversal (V). handlePacket sends each key press to its handler,
 * and the handlers record their work in static maps and lists keyed by player UUID, entity UUID or
 * dimension. onServerTick advances all of that state once per server tick in a fixed order. Login,
 * respawn, dimension-change and logout events resend or drop per-player state, and clearServer
 * empties it all when the server stops. Void return records are also written to world data by
 * saveReturns and read back by loadReturns on start.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.EntityLeaveLevelEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStartedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppedEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppingEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.ServerTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex")
public class SpaceAbilityHandler {

    /** The custom Spatial Void dimension registered via data pack. */
    public static final ResourceKey<Level> SPATIAL_VOID_KEY =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("selvonex", "spatial_void"));

    // Area meteor radius, scaled from the configured meteor scale
    private static int meteorRadius() { return 2 * PowerSettings.i("space.meteor.meteor_scale_meteor_scale"); }
    // Meteor falling velocity (straight down)
    private static Vec3 meteorVelocity() { return new Vec3(0, -PowerSettings.d("space.meteor.fall_speed"), 0); }
    /**
     * Identifier of the single transient gravity modifier this class adds; applyGravityModifier
     * checks hasModifier before adding so it never stacks, and restoreGravity removes only this
     * modifier, leaving other gravity modifiers in place.
     */
    private static final Identifier GRAVITY_MOD_ID =
            Identifier.fromNamespaceAndPath("selvonex", "reversed_gravity");
    /** Players currently impacting from their own meteor (immune to meteor explosions). */
    private static final Set<UUID> METEOR_IMMUNE_USERS = new HashSet<>();

    // --- Phase State (X key) ---

    private static class PhaseData {
        /**
         * Game mode to put back when phasing ends; endPhasing falls back to SURVIVAL if this is
         * null.
         */
        final GameType previousMode;
        /**
         * Decremented before it is checked in tickPhasing, so a phase started with N ticks ends on
         * the Nth server tick after activation.
         */
        int ticksLeft;
        PhaseData(GameType previousMode, int ticksLeft) {
            this.previousMode = previousMode;
            this.ticksLeft = ticksLeft;
        }
    }

    /** Player UUID -> phase data for server-side tracking. */
    private static final Map<UUID, PhaseData> PHASING = new HashMap<>();

    // --- Meteor State (Z key) ---

    /** A falling meteor — its blocks are real FallingBlockEntities moved along with it each tick. */
    private static class Meteor {
        /** Id used for the meteor's visual packets. */
        final UUID visualId = UUID.randomUUID();
        /**
         * Game time when the meteor was created, sent in every visual packet together with the
         * current game time so clients can work out elapsed time.
         */
        final long visualBorn;
        /**
         * Entity id of the first shell block that spawned, or -1 if none has; each spawn loop sets
         * it once and later blocks leave it unchanged.
         */
        int visualAnchor = -1;
        /**
         * Offset of the anchor block from pos at spawn time, sent to clients with the anchor id.
         */
        Vec3 visualAnchorOffset = Vec3.ZERO;
        final UUID owner;
        final ServerLevel level;
        final BlockPos target;     // where it lands
        Vec3 pos;                  // current center (client visuals; tracked by the volley packet)
        Vec3 velocity;             // per-tick velocity, also applied to the shell blocks
        final int radius;          // shell radius (used for the particle spread)
        // Explosion strength — fixed when the meteor launches.
        final float explosionPower;
        final boolean isBigMeteor; // true = single large meteor, false = barrage mini meteor
        /** UUIDs of the FallingBlockEntities the shell is composed of. */
        final List<UUID> blocks = new ArrayList<>();
        /**
         * Ticks this meteor has been processed; on the tick where age is still 0, tickMeteors
         * leaves pos where it is, because the shell blocks were spawned already moving.
         */
        int age;

        /**
         * visualBorn is read from the level clock here, so a meteor must be built on the level it
         * will fly in.
         */
        Meteor(UUID owner, ServerLevel level, BlockPos target, Vec3 pos, Vec3 velocity, int radius, float explosionPower, boolean isBigMeteor) {
            this.owner = owner; this.level = level; this.visualBorn = level.getGameTime(); this.target = target; this.pos = pos; this.velocity = velocity;
            this.radius = radius; this.explosionPower = explosionPower;
            this.isBigMeteor = isBigMeteor;
        }
    }

    /** Active meteors, moved each tick (see {@link #tickMeteors()}). */
    private static final List<Meteor> METEORS = new ArrayList<>();

    /** Active meteor barrage instances (per-player). */
    private static class MeteorBarrage {
        final UUID owner;
        final ServerLevel level;
        final Vec3 centerTarget;
        /**
         * Remaining barrage ticks; tickBarrages tests it against the spawn interval before
         * decrementing and removes the barrage once it reaches 0.
         */
        int ticksLeft;

        MeteorBarrage(UUID owner, ServerLevel level, Vec3 centerTarget, int ticksLeft) {
            this.owner = owner; this.level = level; this.centerTarget = centerTarget; this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Active barrages. Each one spawns mini meteors into METEORS and does no moving of its own.
     */
    private static final List<MeteorBarrage> BARRAGES = new ArrayList<>();

    // --- Void State (C key) ---

    /** Stored pre-void location for self-teleport. */
    private record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yRot, float xRot) {}

    /** Player UUID -> self return point. */
    private static final Map<UUID, ReturnPoint> RETURN_POINTS = new HashMap<>();
    /** Entity UUID -> exact pre-banish point. This is the single truth for recall. */
    private static final Map<UUID, ReturnPoint> ENTITY_RETURN_POINTS = new HashMap<>();
    /** Owner -> UUIDs of the entities they banished. */
    private static final Map<UUID, List<UUID>> BANISHED_BY_PLAYER = new HashMap<>();
    /** Last known Void location, refreshed when a banished entity leaves the Void level. */
    private static final Map<UUID, BlockPos> VOID_LOCATIONS = new HashMap<>();
    /** Temporary chunk tickets for recalls that cannot be completed immediately. */
    private static final Map<UUID, PendingRecall> PENDING_RECALLS = new HashMap<>();

    /**
     * A recall still waiting for banished entities to appear in Void chunks that were not loaded;
     * tickRecalls retries it every tick and releases its chunks when it finishes.
     */
    private static final class PendingRecall {
        /**
         * Copied into a new HashSet so the caller's collection is never changed; entities that
         * have come back are removed from it in tickRecalls.
         */
        final Set<UUID> targets;
        /**
         * Packed ChunkPos keys, added only for chunks whose force flag this recall turned on, so
         * releaseRecallChunks clears only those flags.
         */
        final Set<Long> forced = new HashSet<>();
        /**
         * Tick budget; tickRecalls pre-decrements it, so a recall that never completes is dropped
         * on its 100th tick.
         */
        int ticks = 100;
        /**
         * Running total of entities returned by retries, reported to the owner when the recall
         * ends.
         */
        int returned;
        PendingRecall(Collection<UUID> targets) { this.targets = new HashSet<>(targets); }
    }

    // --- Gravity State (V key) ---

    /** Dimensions where gravity is currently reversed, mapped to remaining ticks. */
    private static final Map<ResourceKey<Level>, Integer> GRAVITY_REVERSED = new HashMap<>();
    /** Players currently experiencing personal reversed gravity, mapped to remaining ticks. */
    private static final Map<UUID, Integer> SELF_GRAVITY_REVERSED = new HashMap<>();
    /** Upward fall distance under reversed gravity, used for inverted fall damage. */
    private static final Map<UUID, Float> UPWARD_FALL_DISTANCES = new HashMap<>();
    /**
     * Y position from the previous tick for each living entity with flipped gravity; tickGravity
     * uses it to get the per-tick vertical change dy.
     */
    private static final Map<UUID, Double> PREV_Y_POSITIONS = new HashMap<>();

    /**
     * True as long as the dimension has an entry, including the one tick where the count has
     * reached 0 and tickGravity has not yet ended it.
     */
    public static boolean isWorldGravityReversed(ResourceKey<Level> dim) {
        return GRAVITY_REVERSED.containsKey(dim);
    }

    public static boolean isSelfGravityReversed(UUID playerId) {
        return SELF_GRAVITY_REVERSED.containsKey(playerId);
    }

    /** Whether {@code entity}'s effective gravity is currently reversed — true when they reverse it
     *  themselves OR they're in a dimension whose gravity is reversed or flipped 180°. */
    public static boolean isEntityGravityFlipped(Entity entity) {
        // Any entity for which JudgeRuntime.has reports 61 is never treated as flipped, whatever
        // other state applies.
        if (JudgeRuntime.has(entity, 61)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // Personal reversal only applies to ServerPlayer entities and does not depend on
        // PowerSettings.target.
        if (entity instanceof ServerPlayer p && isSelfGravityReversed(p.getUUID())) return true;
        // Holders of the matching power are not affected by their own world flip.
        boolean space = PowerSettings.target("space", entity, PowerActivity.worldOwner("space.gravity", level)) && isWorldGravityReversed(level.dimension())
                && !(entity instanceof Player p2 && ModAttachments.get(p2, ModAttachments.HAS_SPACE_POWER.get()));
        // Same rule as the space case above, but the world state comes from
        // RealityAbilityHandler's 180° flip and holders of the Reality power are the ones left
        // out.
        boolean reality = PowerSettings.target("reality", entity, PowerActivity.worldOwner("reality.rotation", level)) && RealityAbilityHandler.isWorldFlipped180(level.dimension())
                && !(entity instanceof Player p3 && ModAttachments.get(p3, ModAttachments.HAS_REALITY_POWER.get()));
        return space || reality;
    }

    /** Re-broadcasts the authoritative gravity-flip snapshot to every player in the level. */
    public static void broadcastGravityFlip(ServerLevel level) {
        // The personal list holds every self-reversed player on the server, not only those in this
        // level; clients receive the whole set.
        boolean space = GRAVITY_REVERSED.containsKey(level.dimension());
        boolean reality = RealityAbilityHandler.isWorldFlipped180(level.dimension());
        List<UUID> personal = new ArrayList<>(SELF_GRAVITY_REVERSED.keySet());
        // Players in this level whose gravity is not flipped, for example Space holders during a
        // world reversal.
        List<UUID> exempt = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (!isEntityGravityFlipped(p)) exempt.add(p.getUUID());
        // The last argument is a bit mask: 1 for space reversal, 2 for the reality flip, 4 and 8
        // when EnemyActors.find returns a non-null actor for the gravity or rotation world owner.
        // Example: space reversal alone with neither actor found gives 1.
        FlippedGravityPacket packet = new FlippedGravityPacket(space || reality, personal, exempt,
                (space ? 1 : 0) | (reality ? 2 : 0)
                | (EnemyActors.find(PowerActivity.worldOwner("space.gravity", level)) != null ? 4 : 0)
                | (EnemyActors.find(PowerActivity.worldOwner("reality.rotation", level)) != null ? 8 : 0));
        for (ServerPlayer p : level.players()) PacketDistributor.sendToPlayer(p, packet);
    }

    /**
     * Ability types 1 to 4 go to the Z, X, C and V handlers; any other value is ignored.
     */
    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        switch (payload.abilityType()) {
            case 1 -> handleZKey(player, payload.sneaking());
            case 2 -> handleXKey(player);
            case 3 -> handleCKey(player, payload.sneaking());
            case 4 -> handleVKey(player, payload.sneaking());
            default -> { }
        }
    }

    /** Ends every active Space effect on the player when the power is revoked. */
    public static void revokeSpacePower(ServerPlayer player) {
        // endPhasing runs first so the pre-phase game mode is back before the flight check below
        // looks at creative or spectator mode.
        endPhasing(player);
        // The personal entry is removed before restoreGravity and syncGravityState, so the resync
        // sees no personal reversal.
        SELF_GRAVITY_REVERSED.remove(player.getUUID());
        SpatialMantlePresentation.stop(player, 1);
        METEOR_IMMUNE_USERS.remove(player.getUUID());
        restoreGravity(player);
        // Creative and spectator players keep their flight; everyone else loses both permission
        // and active flight.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false; player.getAbilities().flying = false; player.onUpdateAbilities();
        }
        syncGravityState(player);
        // Broadcast last so the snapshot the level receives reflects every removal above.
        broadcastGravityFlip(player.level());
    }

    /** Re-establishes derived Space rules after any source (permanent or stolen) changes. */
    public static void refreshGravityFor(ServerPlayer player) {
        // Only removes the modifier when the power is gone; when the power is still held, the
        // flags are only recomputed and resent.
        boolean hasSpace = ModAttachments.get(player, ModAttachments.HAS_SPACE_POWER.get());
        if (!hasSpace) restoreGravity(player);
        syncGravityState(player); broadcastGravityFlip(player.level());
    }

    // ========== Z: Area Meteor / Shift+Z: Mini Meteor Barrage ==========

    private static void handleZKey(ServerPlayer player, boolean sneaking) {
        // The ray ignores fluids; on a miss the hit location is the far end of the ray, so a
        // meteor can be aimed at empty air.
        ServerLevel level = player.level();
        HitResult ray = player.pick(PowerSettings.d("space.meteor.handle_zkey_target_range"), 0.0F, false);
        BlockPos target = BlockPos.containing(ray.getLocation());

        // The barrage charges Exhaustion at once, while the large meteor below only checks
        // canStart and charges after at least one shell block has spawned.
        if (sneaking) {
            // Shift+Z: Summon widespread MINI diagonal meteor barrage
            if (!Exhaustion.start(player, "space.barrage")) return;
            Vec3 targetVec = ray.getLocation();
            // Keyed to the hit point, not the block, so mini meteors scatter around the exact aim
            // point.
            BARRAGES.add(new MeteorBarrage(player.getUUID(), level, targetVec, PowerSettings.i("space.barrage.handle_zkey_getUUID")));
            VolleyPresentation.invoke(player, targetVec);
            PowerAudio.sound("space.barrage", 0, level, player.getX(), player.getY(), player.getZ(), 2.0f, 1.4f);
            player.sendSystemMessage(Component.literal("§dSummoning a widespread diagonal meteor storm!"));
            return;
        }

        // Z: Summon a LARGE spherical meteor
        if (!Exhaustion.canStart(player, "space.meteor")) return;

        // Spawn high above the target based on meteor radius, constrained by level max Y
        int startY = Math.min(target.getY() + PowerSettings.i("space.meteor.meteor_height_meteor_height"), level.getMaxY() - meteorRadius() - PowerSettings.i("space.meteor.handle_zkey_startY"));
        BlockPos center = new BlockPos(target.getX(), startY, target.getZ());

        // meteorVelocity and meteorRadius read the settings afresh on each call, so the radius
        // used here matches the shell loop only while the setting is not changed mid-call.
        Meteor m = new Meteor(player.getUUID(), level, target, new Vec3(center.getX() + PowerSettings.d("space.meteor.handle_zkey_getX"), center.getY(), center.getZ() + PowerSettings.d("space.meteor.handle_zkey_getZ")), meteorVelocity(), meteorRadius(), PowerSettings.i("space.meteor.explosion_power_explosion_power"), true);

        // Spawn the shell as real falling-block entities, each already moving at the fall velocity.
        double rOutSq = meteorRadius() * meteorRadius();
        // Inner radius is the outer radius minus the configured shell thickness, clamped at 0;
        // only cells with rInSq ≤ d2 ≤ rOutSq spawn. Example: radius 10 and thickness 2 give
        // 64..100, so (8,0,0) spawns and (7,0,0) is skipped.
        double rInSq = Math.pow(Math.max(0, meteorRadius() - PowerSettings.d("space.meteor.meteor_shell_meteor_shell")), 2);
        for (int x = -meteorRadius(); x <= meteorRadius(); x++) {
            for (int y = -meteorRadius(); y <= meteorRadius(); y++) {
                for (int z = -meteorRadius(); z <= meteorRadius(); z++) {
                    double d2 = x * x + y * y + z * z;
                    if (d2 > rOutSq || d2 < rInSq) continue; // shell only

                    // Checkerboard pattern of magma block and netherrack
                    BlockState state = ((x + y + z) % 2 == 0)
                            ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.NETHERRACK.defaultBlockState();
                    // Returns null for a cell that is not air; that cell is simply left out, so a
                    // meteor summoned into terrain has gaps in its shell.
                    FallingBlockEntity block = spawnMeteorBlock(level, center.offset(x, y, z), state, meteorVelocity());
                    if (block != null) {
                        m.blocks.add(block.getUUID());
                        // The first block to spawn becomes the anchor that clients use to place
                        // the visual.
                        if (m.visualAnchor < 0) {
                            m.visualAnchor = block.getId();
                            m.visualAnchorOffset = block.position().subtract(m.pos);
                        }
                    }
                }
            }
        }

        // When every cell was occupied nothing spawned; returning here leaves Exhaustion
        // uncharged.
        if (m.blocks.isEmpty()) {
            player.sendSystemMessage(Component.literal("§cNo room to summon a meteor there!"));
            return;
        }

        // Charged only now, after the shell exists; the boolean result is not needed because
        // canStart already passed.
        Exhaustion.start(player, "space.meteor");
        METEORS.add(m);
        // Sent with impacted=false so clients start drawing the falling meteor right away, before
        // tickMeteors sends its first periodic update.
        sendMeteorVisual(m, false);
        PowerAudio.sound("space.meteor", 0, level, player.getX(), player.getY(), player.getZ(), 2.0f, 0.5f);
        player.sendSystemMessage(Component.literal("§dSummoned a catastrophic meteor from space!"));
    }

    /** Spawns a single meteor block as a real FallingBlockEntity without gravity, moving at
     *  {@code vel}. Returns null if the spawn spot is occupied. */
    private static FallingBlockEntity spawnMeteorBlock(ServerLevel level, BlockPos pos, BlockState state, Vec3 vel) {
        // Checked before FallingBlockEntity.fall, so a meteor block is only created in an empty
        // spot and nothing already there is touched.
        if (!level.getBlockState(pos).isAir()) return null;
        FallingBlockEntity block = FallingBlockEntity.fall(level, pos, state);
        block.setNoGravity(true);     // moved by the meteor, not by gravity
        block.noPhysics = true;       // passes through terrain while it's in transit
        block.setDeltaMovement(vel);
        block.needsSync = true;       // client mirror needs motion to interpolate the shell
        // With dropItem off, a shell block leaves no item if it ends up dropping.
        block.dropItem = false;
        return block;
    }

    /** Spawns one small meteor that flies diagonally onto a random point around {@code centerTarget}. */
    private static void spawnMiniDiagonalMeteor(UUID owner, ServerLevel level, Vec3 centerTarget) {
        // The impact point is a uniform random angle with a distance uniform in [0, impactDist),
        // so impacts gather more densely near the center than a uniform spread over the disc
        // would.
        RandomSource rnd = level.getRandom();
        double impactAngle = rnd.nextDouble() * Math.PI * 2;
        double impactDist = rnd.nextDouble() * PowerSettings.d("space.barrage.spawn_mini_diagonal_meteor_impactDist");
        Vec3 impactTarget = centerTarget.add(Math.cos(impactAngle) * impactDist, 0, Math.sin(impactAngle) * impactDist);

        double spawnAngle = rnd.nextDouble() * Math.PI * 2;
        // Spawn distance and height are each a fixed base plus a random extra, so meteors come in
        // from a random bearing at differing slopes.
        double spawnDist = PowerSettings.d("space.barrage.spawn_mini_diagonal_meteor_spawnDist") + rnd.nextDouble() * PowerSettings.d("space.barrage.spawn_mini_diagonal_meteor_spawnDist_2");
        double spawnHeight = PowerSettings.d("space.barrage.spawn_mini_diagonal_meteor_spawnHeight") + rnd.nextDouble() * PowerSettings.d("space.barrage.spawn_mini_diagonal_meteor_spawnHeight_2");

        Vec3 spawnPos = impactTarget.add(Math.cos(spawnAngle) * spawnDist, spawnHeight, Math.sin(spawnAngle) * spawnDist);
        // Normalizing before scaling gives every mini meteor the same speed whatever its spawn
        // distance. Example: an offset of (20, 30, 0) with force 1.5 becomes roughly (-0.83,
        // -1.25, 0) per tick.
        Vec3 dir = impactTarget.subtract(spawnPos).normalize().scale(PowerSettings.d("space.barrage.spawn_mini_diagonal_meteor_movement_force"));

        // The shell is built around the block that contains the spawn point, while pos keeps the
        // exact spawn point.
        BlockPos center = BlockPos.containing(spawnPos);
        Meteor m = new Meteor(owner, level, BlockPos.containing(impactTarget), spawnPos, dir, 1, PowerSettings.f("space.barrage.spawn_mini_diagonal_meteor_containing"), false);

        // Spawn small shell (radius 1, up to 19 blocks) as real FallingBlockEntities
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    // Keeps cells at Manhattan distance at most 2, dropping the 8 cube corners;
                    // each kept block is chosen at random rather than in a checkerboard.
                    if (Math.abs(x) + Math.abs(y) + Math.abs(z) > 2) continue;

                    BlockState state = rnd.nextBoolean() ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.NETHERRACK.defaultBlockState();
                    FallingBlockEntity b = spawnMeteorBlock(level, center.offset(x, y, z), state, dir);
                    if (b != null) {
                        m.blocks.add(b.getUUID());
                        if (m.visualAnchor < 0) {
                            m.visualAnchor = b.getId();
                            m.visualAnchorOffset = b.position().subtract(m.pos);
                        }
                    }
                }
            }
        }

        // A mini meteor with no room for any block is dropped without sound or packet; the barrage
        // already paid its Exhaustion cost.
        if (!m.blocks.isEmpty()) {
            METEORS.add(m);
            sendVolleyMeteor(m, 0);
            PowerAudio.sound("space.barrage", 0, level, spawnPos.x, spawnPos.y, spawnPos.z, 2.5f, 1.3f);
        }
    }

    /**
     * Spawns before decrementing whenever ticksLeft is a multiple of the interval, so the interval
     * must be positive. Example: 40 ticks with interval 5 spawns at 40, 35 … 5, eight meteors, and
     * the barrage is removed when the count falls from 1 to 0.
     */
    private static void tickBarrages() { if (!BARRAGES.isEmpty()) {
        Iterator<MeteorBarrage> it = BARRAGES.iterator();
        while (it.hasNext()) {
            MeteorBarrage b = it.next();
            if (b.ticksLeft % PowerSettings.i("space.barrage.tick_barrages_tick_barrages_ticks") == 0) {
                spawnMiniDiagonalMeteor(b.owner, b.level, b.centerTarget);
            }
            b.ticksLeft--;
            if (b.ticksLeft <= 0) it.remove();
        }
    } }

    /**
     * Moves each meteor one tick; a meteor is removed only on discard or detonation, never on the
     * held path.
     */
    private static void tickMeteors() {
        if (METEORS.isEmpty()) return;
        Iterator<Meteor> it = METEORS.iterator();
        while (it.hasNext()) {
            Meteor m = it.next();
            ServerLevel level = m.level;
            // JudgeRuntime gets the first say on every tick: it can discard the meteor, hold it in
            // place, or change its velocity before it moves.
            JudgeRuntime.ProjectileStep policy = JudgeRuntime.projectileStep(m.visualId, level, level.getPlayerByUUID(m.owner), m.pos, m.velocity, false);
            if (policy.discard()) {
                // A discarded meteor loses its shell and clients get an end visual, but there is
                // no crater or explosion.
                for (UUID id : m.blocks) { Entity e = level.getEntity(id); if (e != null) e.discard(); }
                if (m.isBigMeteor) sendMeteorVisual(m, true);
                else sendVolleyMeteor(m, 2);
                it.remove(); continue;
            }
            m.velocity = policy.velocity();
            if (policy.held()) {
                // While held, the shell is frozen and age is not advanced, so the timeout below
                // does not count held ticks.
                for (UUID id : m.blocks) { Entity e = level.getEntity(id); if (e != null) { e.setDeltaMovement(Vec3.ZERO); e.setNoGravity(true); } }
                if (m.isBigMeteor) sendMeteorVisual(m, false);
                else sendVolleyMeteor(m, 0);
                continue;
            }
            // pos advances by the same velocity that is given to every shell block, which keeps
            // the tracked center in step with the blocks.
            if (m.age > 0) m.pos = m.pos.add(m.velocity);
            m.age++;

            // Carry the live falling-block shell along with the meteor.
            for (UUID id : m.blocks) {
                Entity e = level.getEntity(id);
                // Blocks that are gone or unloaded are skipped but kept in the list, so detonation
                // still tries to discard them.
                if (e != null && e.isAlive()) {
                    e.setDeltaMovement(m.velocity);
                    e.needsSync = true; // keep the client-side mirror of the shell moving smoothly
                }
            }
            if (m.isBigMeteor) {
                // Large meteors resend their visual every configured number of ticks; minis resend
                // every 2 ticks and emit flame particles scaled by their radius of 1.
                if (m.age % PowerSettings.i("space.general.tick_meteors_if") == 0) sendMeteorVisual(m, false);
            } else {
                if (m.age % 2 == 0) sendVolleyMeteor(m, 0);
                FX.particles(level, ParticleTypes.FLAME, m.pos.x, m.pos.y, m.pos.z, 6, m.radius * PowerSettings.d("space.general.tick_meteors_tickMeteors"), m.radius * PowerSettings.d("space.general.tick_meteors_tickMeteors_2"), m.radius * PowerSettings.d("space.general.tick_meteors_tickMeteors_3"), PowerSettings.d("space.general.tick_meteors_tickMeteors_4"));
            }

            // Impact: the next block it would occupy is solid (or it hit the timeout).
            BlockPos checkPos = BlockPos.containing(m.pos.add(m.velocity));
            // Keeps flying while age is within the timeout and the next cell is unloaded or not
            // solid. A meteor heading into unloaded chunks therefore keeps going until age passes
            // the timeout, then detonates wherever it is.
            if (m.age <= PowerSettings.i("space.general.tick_meteors_if_2") && (!level.hasChunkAt(checkPos) || !level.getBlockState(checkPos).isSolid())) continue;
            if (!m.isBigMeteor) {
                // Minis report phase 1 when they hit terrain and the configured phase when they
                // ran out of time.
                boolean terrain = level.hasChunkAt(checkPos) && level.getBlockState(checkPos).isSolid();
                sendVolleyMeteor(m, terrain ? 1 : PowerSettings.i("space.general.tick_meteors_blocksMotion"));
            }
            detonateMeteor(m);
            it.remove();
        }
    }

    /**
     * The anchor id is looked up again on every call so the packet carries the anchor's UUID as
     * long as that entity is still loaded.
     */
    private static void sendVolleyMeteor(Meteor m, int phase) {
        Entity anchor = m.visualAnchor < 0 ? null : m.level.getEntity(m.visualAnchor);
        VolleyPresentation.send(m.level, new VolleyVisualPacket(m.visualId, m.owner, m.pos, m.velocity,
                m.visualBorn, m.level.getGameTime(), m.age, 1, phase, false,
                m.visualAnchor, anchor == null ? new UUID(0, 0) : anchor.getUUID(),
                m.visualAnchorOffset, 1, List.of()));
    }

    /**
     * Sent to each player whose squared distance is below the product of the two distance
     * settings, and always to the owner. Example: settings of 128 and 128 reach players within 128
     * blocks.
     */
    private static void sendMeteorVisual(Meteor m, boolean impacted) {
        MeteorVisualPacket packet = new MeteorVisualPacket(m.visualId, m.owner, m.pos, m.velocity,
                m.visualBorn, m.level.getGameTime(), m.visualAnchor, m.visualAnchorOffset, impacted);
        for (ServerPlayer p : m.level.players())
            if (p.position().distanceToSqr(m.pos) < PowerSettings.i("space.general.send_meteor_visual_distanceToSqr") * PowerSettings.i("space.general.send_meteor_visual_distanceToSqr_2") || p.getUUID().equals(m.owner))
                PacketDistributor.sendToPlayer(p, packet);
    }

    /** Creates a semi-spherical crater below the impact point, lined with a shell of magma, obsidian and basalt. */
    private static void createSemiSphericalCrater(ServerLevel level, BlockPos impactCenter, int radius) {
        // Scans a sphere of the given radius, but only from radius below the impact up to 2 above
        // it. Cells in the outer 2-block band at or below the impact level become crater lining;
        // all other cells in the sphere, bedrock aside, are set to air.
        RandomSource rnd = level.getRandom();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        int rSq = radius * radius;
        // The lining band is every cell with innerSq < distSq ≤ rSq. Example: radius 6 gives 16 <
        // distSq ≤ 36, so (5,0,0) is lining and (3,0,0) is cleared.
        int innerSq = (radius - 2) * (radius - 2);

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -radius; y <= 2; y++) {
                    int distSq = x * x + y * y + z * z;
                    if (distSq <= rSq) {
                        mpos.set(impactCenter.getX() + x, impactCenter.getY() + y, impactCenter.getZ() + z);
                        BlockState current = level.getBlockState(mpos);

                        // Never touch Minecraft Bedrock or the paired Invisible Bedrock.
                        if (current.is(Blocks.BEDROCK) || current.is(ExampleMod.INVISIBLE_BEDROCK.get())) continue;

                        // Band cells above the impact level fall through to the air branch, which
                        // opens the top of the crater.
                        if (distSq > innerSq && y <= 0) {
                            // The shell buried underneath the earth
                            if (!current.isAir()) {
                                // The thresholds are cumulative: a single roll picks magma, crying
                                // obsidian, basalt or obsidian, and a solid block is left as it is
                                // when the roll is at or above the last threshold. Example:
                                // 0.3/0.45/0.7/0.85 gives 30/15/25/15 percent, with 15 percent
                                // unchanged.
                                double roll = rnd.nextDouble();
                                if (roll < PowerSettings.d("space.meteor.create_semi_spherical_crater_if")) {
                                    // UPDATE_CLIENTS sends the change to clients without neighbour
                                    // updates.
                                    PowerSettings.setBlock("space.meteor.modify_blocks", level, mpos, Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else if (roll < PowerSettings.d("space.meteor.create_semi_spherical_crater_if_2")) {
                                    PowerSettings.setBlock("space.meteor.modify_blocks", level, mpos, Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else if (roll < PowerSettings.d("space.meteor.create_semi_spherical_crater_if_3")) {
                                    PowerSettings.setBlock("space.meteor.modify_blocks", level, mpos, Blocks.BASALT.defaultBlockState(), Block.UPDATE_CLIENTS);
                                } else if (roll < PowerSettings.d("space.meteor.create_semi_spherical_crater_if_4")) {
                                    PowerSettings.setBlock("space.meteor.modify_blocks", level, mpos, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                            } 
                            // The shell floating above the earth
                            else {
                                // Only air cells in the band at the impact level or one below may
                                // catch fire.
                                if ((y == 0 || y == -1) && rnd.nextDouble() < PowerSettings.d("space.meteor.create_semi_spherical_crater_nextDouble")) {
                                    // Light fires on the meteor shell above the ground
                                    PowerSettings.setBlock("space.meteor.modify_blocks", level, mpos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                            }
                        } else {
                            // Interior cells are cleared whatever they held, except bedrock and
                            // invisible bedrock, which were skipped above.
                            PowerSettings.setBlock("space.meteor.modify_blocks", level, mpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shell blocks are discarded and the crater is carved before the explosion, so the blast acts
     * on the freshly opened ground.
     */
    private static void detonateMeteor(Meteor m) {
        ServerLevel level = m.level;
        // Clear the falling shell, then blast.
        for (UUID id : m.blocks) { Entity e = level.getEntity(id); if (e != null) e.discard(); }
        if (m.isBigMeteor) {
            sendMeteorVisual(m, true);
            BlockPos impactPos = BlockPos.containing(m.pos);
            createSemiSphericalCrater(level, impactPos, PowerSettings.i("space.meteor.crater_radius_crater_radius"));
            PowerAudio.sound("space.meteor", 2, level, m.pos.x, m.pos.y, m.pos.z, 10.0f, 0.5f);
        } else {
            FX.burst(level, ParticleTypes.EXPLOSION, m.pos.x, m.pos.y, m.pos.z, 15, 0.5);
            FX.burst(level, ParticleTypes.FLAME, m.pos.x, m.pos.y, m.pos.z, 30, 0.7);
            PowerAudio.sound("space.barrage", 2, level, m.pos.x, m.pos.y, m.pos.z, 3.5f, 0.9f);
        }
        // Looked up before the blast so the after-effects below can run; an offline owner gets no
        // fire clearing or resistance.
        Player ownerPlayer = level.getPlayerByUUID(m.owner);
        // The owner is immune to their own blast (flagged via METEOR_IMMUNE_USERS); afterwards
        // they are extinguished and get brief fire resistance.
        if (m.owner != null) METEOR_IMMUNE_USERS.add(m.owner);
        // The owner is in METEOR_IMMUNE_USERS only while explode runs; the finally block takes
        // them out even if explode throws.
        try {
            // The same terrain setting is passed to explode for both of its boolean flags.
            boolean terrain = PowerSettings.b(m.isBigMeteor ? "space.meteor.modify_blocks" : "space.barrage.modify_blocks");
            PowerExplosions.explode(level, "space", m.owner, m.pos, m.explosionPower, terrain, terrain);
        } finally {
            if (m.owner != null) METEOR_IMMUNE_USERS.remove(m.owner);
            if (ownerPlayer != null) {
                ownerPlayer.clearFire();
                // Fire resistance is hidden (no particles or icon) and lasts one configured
                // duration for large meteors and another for minis.
                PowerEffects.add(ownerPlayer, "space", new MobEffectInstance(MobEffects.FIRE_RESISTANCE, m.isBigMeteor ? PowerSettings.i("space.meteor.detonate_meteor_fire_resistance_duration") : PowerSettings.i("space.meteor.detonate_meteor_fire_resistance_duration_2"), 0, false, false, false));
            }
        }
    }

    /** Keeps the caster safe from their own meteor and explosion damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Two rules apply: during a meteor explosion the owner takes no damage from any source,
        // and at any time a Space holder's own explosions cannot hurt them.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (METEOR_IMMUNE_USERS.contains(player.getUUID())) { event.setCanceled(true); return; }
        // Only explosions caused by the Space user themselves are cancelled; other sources still hurt.
        DamageSource src = event.getSource();
        if (src.is(DamageTypeTags.IS_EXPLOSION) && src.getEntity() == player
                && ModAttachments.get(player, ModAttachments.HAS_SPACE_POWER.get())) {
            event.setCanceled(true);
        }
    }

    // ========== X: Spatial Phasing (toggle) ==========

    private static void handleXKey(ServerPlayer player) {
        // Pressing X while phasing ends it immediately with no Exhaustion cost.
        if (PHASING.containsKey(player.getUUID())) {
            endPhasing(player);
            player.sendSystemMessage(Component.literal("§cSpatial Phasing deactivated."));
            return;
        }
        // can't phase while already in spectator
        if (player.isSpectator()) {
            player.sendSystemMessage(Component.literal("§cYou can't phase while in spectator mode."));
            return;
        }
        ServerLevel level = player.level();
        if (!Exhaustion.start(player, "space.phase")) return;
        // The current mode is stored before setGameMode switches to spectator; in the other order
        // the stored mode would be spectator.
        PHASING.put(player.getUUID(), new PhaseData(player.gameMode.getGameModeForPlayer(), PowerSettings.i("space.phase.phase_ticks_phase_ticks")));
        FX.burst(level, ParticleTypes.PORTAL, player.getX(), player.getY() + 1, player.getZ(), 60, 1.0);
        PowerAudio.sound("space.phase", 0, level, player.getX(), player.getY(), player.getZ(), 1.5f, 0.6f);
        player.setGameMode(GameType.SPECTATOR);
        SpatialMantlePresentation.start(player, 0);
        player.sendSystemMessage(ControlHints.component("§bSpatial Phasing active! Press X again to stop."));
    }

    /**
     * Removing the entry first makes later calls no-ops, so revoke, logout, timeout and
     * stopActivity may each call this without running it twice.
     */
    private static void endPhasing(ServerPlayer player) {
        PhaseData data = PHASING.remove(player.getUUID());
        if (data == null) return;
        ServerLevel level = player.level();
        GameType previous = data.previousMode == null ? GameType.SURVIVAL : data.previousMode;
        player.setGameMode(previous);
        // Runs after the mode is restored so the player is moved out of any block they phased
        // into.
        moveToSafeSpot(player);
        FX.burst(level, ParticleTypes.END_ROD, player.getX(), player.getY() + 1, player.getZ(), 40, 0.5);
        // Clears fall distance built up while phasing so the return to normal mode deals no fall
        // damage.
        player.resetFallDistance();
        SpatialMantlePresentation.stop(player, 0);
    }

    /** Offsets the player into the nearest free spot when phasing ends inside terrain or fluid. */
    private static void moveToSafeSpot(ServerPlayer player) {
        // Tries shells of growing Chebyshev radius r, testing only cells exactly r away; within a
        // shell the first fit in dx, dy, dz loop order wins, so the pick is not always the closest
        // by straight-line distance. Example: r = 1 tests 26 offsets.
        ServerLevel level = player.level();
        AABB box = player.getBoundingBox();
        if (level.noCollision(player, box)) return;

        int maxRadius = PowerSettings.i("space.general.move_to_safe_spot_maxRadius");
        for (int r = 1; r <= maxRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                        AABB moved = box.move(dx, dy, dz);
                        if (!level.noCollision(player, moved)) continue;
                        // A spot with no block collision is still rejected if the moved box
                        // contains any liquid.
                        if (level.containsAnyLiquid(moved)) continue;
                        player.connection.teleport(
                                player.getX() + dx, player.getY() + dy, player.getZ() + dz,
                                player.getYRot(), player.getXRot());
                        return;
                    }
                }
            }
        }
        // No safe spot anywhere nearby (e.g. trapped inside solid stone) — leave the player in place.
    }

    /** Places the hidden invisible-bedrock platform at the Void's center. */
    public static void ensureVoidPlatform(ServerLevel voidLevel) {
        // A disc around x = 0, z = 0 with x²+z² ≤ radius², five layers from Y 96 to 100. Blocks
        // are only set when the state differs, so the calls made on every C press do little work
        // once the platform exists. Example: radius 3 gives 29 columns and 145 blocks.
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        int radius = PowerSettings.i("space.general.ensure_void_platform_radius");
        BlockState invBedrock = ExampleMod.INVISIBLE_BEDROCK.get().defaultBlockState();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius) continue;
                for (int y = 96; y <= 100; y++) {
                    mpos.set(x, y, z);
                    // Block states are shared single instances, so reference comparison with the
                    // default state works here.
                    if (voidLevel.getBlockState(mpos) != invBedrock)
                        voidLevel.setBlock(mpos, invBedrock, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * True from activation until endPhasing removes the entry.
     */
    public static boolean isPhasing(ServerPlayer player) {
        return PHASING.containsKey(player.getUUID());
    }

    // ========== C: Spatial Void (toggle teleport to dimension) ==========

    private static void handleCKey(ServerPlayer player, boolean sneaking) {
        // Persist the return records after every use of the key.
        try { handleVoid(player, sneaking); } finally { saveReturns(player.level().getServer()); }
    }

    /**
     * Four cases: in the Void, sneaking returns the player and plain C recalls entities; outside,
     * sneaking sends the player to the Void and plain C banishes nearby entities, or recalls them
     * when none are near.
     */
    private static void handleVoid(ServerPlayer player, boolean sneaking) {
        ServerLevel currentLevel = player.level();
        MinecraftServer server = currentLevel.getServer();
        ServerLevel voidLevel = server.getLevel(SPATIAL_VOID_KEY);
        if (voidLevel == null) {
            player.sendSystemMessage(Component.literal("§cSpatial Void dimension not found!"));
            return;
        }
        // The platform is ensured on every use, before any teleport into the Void.
        ensureVoidPlatform(voidLevel);

        if (currentLevel.dimension().equals(SPATIAL_VOID_KEY)) {
            // Inside the void
            if (sneaking) {
                returnFromVoid(player, server);
            } else {
                // Return banished entities from void to their saved exact absolute positions
                int returned = returnBanishedEntities(player, server, voidLevel);
                player.sendSystemMessage(ControlHints.component("§5Returned " + returned + " entities from Spatial Void to their original positions! (Sneak + C to return yourself)"));
            }
        } else {
            // Outside the void
            if (sneaking) {
                // Shift+C: Teleport self to the Spatial Void center
                if (!Exhaustion.start(player, "space.void")) return;
                // Only one return point is kept per player; a second trip overwrites the first.
                RETURN_POINTS.put(player.getUUID(), new ReturnPoint(currentLevel.dimension(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
                voidPortalEffect(currentLevel, player.getX(), player.getY() + 1, player.getZ());
                player.teleportTo(voidLevel, PowerSettings.d("space.void.handle_ckey_teleportTo"), PowerSettings.d("space.void.handle_ckey_teleportTo_2"), PowerSettings.d("space.void.handle_ckey_teleportTo_3"), Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z), player.getYRot(), player.getXRot(), true);
                voidPortalEffect(voidLevel, PowerSettings.d("space.void.handle_ckey_voidPortalEffect"), PowerSettings.d("space.void.handle_ckey_voidPortalEffect_2"), PowerSettings.d("space.void.handle_ckey_voidPortalEffect_3"));
                player.sendSystemMessage(ControlHints.component("§5Teleported to Spatial Void! Press C inside to return entities, Sneak + C to return yourself."));
            } else {
                // C: Banish all nearby entities to the Spatial Void
                AABB area = player.getBoundingBox().inflate(PowerSettings.d("space.void.handle_ckey_hit_radius"));
                // The caster and spectators are excluded; any other filtering is left to
                // PowerSettings.entities.
                List<Entity> targets = PowerSettings.entities("space", player.getUUID(), currentLevel, Entity.class, area, e -> e != player && !e.isSpectator());
                // With nothing to banish, plain C turns into a recall, so the same key both sends
                // entities away and brings them back.
                if (targets.isEmpty()) {
                    int returned = returnBanishedEntities(player, server, voidLevel);
                    if (returned > 0) {
                        player.sendSystemMessage(Component.literal("§5Recalled " + returned + " entities from the Spatial Void back to their original positions!"));
                    } else {
                        player.sendSystemMessage(Component.literal(PENDING_RECALLS.containsKey(player.getUUID())
                                ? "§5Loading the Spatial Void to recall saved entities…"
                                : "§5No nearby entities to banish, and no banished entities in the Spatial Void."));
                    }
                } else {
                    // Exhaustion is charged only when there is something to banish.
                    if (!Exhaustion.start(player, "space.void")) return;
                    List<UUID> playerBanished = BANISHED_BY_PLAYER.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());

                    for (Entity entity : targets) {
                        // A new banish of the same entity replaces its saved point, so recall
                        // returns it to where it was banished most recently.
                        ENTITY_RETURN_POINTS.put(entity.getUUID(), new ReturnPoint(currentLevel.dimension(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()));
                        playerBanished.add(entity.getUUID());
                        // Remember the holding slot too, so a recall knows which chunk to load.
                        VOID_LOCATIONS.put(entity.getUUID(), BlockPos.containing(PowerSettings.d("space.void.handle_ckey_teleportTo_4"), PowerSettings.d("space.void.handle_ckey_teleportTo_5"), PowerSettings.d("space.void.handle_ckey_teleportTo_6")));

                        // Play the entering portal effect at their current spot
                        voidPortalEffect(currentLevel, entity.getX(), entity.getY() + entity.getBbHeight() / 2.0, entity.getZ());
                        // Move them to the holding slot in the Void
                        entity.teleportTo(voidLevel, PowerSettings.d("space.void.handle_ckey_teleportTo_4"), PowerSettings.d("space.void.handle_ckey_teleportTo_5"), PowerSettings.d("space.void.handle_ckey_teleportTo_6"), Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z), entity.getYRot(), entity.getXRot(), true);
                    }
                    player.sendSystemMessage(ControlHints.component("§5Banished " + targets.size() + " entities to the Spatial Void! (Press C again to bring them back)"));
                }
            }
        }
    }

    /** Returns all entities banished by the player to their stored absolute locations. */
    private static int returnBanishedEntities(ServerPlayer player, MinecraftServer server, ServerLevel voidLevel) {
        // Uses the caller's own list; a caller with no list recalls every stored entity, including
        // those banished by other players.
        HashSet<UUID> wanted = new HashSet<>(BANISHED_BY_PLAYER.getOrDefault(player.getUUID(), List.of()));
        // With no per-player list, fall back to every stored return point.
        if (wanted.isEmpty()) wanted.addAll(ENTITY_RETURN_POINTS.keySet());
        // Only entities already loaded in the Void come back here; the count returned to the
        // caller covers only this first attempt.
        int returned = attemptReturn(server, voidLevel, wanted);
        // Entities not found are likely in unloaded Void chunks: force-load those chunks and
        // retry every tick until the recall completes or times out.
        wanted.removeIf(id -> !ENTITY_RETURN_POINTS.containsKey(id));
        if (!wanted.isEmpty()) {
            // An existing pending recall for this player gains the new targets, but its tick
            // budget is not reset.
            PendingRecall pending = PENDING_RECALLS.computeIfAbsent(player.getUUID(), ownerId -> new PendingRecall(wanted));
            pending.targets.addAll(wanted);
            for (UUID id : wanted) {
                BlockPos at = VOID_LOCATIONS.getOrDefault(id, BlockPos.containing(PowerSettings.d("space.void.handle_ckey_teleportTo_4"), PowerSettings.d("space.void.handle_ckey_teleportTo_5"), PowerSettings.d("space.void.handle_ckey_teleportTo_6")));
                ChunkPos chunk = ChunkPos.containing(at);
                long key = chunk.pack();
                // Each remaining entity's last known Void chunk is forced so its entities can
                // load; setChunkForced only records the chunk when it reports a change.
                if (voidLevel.setChunkForced(chunk.x(), chunk.z(), true)) pending.forced.add(key);
                // Loads the chunk now; tickRecalls keeps retrying on later ticks because the
                // entities may not be available in the same tick.
                voidLevel.getChunk(chunk.x(), chunk.z()); // load the chunk
            }
        }
        return returned;
    }

    /**
     * An entity is returned only when it is loaded in the Void and still has a return point; a
     * missing destination dimension falls back to the overworld.
     */
    private static int attemptReturn(MinecraftServer server, ServerLevel voidLevel, Collection<UUID> targets) {
        int returned = 0;
        for (UUID id : targets) {
            Entity entity = voidLevel.getEntity(id);
            ReturnPoint point = ENTITY_RETURN_POINTS.get(id);
            if (entity == null || point == null) continue;
            ServerLevel destination = server.getLevel(point.dimension());
            if (destination == null) destination = server.overworld();
            voidPortalEffect(voidLevel, entity.getX(), entity.getY() + entity.getBbHeight() / 2F, entity.getZ());
            // On a failed teleport every record is kept, so a later attempt can retry.
            if (!entity.teleportTo(destination, point.x(), point.y(), point.z(),
                    Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z), point.yRot(), point.xRot(), true)) continue;
            voidPortalEffect(destination, point.x(), point.y() + entity.getBbHeight() / 2F, point.z());
            ENTITY_RETURN_POINTS.remove(id);
            VOID_LOCATIONS.remove(id);
            // Removed from every owner's list, not only the caller's, so no list keeps an entity
            // that has already returned.
            for (List<UUID> list : BANISHED_BY_PLAYER.values()) list.remove(id);
            returned++;
        }
        // Persists only when something changed.
        if (returned > 0) saveReturns(server);
        return returned;
    }

    /**
     * Does nothing when the Void level is missing; the forced keys are not cleared from the
     * recall.
     */
    private static void releaseRecallChunks(ServerLevel level, PendingRecall pending) {
        if (level != null) for (long key : pending.forced) {
            ChunkPos chunk = ChunkPos.unpack(key);
            level.setChunkForced(chunk.x(), chunk.z(), false);
        }
    }

    /**
     * Each tick retries every pending recall and ends it when all targets are back, its budget
     * runs out, or its owner is offline. Entities that did not return keep their records for a
     * later recall.
     */
    private static void tickRecalls(MinecraftServer server) {
        ServerLevel level = server.getLevel(SPATIAL_VOID_KEY); if (level == null) return;
        var it = PENDING_RECALLS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next(); PendingRecall pending = entry.getValue();
            pending.returned += attemptReturn(server, level, pending.targets);
            pending.targets.removeIf(id -> !ENTITY_RETURN_POINTS.containsKey(id));
            // Short-circuit order means the budget is only decremented while targets remain.
            if (pending.targets.isEmpty() || --pending.ticks <= 0 || server.getPlayerList().getPlayer(entry.getKey()) == null) {
                ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
                if (owner != null) owner.sendSystemMessage(Component.literal("Returned " + pending.returned + " saved entities from the Spatial Void." + (pending.targets.isEmpty() ? "" : " Remaining records are kept for another recall.")));
                releaseRecallChunks(level, pending); it.remove();
            }
        }
    }

    /** Records where a banished entity was last seen when it leaves the Void level. */
    @SubscribeEvent
    public static void rememberVoidLocation(EntityLeaveLevelEvent event) {
        // Only for entities leaving the Void that still have a return point; their block position
        // at that moment becomes the chunk a later recall will force-load.
        if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(SPATIAL_VOID_KEY)
                && ENTITY_RETURN_POINTS.containsKey(event.getEntity().getUUID())) {
            VOID_LOCATIONS.put(event.getEntity().getUUID(), event.getEntity().blockPosition());
            // Saved immediately so the location is also kept on disk.
            saveReturns(level.getServer());
        }
    }

    @SubscribeEvent
    public static void releaseRecalls(ServerStoppingEvent event) {
        // Clears every force flag that pending recalls set, so none of them outlives the server
        // run.
        ServerLevel level = event.getServer().getLevel(SPATIAL_VOID_KEY);
        for (PendingRecall pending : PENDING_RECALLS.values()) releaseRecallChunks(level, pending);
        PENDING_RECALLS.clear();
    }

    /**
     * Same particle burst and sound for every enter and exit point.
     */
    private static void voidPortalEffect(ServerLevel level, double x, double y, double z) {
        FX.burst(level, ParticleTypes.PORTAL, x, y, z, 30, 0.9);
        PowerAudio.sound("space.void", 0, level, x, y, z, 1.0f, 0.7f);
    }

    /**
     * The return point is removed before teleporting, so a second Sneak+C goes to spawn. When the
     * saved dimension no longer exists, the saved coordinates are used in the overworld.
     */
    private static void returnFromVoid(ServerPlayer player, MinecraftServer server) {
        ReturnPoint point = RETURN_POINTS.remove(player.getUUID());
        ServerLevel dest = point != null
                ? server.getLevel(point.dimension())
                : server.overworld();
        if (dest == null) dest = server.overworld();
        if (point != null) {
            player.teleportTo(dest, point.x(), point.y(), point.z(),
                    Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z),
                    point.yRot(), point.xRot(), true);
        } else {
            // With no saved point, the player lands at the overworld respawn position plus the
            // configured X/Z offsets, keeping their current rotation.
            BlockPos spawn = dest.getRespawnData().globalPos().pos();
            player.teleportTo(dest, spawn.getX() + PowerSettings.d("space.general.return_from_void_getX"), spawn.getY(), spawn.getZ() + PowerSettings.d("space.general.return_from_void_getZ"),
                    Set.of(Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z),
                    player.getYRot(), player.getXRot(), true);
        }
        player.sendSystemMessage(Component.literal("§5You returned from the Spatial Void."));
    }

    // ========== V: Gravity Reversal ==========

    private static void handleVKey(ServerPlayer player, boolean sneaking) {
        // Sneaking toggles the player's own gravity and plain V toggles the whole dimension;
        // turning either one off costs no Exhaustion.
        ServerLevel level = player.level();
        ResourceKey<Level> dim = level.dimension();

        if (sneaking) {
            // Shift+V: Reverse personal gravity
            UUID id = player.getUUID();
            if (SELF_GRAVITY_REVERSED.containsKey(id)) {
                // Turn off early
                SELF_GRAVITY_REVERSED.remove(id);
                SpatialMantlePresentation.stop(player, 1);
                restoreGravity(player);
                syncGravityState(player);
                broadcastGravityFlip(level);
                player.sendSystemMessage(Component.literal("§dPersonal gravity restored."));
            } else {
                // Turn on
                if (!Exhaustion.start(player, "space.personal_gravity")) return;
                // Personal reversal uses the same duration setting as world reversal.
                SELF_GRAVITY_REVERSED.put(id, PowerSettings.i("space.gravity.gravity_ticks_gravity_ticks"));
                SpatialMantlePresentation.start(player, 1);
                // The modifier is added before syncing so the client state and the attribute
                // change together.
                applyGravityModifier(player);
                syncGravityState(player);
                broadcastGravityFlip(level);
                PowerAudio.sound("space.personal_gravity", 0, level, player.getX(), player.getY(), player.getZ(), 2.0f, 1.5f);
                player.sendSystemMessage(Component.literal("§dPersonal gravity reversed! Flight & compensated controls enabled."));
            }
            return;
        }

        // Any player who reaches this point can end a reversal in their dimension, whoever started
        // it.
        if (GRAVITY_REVERSED.containsKey(dim)) {
            // Gravity is already reversed in this dimension — turn it off early
            endGravityReversal(level);
            broadcastGravityFlip(level);
            // The invocation packet's final flag is false when ending and true when starting.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CosmicInvocationPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime(), 1, false));
            player.sendSystemMessage(Component.literal("§dWorld gravity restored."));
            return;
        }

        if (!Exhaustion.start(player, "space.gravity")) return;
        GRAVITY_REVERSED.put(dim, PowerSettings.i("space.gravity.gravity_ticks_gravity_ticks"));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CosmicInvocationPacket(UUID.randomUUID(), player.getUUID(), player.position(), level.getGameTime(), 1, true));

        PowerAudio.sound("space.gravity", 0, level, player.getX(), player.getY(), player.getZ(), 8.0f, 0.5f);
        // Every player in the level is resynced; players without the Space power also get a
        // message on the action bar (the true argument).
        for (ServerPlayer p : level.players()) {
            syncGravityState(p);
            if (!ModAttachments.get(p, ModAttachments.HAS_SPACE_POWER.get()))
                p.sendSystemMessage(Component.literal("§5Gravity has been reversed!"), true);
        }
        broadcastGravityFlip(level);
        player.sendSystemMessage(Component.literal("§dGravity reversed for all other entities!"));
    }

    /** Syncs world/self gravity and computed capabilities (flight & control flipping). */
    public static void syncGravityState(ServerPlayer player) {
        // Works out the client's roll angle, control mode and flight permission, updates abilities
        // on the server, and sends all three in one packet.
        boolean hasSpace = ModAttachments.get(player, ModAttachments.HAS_SPACE_POWER.get());

        // 1. Authoritative gravity world state.
        boolean worldReversed = !JudgeRuntime.has(player, 61) && GRAVITY_REVERSED.containsKey(player.level().dimension())
                && PowerSettings.target("space", player, PowerActivity.worldOwner("space.gravity", player.level()));
        // Personal reversal counts even without the Space power; only JudgeRuntime.has reporting
        // 61 turns it off.
        boolean selfReversed = !JudgeRuntime.has(player, 61) && SELF_GRAVITY_REVERSED.containsKey(player.getUUID());
        // World gravity flips the environment for bystanders; personal gravity flips
        // only the caster, whose own controls must be corrected. Never apply both to the caster.
        boolean isReversed = selfReversed || (!hasSpace && worldReversed);

        // 2. Computed flags. A Reality rotation stage takes precedence over gravity reversal.
        int rotation = RealityAbilityHandler.rotationStage(player);
        // A rotation stage wins over gravity reversal. Example: stage 1 gives 90; stage 0 with
        // personal reversal gives 180; a Space holder during world reversal alone gives 0.
        float roll = rotation != 0 ? rotation * 90.0f : isReversed ? 180.0f : 0.0f;
        boolean rotationUser = rotation != 0 && (ModAttachments.get(player, ModAttachments.HAS_REALITY_POWER.get())
                || PropertyTheft.borrowedActive(player, "reality.rotation"));
        // Space holders and rotation users keep normal controls, so their client applies no
        // control correction.
        boolean normalControls = hasSpace || rotationUser;
        // && binds tighter than ||: the personal-gravity borrow only counts while self-reversed,
        // and Space holders fly when self-reversed or when both passive and flight settings are
        // on.
        boolean canFly = JudgeRuntime.canFly(player) && (TheftCreatureAbilities.flying(player)
                || PropertyTheft.borrowedActive(player, "space.flight") || PropertyTheft.borrowedActive(player, "frostfire.flight")
                || PropertyTheft.borrowedActive(player, "space.personal_gravity") && selfReversed || rotationUser
                || hasSpace && (selfReversed || (PowerSettings.b("space.general.passives_enabled") && PowerSettings.b("space.flight.enabled"))));

        // 3. Ability check for real player survival/adventure mode
        if (canFly) {
            // onUpdateAbilities is what sends the changed abilities to the client.
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        } else if (!player.isCreative() && !player.isSpectator() && player.getAbilities().mayfly) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }

        // 4. Single packet carrying the client's gravity state.
        PacketDistributor.sendToPlayer(player, new GravityStatePacket(roll, normalControls, canFly));
    }

    private static void applyGravityModifier(LivingEntity living) {
        // For an entity where JudgeRuntime.has reports 61, the modifier is removed rather than
        // added.
        if (JudgeRuntime.has(living, 61)) { restoreGravity(living); return; }
        AttributeInstance gravity = living.getAttribute(Attributes.GRAVITY);
        if (gravity != null && !gravity.hasModifier(GRAVITY_MOD_ID)) {
            // ADD_MULTIPLIED_TOTAL multiplies the final gravity by 1 + amount. Example: an amount
            // of -2 turns 0.08 into -0.08, the same pull pointing up.
            gravity.addTransientModifier(new AttributeModifier(
                    GRAVITY_MOD_ID,
                    PowerSettings.d("space.gravity.gravity_multiplier"),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    /**
     * Safe to call on anything with or without the modifier; entities without a gravity attribute
     * are left alone.
     */
    private static void restoreGravity(LivingEntity living) {
        AttributeInstance gravity = living.getAttribute(Attributes.GRAVITY);
        if (gravity != null && gravity.hasModifier(GRAVITY_MOD_ID)) {
            gravity.removeModifier(GRAVITY_MOD_ID);
        }
    }

    /**
     * Three passes per tick: personal timers, Space-holder flight, then per-dimension world
     * reversal and upside-down fall damage.
     */
    private static void tickGravity(MinecraftServer server) {
        // Tick down self reversed gravity
        Iterator<Map.Entry<UUID, Integer>> selfIt = SELF_GRAVITY_REVERSED.entrySet().iterator();
        while (selfIt.hasNext()) {
            Map.Entry<UUID, Integer> entry = selfIt.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Entries for offline players or at 0 are removed; gravity is only restored and resent
            // when the player is online.
            if (player == null || entry.getValue() <= 0) {
                selfIt.remove();
                if (player != null) {
                    restoreGravity(player);
                    syncGravityState(player);
                    broadcastGravityFlip(player.level());
                }
            } else {
                // The modifier is reapplied every tick, which puts it back after
                // onPlayerChangedDimension removed it. A duration of N is removed on the tick
                // after it reaches 0.
                entry.setValue(entry.getValue() - 1);
                applyGravityModifier(player);
            }
        }

        // Flight permission is re-granted every tick to Space holders while both settings are on;
        // this loop only grants, never removes.
        for (ServerPlayer p : EnemyActors.all(server)) {
            if (!ModAttachments.get(p, ModAttachments.HAS_SPACE_POWER.get())) continue;
            if (PowerSettings.b("space.general.passives_enabled") && PowerSettings.b("space.flight.enabled") && !p.getAbilities().mayfly) {
                p.getAbilities().mayfly = true;
                p.onUpdateAbilities();
            }
        }

        for (ServerLevel level : server.getAllLevels()) {
            ResourceKey<Level> dim = level.dimension();

            Integer left = GRAVITY_REVERSED.get(dim);
            if (left != null) {
                // A count of 0 ends the reversal on this tick, so a reversal of N ticks lasts N+1
                // ticks.
                if (left <= 0) {
                    endGravityReversal(level);
                    broadcastGravityFlip(level);
                } else {
                    GRAVITY_REVERSED.put(dim, left - 1);
                    // Entities above the build height are excluded from the effect: living ones
                    // lose the modifier and fall back, objects above it get no lift.
                    int ceiling = level.getMaxY();
                    for (Entity entity : level.getAllEntities()) {
                        if (JudgeRuntime.has(entity, 61)) { if (entity instanceof LivingEntity living) restoreGravity(living); continue; }
                        if (!PowerSettings.target("space", entity, PowerActivity.worldOwner("space.gravity", level))) continue;
                        // Space holders are skipped unless they reversed their own gravity,
                        // matching the exemption in isEntityGravityFlipped.
                        if (entity instanceof Player p && ModAttachments.get(p, ModAttachments.HAS_SPACE_POWER.get()) && !SELF_GRAVITY_REVERSED.containsKey(p.getUUID())) continue;
                        if (entity instanceof LivingEntity living) {
                            if (living.getY() <= ceiling) applyGravityModifier(living);
                            else restoreGravity(living);
                        } else if ((entity instanceof ItemEntity || entity instanceof FallingBlockEntity
                                || entity instanceof PrimedTnt || entity instanceof Projectile)
                                && !entity.isNoGravity() && entity.getY() <= ceiling) {
                            // The push is withheld from entities JudgeRuntime flags with 10 or 64,
                            // but needsSync is still set for them.
                            if (!JudgeRuntime.has(entity, 10) && !JudgeRuntime.has(entity, 64)) {
                                entity.setDeltaMovement(entity.getDeltaMovement().add(0, PowerSettings.d("space.gravity.object_lift_object_lift"), 0));
                            }
                            // Marks the entity so its changed motion is sent to clients.
                            entity.needsSync = true;
                        }
                    }
                }
            }

            // Handle inverted fall damage for any living entity with reversed gravity
            for (Entity entity : level.getAllEntities()) {
                if (JudgeRuntime.has(entity, 61)) { if (entity instanceof LivingEntity living) restoreGravity(living); continue; }
                if (!PowerSettings.target("space", entity, PowerActivity.worldOwner("space.gravity", level))) continue;
                if (!(entity instanceof LivingEntity living)) continue;

                boolean flipped = isEntityGravityFlipped(living);
                if (flipped) {
                    // On an entity's first flipped tick prevY defaults to the current Y, so dy
                    // starts at 0.
                    double prevY = PREV_Y_POSITIONS.getOrDefault(living.getUUID(), living.getY());
                    double currentY = living.getY();
                    PREV_Y_POSITIONS.put(living.getUUID(), currentY);

                    double dy = currentY - prevY;
                    float upwardDist = UPWARD_FALL_DISTANCES.getOrDefault(living.getUUID(), 0f);

                    // Upward moves above the threshold build distance and downward moves beyond
                    // the other threshold reduce it, never below 0; smaller changes are treated as
                    // jitter.
                    if (dy > PowerSettings.d("space.gravity.tick_gravity_if")) {
                        upwardDist += (float) dy;
                        UPWARD_FALL_DISTANCES.put(living.getUUID(), upwardDist);
                    } else if (dy < -PowerSettings.d("space.gravity.tick_gravity_if_2")) {
                        upwardDist = Math.max(0f, upwardDist - (float) -dy);
                        UPWARD_FALL_DISTANCES.put(living.getUUID(), upwardDist);
                    }

                    // Hit ceiling or solid block overhead?
                    boolean hitCeiling = living.verticalCollision && dy <= PowerSettings.d("space.gravity.tick_gravity_tickGravity");
                    if (!hitCeiling) {
                        BlockPos above = BlockPos.containing(living.getX(), living.getBoundingBox().maxY + PowerSettings.d("space.gravity.tick_gravity_getBoundingBox"), living.getZ());
                        if (living.level().getBlockState(above).isSolid() && living.getDeltaMovement().y >= -PowerSettings.d("space.gravity.tick_gravity_getDeltaMovement")) {
                            hitCeiling = true;
                        }
                    }

                    if (hitCeiling && upwardDist > 0) {
                        // Apply fall damage like grounded under normal gravity
                        if (upwardDist > PowerSettings.f("space.gravity.tick_gravity_if_3")) {
                            float fallDamage = (upwardDist - PowerSettings.f("space.gravity.tick_gravity_fallDamage")) * 1.0f;
                            if (!(living instanceof Player p && PowerActivity.fallImmune(p))) { 
                                living.hurt(level.damageSources().fall(), fallDamage);
                                PowerAudio.sound("space.gravity", 2, level, living.getX(), living.getY(), living.getZ(), 1.0f, 1.0f);
                            }
                        }
                        // Reset on any ceiling contact, even when the fall was too short or the
                        // player was fall-immune.
                        UPWARD_FALL_DISTANCES.put(living.getUUID(), 0f);
                    }
                } else {
                    // Tracking is dropped when the entity is no longer flipped so old values do
                    // not carry into the next flip.
                    UPWARD_FALL_DISTANCES.remove(living.getUUID());
                    PREV_Y_POSITIONS.remove(living.getUUID());
                }
            }
        }
    }

    /**
     * Removes the dimension entry first so the syncGravityState calls below see the world as not
     * reversed; callers send broadcastGravityFlip themselves afterwards.
     */
    private static void endGravityReversal(ServerLevel level) {
        ResourceKey<Level> dim = level.dimension();
        GRAVITY_REVERSED.remove(dim);
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living) {
                // Don't restore it if the player is still doing self gravity reversed
                if (entity instanceof Player p && SELF_GRAVITY_REVERSED.containsKey(p.getUUID())) continue;
                restoreGravity(living);
            }
        }
        for (ServerPlayer p : level.players()) {
            syncGravityState(p);
            if (!ModAttachments.get(p, ModAttachments.HAS_SPACE_POWER.get()))
                p.sendSystemMessage(Component.literal("§dGravity restored."), true);
        }
    }

    // ========== Tick Handler ==========

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Barrages run before meteors, so a mini meteor spawned this tick is processed on its
        // first tick straight away and does not move yet because its age is 0.
        tickPhasing(event.getServer());
        tickBarrages();
        tickMeteors();
        tickGravity(event.getServer());
        tickRecalls(event.getServer());
        // The presentation gets a fresh map of remaining phase ticks per player alongside the live
        // personal-gravity map.
        SpatialMantlePresentation.sample(event.getServer(), PHASING.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().ticksLeft)), SELF_GRAVITY_REVERSED);
    }

    /**
     * Finished players are gathered first and ended after the loop because endPhasing removes
     * entries from PHASING, which is not allowed while iterating over it.
     */
    private static void tickPhasing(MinecraftServer server) {
        if (PHASING.isEmpty()) return;
        List<UUID> finished = new ArrayList<>();
        for (Map.Entry<UUID, PhaseData> entry : PHASING.entrySet()) {
            PhaseData data = entry.getValue();
            data.ticksLeft--;
            // Phase ends when the timer runs out or the player is no longer online.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who went offline is only dropped from the map; without a player object
            // there is no game mode to restore.
            if (player == null || data.ticksLeft <= 0) {
                finished.add(entry.getKey());
            }
        }
        for (UUID id : finished) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                endPhasing(player);
                player.sendSystemMessage(Component.literal("§cSpatial Phasing ended."));
            } else {
                PHASING.remove(id);
            }
        }
    }

    // ========== Cleanup ==========

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only per-player runtime state is cleared; world reversals, return points and banish
        // records remain.
        if (event.getEntity() instanceof ServerPlayer player) {
            endPhasing(player);
            SELF_GRAVITY_REVERSED.remove(player.getUUID());
            METEOR_IMMUNE_USERS.remove(player.getUUID());
            UPWARD_FALL_DISTANCES.remove(player.getUUID());
            PREV_Y_POSITIONS.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The client starts with no gravity state, so login and respawn both resend the
            // player's flags and the level snapshot.
            syncGravityState(player);
            broadcastGravityFlip(player.level());
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncGravityState(player);
            broadcastGravityFlip(player.level());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The old dimension's modifier is removed first; tickGravity puts it back next tick if
            // personal or world reversal still applies.
            restoreGravity(player);
            syncGravityState(player);
            broadcastGravityFlip(player.level());
        }
    }

    // ========== Trait-Lock hooks ==========

    static boolean activity(ServerPlayer p, String ability) {
        // Flight counts only when it is not part of personal gravity, which is reported as its own
        // activity.
        UUID id = p.getUUID();
        return switch (ability) {
            case "flight" -> p.getAbilities().flying && !SELF_GRAVITY_REVERSED.containsKey(id);
            case "phase" -> PHASING.containsKey(id);
            case "gravity" -> GRAVITY_REVERSED.containsKey(p.level().dimension());
            case "personal_gravity" -> SELF_GRAVITY_REVERSED.containsKey(id);
            // Counts both large meteors and barrage minis owned by the player.
            case "meteor" -> METEORS.stream().anyMatch(m -> m.owner.equals(id));
            case "barrage" -> BARRAGES.stream().anyMatch(b -> b.owner.equals(id));
            default -> false;
        };
    }

    static void stopActivity(ServerPlayer p, String ability) {
        UUID id = p.getUUID();
        switch (ability) {
            case "flight" -> {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            }
            // Reuses the normal handler, which restores the pre-phase game mode and removes the audiovisuals.
            case "phase" -> endPhasing(p);
            // Ends world reversal in the player's current dimension, whoever started it.
            case "gravity" -> { endGravityReversal(p.level()); broadcastGravityFlip(p.level()); }
            case "personal_gravity" -> {
                SELF_GRAVITY_REVERSED.remove(id);
                restoreGravity(p);
                syncGravityState(p);
                broadcastGravityFlip(p.level());
                SpatialMantlePresentation.stop(p, 1);
            }
            case "meteor" -> {
                // Shell blocks are discarded with no explosion, crater or end visual.
                for (Meteor m : METEORS) if (m.owner.equals(id)) for (UUID bid : m.blocks) { Entity e = m.level.getEntity(bid); if (e != null) e.discard(); }
                METEORS.removeIf(m -> m.owner.equals(id));
            }
            // Only stops future spawns; mini meteors already in flight stay in METEORS.
            case "barrage" -> BARRAGES.removeIf(b -> b.owner.equals(id));
            default -> { }
        }
    }

    /**
     * Reports only world gravity reversal for the level.
     */
    static boolean worldActivity(ServerLevel level) {
        return GRAVITY_REVERSED.containsKey(level.dimension());
    }

    /**
     * Same shutdown sequence as pressing V again, including the broadcast.
     */
    static void stopWorld(ServerLevel level) { endGravityReversal(level); broadcastGravityFlip(level); }

    // ========== Persistence ==========

    /** Drops every per-server runtime structure when a world closes. */
    @SubscribeEvent
    public static void clearServer(ServerStoppedEvent e) {
        // Clears memory only; return data was already written by saveReturns and forced recall
        // chunks were released in releaseRecalls.
        METEOR_IMMUNE_USERS.clear();
        PHASING.clear();
        METEORS.clear();
        BARRAGES.clear();
        RETURN_POINTS.clear();
        ENTITY_RETURN_POINTS.clear();
        BANISHED_BY_PLAYER.clear();
        VOID_LOCATIONS.clear();
        PENDING_RECALLS.clear();
        GRAVITY_REVERSED.clear();
        SELF_GRAVITY_REVERSED.clear();
        UPWARD_FALL_DISTANCES.clear();
        PREV_Y_POSITIONS.clear();
    }

    /**
     * One child tag per UUID string holding dimension id, coordinates, yaw and pitch.
     */
    private static CompoundTag writePoints(Map<UUID, ReturnPoint> points) {
        CompoundTag tag = new CompoundTag();
        points.forEach((id, p) -> {
            CompoundTag t = new CompoundTag();
            t.putString("dimension", p.dimension.identifier().toString());
            t.putDouble("x", p.x); t.putDouble("y", p.y); t.putDouble("z", p.z);
            t.putFloat("yaw", p.yRot); t.putFloat("pitch", p.xRot);
            tag.put(id.toString(), t);
        });
        return tag;
    }

    /**
     * Empties the target map before filling it; fields that are missing read as 0, and an entry
     * whose key is not a valid UUID is skipped.
     */
    private static void readPoints(CompoundTag tag, Map<UUID, ReturnPoint> points) {
        points.clear();
        for (String id : tag.keySet()) {
            CompoundTag t = tag.getCompoundOrEmpty(id);
            try {
                points.put(UUID.fromString(id), new ReturnPoint(
                        ResourceKey.create(Registries.DIMENSION, Identifier.parse(t.getStringOr("dimension", ""))),
                        t.getDoubleOr("x", 0.0), t.getDoubleOr("y", 0.0), t.getDoubleOr("z", 0.0),
                        t.getFloatOr("yaw", 0f), t.getFloatOr("pitch", 0f)));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed entries.
            }
        }
    }

    /**
     * Rebuilds the whole snapshot on each call from the four maps, packing Void positions with
     * BlockPos.asLong, and stores it in the overworld's PowerWorldData.
     */
    static void saveReturns(MinecraftServer server) {
        CompoundTag root = new CompoundTag();
        root.put("players", writePoints(RETURN_POINTS)); root.put("entities", writePoints(ENTITY_RETURN_POINTS));
        CompoundTag owners = new CompoundTag();
        BANISHED_BY_PLAYER.forEach((id, list) -> { ListTag tags = new ListTag(); for (UUID u : list) tags.add(StringTag.valueOf(u.toString())); owners.put(id.toString(), tags); });
        root.put("owners", owners);
        CompoundTag positions = new CompoundTag();
        VOID_LOCATIONS.forEach((id, pos) -> positions.putLong(id.toString(), pos.asLong()));
        root.put("voidLocations", positions);
        PowerWorldData.get(server.overworld()).returns(root);
    }

    @SubscribeEvent
    public static void loadReturns(ServerStartedEvent event) {
        // Runs once the server has started; every map it fills is cleared first, so a reload
        // replaces rather than merges.
        CompoundTag root = PowerWorldData.get(event.getServer().overworld()).returns();
        readPoints(root.getCompoundOrEmpty("players"), RETURN_POINTS); readPoints(root.getCompoundOrEmpty("entities"), ENTITY_RETURN_POINTS);
        BANISHED_BY_PLAYER.clear(); VOID_LOCATIONS.clear();
        CompoundTag positions = root.getCompoundOrEmpty("voidLocations");
        // Each position is unpacked with BlockPos.of, the reverse of the asLong packing in
        // saveReturns.
        for (String id : positions.keySet()) try { VOID_LOCATIONS.put(UUID.fromString(id), BlockPos.of(positions.getLongOr(id, 0L))); } catch (IllegalArgumentException ignored) {}
        CompoundTag owners = root.getCompoundOrEmpty("owners");
        for (String key : owners.keySet()) {
            List<UUID> list = new ArrayList<>();
            // Each id is parsed on its own, so one bad entry does not lose the rest of its owner's
            // list.
            for (Tag id : owners.getListOrEmpty(key)) try { list.add(UUID.fromString(id.asString().orElseThrow())); } catch (IllegalArgumentException ignored) {}
            try { BANISHED_BY_PLAYER.put(UUID.fromString(key), list); } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Adds the visual id of every active meteor, large or mini, to the caller's set.
     */
    static void collectMeteorIds(Set<UUID> live) { for (Meteor projectile : METEORS) live.add(projectile.visualId); }
}
