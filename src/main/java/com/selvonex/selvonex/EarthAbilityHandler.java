/*
 * Runs the server side of an earth power set: key packets start one of six abilities, and a
 * per-tick driver advances each one until it finishes. handlePacket routes ability types 1 to 3 to
 * the Z, X and C handlers, and the sneaking flag picks one of two abilities per key; the handlers
 * check exhaustion, sometimes a block-modification setting, then append a record to one of five
 * static lists. onServerTick walks those lists every server tick, changing blocks, moving
 * falling-block entities, hurting entities and sending visuals, and drops each record once its
 * work ends. A static immunity set links the explosion code to the damage listener, while other
 * listeners reapply buffs and clear all state on server stop.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "selvonex")
public class EarthAbilityHandler {

    /**
     * Players in this set have every incoming damage cancelled by onIncomingDamage. Each chunk or
     * swarm explosion adds its owner just before level.explode and removes them in a finally
     * block, so membership lasts only for that call; logout, revokeEarthPower and server stop also
     * remove entries.
     */
    private static final Set<UUID> EARTH_IMMUNE_USERS = new HashSet<>();

    /**
     * True for air, for any state carrying a fluid (a waterlogged block has a non-empty fluid
     * state) and for states flagged liquid. Ground searches walk down through such states to reach
     * a solid floor, and the builders treat them as replaceable.
     */
    private static boolean isLiquidOrEmpty(BlockState state) {
        return state.isAir() || !state.getFluidState().isEmpty() || state.liquid();
    }


    /**
     * Tracks one arena build in two phases: the floor disc grows from the centre by a step each
     * tick until currentRadius reaches maxRadius, then floorFinished flips and walls rise along
     * the precomputed ring until currentWallY reaches wallHeight.
     */
    private static class ActiveExpandingArena {
        StrataPresentation.Stamp visual;
        final ServerLevel level;
        final BlockPos center;
        final BlockState arenaBlock;
        /**
         * Field initialisers run before the constructor body, so maxRadius and wallHeight already
         * hold their values when the perimeter loop below reads them; moving these reads after the
         * loop would build the ring from a radius of 0.
         */
        final int maxRadius = PowerSettings.i("earth.arena.max_radius_maxradius");
        final int wallHeight = PowerSettings.i("earth.arena.wall_height_wallheight");

        /**
         * currentRadius is the floor radius laid so far; currentWallY counts wall layers placed,
         * layer n going to centre Y plus n, so layer 0 sits at the player's feet level while the
         * floor lies one block below.
         */
        int currentRadius = 0;
        int currentWallY = 0;
        boolean floorFinished = false;

        // Precomputed perimeter coordinate pairs for the walls
        final List<int[]> perimeterOffsets = new ArrayList<>();

        ActiveExpandingArena(ServerLevel level, BlockPos center, BlockState arenaBlock) {
            this.level = level;
            this.center = center;
            this.arenaBlock = arenaBlock;

            // The ring keeps offsets whose squared distance lies between (maxRadius-2)^2 and
            // maxRadius^2 inclusive, a wall about three blocks thick. With maxRadius 10: innerSq
            // is 64 and rSq 100, so (8,0) and (10,0) are kept, (7,0) at 49 is not, and (6,8) at
            // exactly 100 is kept.
            int rSq = maxRadius * maxRadius;
            int innerSq = (maxRadius - 2) * (maxRadius - 2);
            for (int x = -maxRadius; x <= maxRadius; x++) {
                for (int z = -maxRadius; z <= maxRadius; z++) {
                    int distSq = x * x + z * z;
                    if (distSq >= innerSq && distSq <= rSq) {
                        perimeterOffsets.add(new int[]{x, z});
                    }
                }
            }
        }
    }
    /**
     * Handlers append records and the tick methods remove them through their iterators;
     * Iterator.remove is what lets an entry be dropped mid-loop without a
     * ConcurrentModificationException.
     */
    private static final List<ActiveExpandingArena> ACTIVE_ARENAS = new ArrayList<>();


    /**
     * One rising column centred on (cx, cz). Each tick it adds up to two layers above baseY,
     * placing a plus shape whose five cells take their block from sampledPalette at the same index
     * as PLUS_OFFSETS; it is done once currentHeight equals targetHeight.
     */
    private static class ActiveRisingPillar {
        StrataPresentation.Stamp visual;
        final ServerLevel level;
        final int cx, cz;
        final int baseY; // The base ground level Y before any lifting
        final int targetHeight;
        final BlockState[] sampledPalette; // {Core, SurfaceL1, SurfaceL2, SurfaceL3, SurfaceL4}

        /**
         * Layers placed so far; layer n goes to baseY + n, so the first layer sits directly on the
         * sampled ground block.
         */
        int currentHeight = 0;

        ActiveRisingPillar(ServerLevel level, int cx, int cz, int baseY, int targetHeight, BlockState[] sampledPalette) {
            this.level = level;
            this.cx = cx;
            this.cz = cz;
            this.baseY = baseY;
            this.targetHeight = targetHeight;
            this.sampledPalette = sampledPalette;
        }
    }
    /**
     * All pillars of one cast sit here side by side, sharing one visual stamp.
     */
    private static final List<ActiveRisingPillar> ACTIVE_PILLARS = new ArrayList<>();


    /**
     * A sphere of lifted falling blocks, tracked by entity UUID and looked up in its level every
     * tick, so blocks that are gone are simply skipped. It floats for levitateTicks, is launched
     * along targetDir, then has flightTicks to hit something; if the budget runs out first it
     * breaks up without an explosion.
     */
    private static class ActiveEarthChunk {
        final UUID visualId = UUID.randomUUID();
        /**
         * visualBorn is the game time at creation; presentation updates fire on ticks where
         * gameTime minus visualBorn is even, which is every other tick. visualCenter starts at
         * zero and is replaced by what LithicPresentation.sample returns.
         */
        final long visualBorn;
        Vec3 visualCenter = Vec3.ZERO;
        final UUID owner;
        final ServerLevel level;
        final List<UUID> blockEntityIds;
        final Vec3 targetDir;

        int levitateTicks;
        int flightTicks;
        /**
         * Set on the tick levitateTicks reaches zero; from then on only the flight branch of
         * tickEarthChunks runs for this chunk.
         */
        boolean launched = false;

        ActiveEarthChunk(UUID owner, ServerLevel level, List<UUID> blockEntityIds, Vec3 targetDir, int levitateTicks) {
            this.visualBorn = level.getGameTime();
            this.owner = owner;
            this.level = level;
            this.blockEntityIds = blockEntityIds;
            this.targetDir = targetDir;
            this.levitateTicks = levitateTicks;
            // Flight length is a fixed 60 ticks, unlike levitation, and tickEarthChunks refunds a
            // tick whenever JudgeRuntime holds any of the blocks.
            this.flightTicks = 60;
        }
    }
    /**
     * A chunk stays in this list until it impacts or its flight budget runs out.
     */
    private static final List<ActiveEarthChunk> ACTIVE_CHUNKS = new ArrayList<>();


    /**
     * Like the chunk, but its blocks are pulled from the ground around the caster.
     * levitateTicksLeft counts down through zero, the launch tick, into negative values that
     * measure flight time; the record closes once no block survives or the count passes a
     * configured negative limit.
     */
    private static class LevitatingSwarm {
        final UUID visualId = UUID.randomUUID();
        final long visualBorn;
        Vec3 visualCenter = Vec3.ZERO;
        final UUID owner;
        final ServerLevel level;
        final Vec3 targetDir;
        final List<UUID> blockEntityIds = new ArrayList<>();
        int levitateTicksLeft;

        LevitatingSwarm(UUID owner, ServerLevel level, Vec3 targetDir, int levitateTicksLeft) {
            this.visualBorn = level.getGameTime();
            this.owner = owner;
            this.level = level;
            this.targetDir = targetDir;
            this.levitateTicksLeft = levitateTicksLeft;
        }
    }
    /**
     * Each swarm stays listed through levitation and flight until tickLevitatingSwarms closes it.
     */
    private static final List<LevitatingSwarm> LEVITATING_SWARMS = new ArrayList<>();


    /**
     * A 5x5 cobblestone box built around center one layer at a time and, after a set number of
     * ticks, clamped shut with damage. When targetId is set, that entity's horizontal motion is
     * frozen every tick until then.
     */
    private static class ActiveMousetrap {
        final UUID ownerId;
        final ServerLevel level;
        final BlockPos center;
        final UUID targetId; // Null if activated on ground
        int ticks = 0;
        int currentDy = -1; // Current wall layer, starting one below the trap center

        ActiveMousetrap(UUID ownerId, ServerLevel level, BlockPos center, UUID targetId) {
            this.ownerId = ownerId;
            this.level = level;
            this.center = center;
            this.targetId = targetId;
        }
    }
    /**
     * A mousetrap record lives only until its tick count reaches the dissolve threshold.
     */
    private static final List<ActiveMousetrap> ACTIVE_MOUSETRAPS = new ArrayList<>();

    /**
     * Centre cell first, then the four side neighbours. Index 0 is the pillar core; the same index
     * is used for palette sampling and for placement, so each sampled block reappears over the
     * cell it came from.
     */
    private static final int[][] PLUS_OFFSETS = {
            {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}
    };

    // ==========================================
    // PACKET HANDLING
    // ==========================================

    public static void handlePacket(AbilityPacket payload, ServerPlayer player) {
        // abilityType 1, 2 and 3 map to the Z, X and C keys; any other value is ignored. The
        // sneaking flag is passed on and chooses between the two abilities each key owns.
        switch (payload.abilityType()) {
            case 1: handleZKey(player, payload.sneaking()); break;
            case 2: handleXKey(player, payload.sneaking()); break;
            case 3: handleCKey(player, payload.sneaking()); break;
        }
    }

    // ==========================================
    // PERMANENT BUFFS
    // ==========================================

    public static void applyPermanentEarthBuffs(ServerPlayer player) {
        // The master passives switch is tested first, then each effect's own switch. Duration -1
        // makes the effects infinite, and the trailing false, false, true means not ambient, no
        // particles, icon shown. Both are added under the earth key, the same key revokeEarthPower
        // passes when removing them.
        if (!PowerSettings.b("earth.general.passives_enabled")) return;
        if (PowerSettings.b("earth.general.damage_resistance_enabled")) {
            PowerEffects.add(player, "earth", new MobEffectInstance(MobEffects.RESISTANCE, -1, PowerSettings.i("earth.general.apply_permanent_earth_buffs_damage_resistance_amplifier"), false, false, true));
        }
        if (PowerSettings.b("earth.general.damage_boost_enabled")) {
            PowerEffects.add(player, "earth", new MobEffectInstance(MobEffects.STRENGTH, -1, PowerSettings.i("earth.general.apply_permanent_earth_buffs_damage_boost_amplifier"), false, false, true));
        }
    }

    public static void revokeEarthPower(ServerPlayer player) {
        // Removes any leftover immunity entry along with both effects; the effects are removed
        // whether or not the passive switches had granted them.
        EARTH_IMMUNE_USERS.remove(player.getUUID());
        PowerEffects.remove(player, "earth", MobEffects.RESISTANCE);
        PowerEffects.remove(player, "earth", MobEffects.STRENGTH);
    }

    // ==========================================
    // Z KEY: EXPANDING ARENA & RISING PILLARS
    // ==========================================

    private static void handleZKey(ServerPlayer player, boolean sneaking) {
        // A disabled block-modification setting for the chosen ability stops the key outright,
        // before exhaustion is looked at. canStart only checks; the cost is taken later with
        // Exhaustion.start once the ability is known to go ahead.
        if (PowerSettings.b(sneaking ? "earth.arena.modify_blocks" : "earth.pillars.modify_blocks") == false) return;
        if (!Exhaustion.canStart(player, sneaking ? "earth.arena" : "earth.pillars")) return;

        ServerLevel level = player.level();
        RandomSource rnd = level.getRandom();

        if (sneaking) {
            // EXPANDING CIRCULAR ARENA (SHIFT + Z) - Evolves over time
            if (!Exhaustion.start(player, "earth.arena")) return;
            // A held block item sets the arena material to its block's default state; anything
            // else, including an empty hand, falls back to stone.
            ItemStack held = player.getMainHandItem();
            BlockState arenaBlock = held.getItem() instanceof BlockItem bi
                    ? bi.getBlock().defaultBlockState() : Blocks.STONE.defaultBlockState();

            // The player's block position becomes the centre: the floor is laid one block below it
            // and wall layer 0 starts at this Y.
            BlockPos center = player.blockPosition();
            ActiveExpandingArena arena = new ActiveExpandingArena(level, center, arenaBlock);
            arena.visual = StrataPresentation.stamp(player, Vec3.atBottomCenterOf(center));
            ACTIVE_ARENAS.add(arena);
            // Called with radius 0 and wall height 0, the same argument slots tickExpandingArenas
            // later fills from the record, so clients get the arena before the first tick grows
            // it.
            StrataPresentation.arena(level, arena.visual, 0, 0, false, arenaBlock, true, false);

            FX.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, arenaBlock), player.getX(), player.getY() + 0.1, player.getZ(), 40, 0.6);
            PowerAudio.sound("earth.arena", 2, level, player.getX(), player.getY(), player.getZ(), 3.0f, 0.7f);
            player.sendSystemMessage(Component.literal("§6§lConstructing Expanding Arena!"));

        } else {
            // MASS GEOPHYSICAL PILLARS (Z KEY) - Rises beneath nearby players and around the caster
            int targetTotalPillars = PowerSettings.i("earth.pillars.handle_zkey_targetTotalPillars") + rnd.nextInt(PowerSettings.i("earth.pillars.handle_zkey_targetTotalPillars_2"));
            // Positions are stored with Y 0 so the set deduplicates by column: a nearby player and
            // a random point in the same column yield one pillar. The count is a base plus
            // rnd.nextInt of a second value, and nextInt needs that value to be positive.
            Set<BlockPos> pillarPositions = new HashSet<>();

            // 1. Add all nearby players' absolute X and Z positions
            AABB searchBox = player.getBoundingBox().inflate(PowerSettings.d("earth.pillars.handle_zkey_hit_radius"));
            // Each player found in the inflated caster box gets a pillar under their own column
            // before any random spread is added; with many players near, the set can end up larger
            // than targetTotalPillars.
            for (Player p : PowerSettings.entities("earth", player.getUUID(), level, Player.class, searchBox)) {
                pillarPositions.add(new BlockPos(p.blockPosition().getX(), 0, p.blockPosition().getZ()));
            }

            // 2. Fill remaining target slots with randomized spread locations around the caster
            int attempts = 0;
            // Random points are drawn until the set holds targetTotalPillars columns or the cap of
            // 64 plus 32 per pillar runs out; with 10 pillars that is 384 tries. Repeated columns
            // do not grow the set, so a narrow spread can use up the cap.
            while (pillarPositions.size() < targetTotalPillars && attempts < 64 + targetTotalPillars * 32) {
                attempts++;
                double angle = rnd.nextDouble() * Math.PI * 2;
                double dist = PowerSettings.d("earth.pillars.handle_zkey_dist") + rnd.nextDouble() * PowerSettings.d("earth.pillars.handle_zkey_dist_2");
                // The cast to int truncates toward zero, so offsets of 2.7 and -2.7 both land two
                // blocks from the caster's column.
                int px = player.blockPosition().getX() + (int)(Math.cos(angle) * dist);
                int pz = player.blockPosition().getZ() + (int)(Math.sin(angle) * dist);
                pillarPositions.add(new BlockPos(px, 0, pz));
            }
            // Too few distinct columns aborts before Exhaustion.start, so no cost is taken; the
            // true argument shows the text on the action bar instead of in chat.
            if (pillarPositions.size() < targetTotalPillars) {
                player.sendSystemMessage(Component.literal("Not enough unique pillar locations. Increase the spread or reduce the pillar count in Power Settings."), true);
                return;
            }

            if (!Exhaustion.start(player, "earth.pillars")) return;
            // One stamp is shared by every pillar of this cast, which lets tickRisingPillars group
            // their columns into a single presentation update.
            var pillarVisual = StrataPresentation.stamp(player, player.position());
            ArrayList<StrataVisualPacket.Column> initialColumns = new ArrayList<>();
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            for (BlockPos pos : pillarPositions) {
                int px = pos.getX();
                int pz = pos.getZ();

                // Sample ground, searching for a solid exposed floor block
                int groundY = level.getHeight(Heightmap.Types.WORLD_SURFACE, px, pz) - 1;
                mpos.set(px, groundY, pz);
                while (groundY > level.getMinY() && isLiquidOrEmpty(level.getBlockState(mpos))) {
                    groundY--;
                    mpos.set(px, groundY, pz);
                }

                // Each pillar gets its own height, a base plus rnd.nextInt of a second value.
                int pillarHeight = PowerSettings.i("earth.pillars.handle_zkey_pillarHeight") + rnd.nextInt(PowerSettings.i("earth.pillars.handle_zkey_pillarHeight_2"));

                // Sample 5 original blocks for geological palette using safe surface checking
                BlockState[] sampledPalette = new BlockState[5];
                // All five plus cells are sampled at the ground Y. Air, fluid, flowers and leaves
                // are swapped for stone at the core and cobblestone on the arms, so a pillar never
                // builds out of empty or soft states.
                for (int i = 0; i < 5; i++) {
                    mpos.set(px + PLUS_OFFSETS[i][0], groundY, pz + PLUS_OFFSETS[i][1]);
                    BlockState state = level.getBlockState(mpos);
                    if (isLiquidOrEmpty(state) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.LEAVES)) {
                        sampledPalette[i] = (i == 0) ? Blocks.STONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
                    } else {
                        sampledPalette[i] = state;
                    }
                }

                ActiveRisingPillar pillar = new ActiveRisingPillar(level, px, pz, groundY, pillarHeight, sampledPalette);
                pillar.visual = pillarVisual;
                ACTIVE_PILLARS.add(pillar);
                // Each column is registered at current height 0 together with its target, so the
                // first update carries the whole plan.
                initialColumns.add(StrataPresentation.column(level, px, pz, groundY, 0, pillarHeight, sampledPalette));
            }
            StrataPresentation.pillars(level, pillarVisual, initialColumns, true);

            PowerAudio.sound("earth.pillars", 2, level, player.getX(), player.getY(), player.getZ(), 3.5f, 0.5f);
            // The number reported is the set size, which can exceed the rolled target when many
            // players were near.
            player.sendSystemMessage(Component.literal("§6§l" + pillarPositions.size() + " Pillars rising beneath all players!"));
        }
    }

    // ==========================================
    // X KEY: EARTH CHUNK & LEVITATING SWARM
    // ==========================================

    private static void handleXKey(ServerPlayer player, boolean sneaking) {
        // Same gate as the Z key: the block-modification setting and canStart for the chosen
        // ability must both pass before any block is touched.
        if (PowerSettings.b(sneaking ? "earth.swarm.modify_blocks" : "earth.chunk.modify_blocks") == false) return;
        if (!Exhaustion.canStart(player, sneaking ? "earth.swarm" : "earth.chunk")) return;

        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        RandomSource rnd = level.getRandom();

        if (sneaking) {
            // LEVITATING SOLID SWARM (SHIFT + X) - Extracts real, solid ground blocks and sends them flying fast!
            BlockPos center = player.blockPosition();
            // targetDir is the look direction scaled by a force value, fixed at cast time, so
            // turning afterwards does not steer the swarm; the levitation length comes from a
            // second value.
            LevitatingSwarm swarm = new LevitatingSwarm(player.getUUID(), level, look.scale(PowerSettings.d("earth.swarm.handle_xkey_movement_force")), PowerSettings.i("earth.swarm.handle_xkey_movement_force_2"));

            int radialRange = PowerSettings.i("earth.swarm.handle_xkey_dx");
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            int lifted = 0;
            // The outer loop stops once lifted reaches the dx_3 value and the inner loop at the
            // dz_3 value, so the square is taken row by row from its negative X edge until the cap
            // is hit; each cell is only tried with the nextDouble probability.
            for (int dx = -radialRange; dx <= PowerSettings.i("earth.swarm.handle_xkey_dx_2") && lifted < PowerSettings.i("earth.swarm.handle_xkey_dx_3"); dx++) {
                for (int dz = -PowerSettings.i("earth.swarm.handle_xkey_dz"); dz <= PowerSettings.i("earth.swarm.handle_xkey_dz_2") && lifted < PowerSettings.i("earth.swarm.handle_xkey_dz_3"); dz++) {
                    if (rnd.nextDouble() < PowerSettings.d("earth.swarm.handle_xkey_nextDouble")) {
                        // Locate regional solid ground level at this coordinate instead of sampling air
                        int gy = level.getHeight(Heightmap.Types.WORLD_SURFACE, center.getX() + dx, center.getZ() + dz) - 1;
                        mpos.set(center.getX() + dx, gy, center.getZ() + dz);
                        while (gy > level.getMinY() && isLiquidOrEmpty(level.getBlockState(mpos))) {
                            gy--;
                            mpos.set(center.getX() + dx, gy, center.getZ() + dz);
                        }

                        BlockState st = level.getBlockState(mpos);
                        // Bedrock and anything empty or fluid are skipped. MovingBlocks.extract
                        // gets the swarm's block-modification key and can return null, in which
                        // case the cell adds nothing.
                        if (!st.isAir() && !st.is(Blocks.BEDROCK) && !isLiquidOrEmpty(st)) {
                            FallingBlockEntity fb = MovingBlocks.extract(level, mpos, "earth.swarm.modify_blocks");
                            if (fb != null) {
                                // Each lifted block is raised one block, freed from gravity and
                                // given a small random drift with its own upward part. dropItem
                                // false keeps it from leaving an item, and time 1 matches the
                                // value the tick code keeps resetting.
                                fb.setPos(fb.position().add(0, 1.0, 0));
                                fb.setNoGravity(true);
                                fb.setDeltaMovement((rnd.nextDouble() - PowerSettings.d("earth.swarm.handle_xkey_nextDouble_2")) * PowerSettings.d("earth.swarm.handle_xkey_nextDouble_3"), PowerSettings.d("earth.swarm.handle_xkey_nextDouble_4") + rnd.nextDouble() * PowerSettings.d("earth.swarm.handle_xkey_nextDouble_5"), (rnd.nextDouble() - PowerSettings.d("earth.swarm.handle_xkey_nextDouble_6")) * PowerSettings.d("earth.swarm.handle_xkey_nextDouble_7"));
                                fb.needsSync = true;
                                fb.time = 1;
                                fb.dropItem = false;
                                swarm.blockEntityIds.add(fb.getUUID());
                                lifted++;
                            }
                        }
                    }
                }
            }

            // Exhaustion is charged and the swarm registered only when at least one block lifted;
            // an empty attempt ends here with no message.
            if (!swarm.blockEntityIds.isEmpty()) {
                Exhaustion.start(player, "earth.swarm");
                LEVITATING_SWARMS.add(swarm);
                // The first presentation sample starts from the caster's position, and its result
                // becomes the visual centre later used for sound placement.
                if (!swarm.blockEntityIds.isEmpty()) swarm.visualCenter = LithicPresentation.sample(level, swarm.visualId, swarm.owner, swarm.blockEntityIds, player.position(), swarm.visualBorn, 1, 0, true);
                PowerAudio.sound("earth.swarm", 0, level, player.getX(), player.getY(), player.getZ(), 2.5f, 0.6f);
                player.sendSystemMessage(Component.literal("§6§lLevitating solid earth blocks! Launching at target..."));
            }
        } else {
            // EARTH CHUNK (X KEY) - Extracts a spherical chunk of solid blocks that transform into falling blocks!
            HitResult hit = player.pick(PowerSettings.d("earth.chunk.handle_xkey_target_range"), 0.0F, false);
            // The sphere centre is two blocks below the hit point, so the carved ball reaches into
            // the ground rather than sitting on its surface.
            BlockPos groundCenter = BlockPos.containing(hit.getLocation()).below(2);

            int radius = PowerSettings.i("earth.chunk.handle_xkey_radius");
            int rSq = radius * radius;
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

            List<UUID> chunkEntities = new ArrayList<>();

            // Every offset with x²+y²+z² ≤ r² is tested; radius 2 gives 33 positions (1 + 6 + 12 +
            // 8 + 6). Air, bedrock and fluids are left alone, so the number of blocks taken is
            // often lower.
            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (x*x + y*y + z*z <= rSq) {
                            mpos.set(groundCenter.getX() + x, groundCenter.getY() + y, groundCenter.getZ() + z);
                            BlockState st = level.getBlockState(mpos);

                            if (!st.isAir() && !st.is(Blocks.BEDROCK) && !isLiquidOrEmpty(st)) {
                                FallingBlockEntity fb = MovingBlocks.extract(level, mpos, "earth.chunk.modify_blocks");
                                if (fb != null) {
                                    // Blocks are lifted two blocks and float upward at a fixed
                                    // speed with no gravity; tickEarthChunks keeps them weightless
                                    // until launch.
                                    fb.setPos(fb.position().add(0, 2.0, 0));
                                    fb.setNoGravity(true);
                                    fb.setDeltaMovement(0, PowerSettings.d("earth.chunk.handle_xkey_setDeltaMovement"), 0);
                                    fb.needsSync = true;
                                    fb.time = 1;
                                    fb.dropItem = false;

                                    chunkEntities.add(fb.getUUID());
                                }
                            }
                        }
                    }
                }
            }

            // An empty list means no block became an entity, so nothing is charged or registered.
            if (chunkEntities.isEmpty()) {
                player.sendSystemMessage(Component.literal("§cNo solid ground blocks in range!"));
                return;
            }

            Exhaustion.start(player, "earth.chunk");
            // The launch direction is the look vector at cast time times a force value; the
            // levitation length comes from another value.
            ActiveEarthChunk chunk = new ActiveEarthChunk(player.getUUID(), level, chunkEntities, look.scale(PowerSettings.d("earth.chunk.handle_xkey_movement_force_3")), PowerSettings.i("earth.chunk.handle_xkey_movement_force_4"));
            ACTIVE_CHUNKS.add(chunk);
            chunk.visualCenter = LithicPresentation.sample(level, chunk.visualId, chunk.owner, chunk.blockEntityIds, player.position(), chunk.visualBorn, 0, 0, true);
            PowerAudio.sound("earth.chunk", 2, level, groundCenter.getX(), groundCenter.getY(), groundCenter.getZ(), 3.5f, 0.6f);
            player.sendSystemMessage(Component.literal("§6§lCarved visible Earth Chunk (" + chunkEntities.size() + " blocks)! Levitating & hurling..."));
        }
    }

    // ==========================================
    // C KEY: GROUND SLAM & MOUSETRAP
    // ==========================================

    private static void handleCKey(ServerPlayer player, boolean sneaking) {
        ServerLevel level = player.level();
        if (sneaking) {
            // GROUND SLAM SHOCKWAVE (SHIFT + C)
            if (!Exhaustion.start(player, "earth.slam")) return;
            double px = player.getX(), py = player.getY(), pz = player.getZ();

            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new EarthSlamVisualPacket(player.getUUID(), player.position()));
            PowerAudio.sound("earth.slam", 2, level, px, py, pz, 4.0f, 0.6f);

            // Every entity in the inflated box except the caster keeps a scaled share of its
            // horizontal speed and has its vertical speed set outright; needsSync flags the motion
            // change. Only living entities take damage, credited to the caster as a mob attack.
            AABB area = player.getBoundingBox().inflate(PowerSettings.d("earth.slam.handle_ckey_hit_radius"));
            for (Entity entity : PowerSettings.entities("earth", player.getUUID(), level, Entity.class, area, e -> !e.getUUID().equals(player.getUUID()))) {
                entity.setDeltaMovement(entity.getDeltaMovement().x * PowerSettings.d("earth.slam.handle_ckey_getDeltaMovement"), PowerSettings.d("earth.slam.handle_ckey_getDeltaMovement_2"), entity.getDeltaMovement().z * PowerSettings.d("earth.slam.handle_ckey_getDeltaMovement_3"));
                entity.needsSync = true;
                if (entity instanceof LivingEntity le) {
                    le.hurt(level.damageSources().mobAttack(player), PowerSettings.f("earth.slam.handle_ckey_damage"));
                }
            }
            player.sendSystemMessage(Component.literal("§6§lGround Slam Shockwave!"));
        } else {
            // MOUSETRAP (C KEY) - Casts a spatial box (ray trace) to hit entity or block
            Vec3 eyePos = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            double maxDist = PowerSettings.d("earth.mousetrap.handle_ckey_maxDist");
            Vec3 reach = eyePos.add(look.scale(maxDist));

            // The box stretches from the caster along the look vector to maxDist and is padded by
            // two blocks, a coarse prefilter before the exact ray test below.
            AABB searchBox = player.getBoundingBox().expandTowards(look.scale(maxDist)).inflate(2.0);
            LivingEntity target = null;
            double closestDist = maxDist * maxDist;

            // Each candidate's box, inflated by a hit radius, is clipped against the eye-to-reach
            // segment and the nearest hit by squared distance wins. Starting closestDist at
            // maxDist² keeps only hits within reach; the inflation makes small targets easier to
            // catch.
            for (LivingEntity candidate : PowerSettings.entities("earth", player.getUUID(), level, LivingEntity.class, searchBox, e -> e != player && e.isAlive())) {
                AABB bb = candidate.getBoundingBox().inflate(PowerSettings.d("earth.mousetrap.handle_ckey_hit_radius_2"));
                Optional<Vec3> hitOpt = bb.clip(eyePos, reach);
                if (hitOpt.isPresent()) {
                    double d = eyePos.distanceToSqr(hitOpt.get());
                    if (d < closestDist) {
                        closestDist = d;
                        target = candidate;
                    }
                }
            }

            BlockPos trapCenter;
            UUID targetId = null;

            // Exhaustion is charged only after a target or a ground block is confirmed, in either
            // branch, so a miss costs nothing.
            if (target != null) {
                if (!Exhaustion.start(player, "earth.mousetrap")) return;
                trapCenter = target.blockPosition();
                targetId = target.getUUID();

                // Snap target horizontally to prevent sliding outside AoE bounds
                target.teleportTo(trapCenter.getX() + PowerSettings.d("earth.mousetrap.handle_ckey_getX"), trapCenter.getY(), trapCenter.getZ() + PowerSettings.d("earth.mousetrap.handle_ckey_getZ"));
                // Zeroing motion after the teleport drops any momentum carried in; tickMousetraps
                // then keeps horizontal motion at zero while the walls rise.
                target.setDeltaMovement(0, 0, 0);
            } else {
                HitResult blockHit = level.clip(new ClipContext(eyePos, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (blockHit.getType() == HitResult.Type.BLOCK) {
                    if (!Exhaustion.start(player, "earth.mousetrap")) return;
                    // The trap sits on the struck block: its centre is the block above, so the
                    // floor layer at dy -1 overwrites the block that was hit.
                    trapCenter = ((BlockHitResult) blockHit).getBlockPos().above();
                } else {
                    player.sendSystemMessage(Component.literal("§cNo target or ground block in range to mousetrap!"));
                    return;
                }
            }

            // The owner is stored by UUID, so the trap still completes if the owner is gone; the
            // visual packet gets a fresh random id of its own.
            ACTIVE_MOUSETRAPS.add(new ActiveMousetrap(player.getUUID(), level, trapCenter, targetId));
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new MousetrapVisualPacket(UUID.randomUUID(), player.getUUID(), Vec3.atBottomCenterOf(trapCenter), level.getGameTime()));
            PowerAudio.sound("earth.mousetrap", 2, level, trapCenter.getX(), trapCenter.getY(), trapCenter.getZ(), 2.0f, 0.6f);
            player.sendSystemMessage(Component.literal("§6§lMousetrap Activated!"));
        }
    }

    // ==========================================
    // PASSIVES & IMMUNITIES
    // ==========================================

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Checks run in order and each cancel returns at once. Only server players who hold the
        // earth power, with passives switched on, are covered.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get())) return;
        if (!PowerSettings.b("earth.general.passives_enabled")) return;

        DamageSource src = event.getSource();
        // Membership in the immune set cancels damage from any source, not just explosions, and
        // any damage whose causing entity is the player is cancelled as well.
        if (EARTH_IMMUNE_USERS.contains(player.getUUID()) || src.getEntity() == player) {
            event.setCanceled(true);
            return;
        }

        if (src.is(DamageTypeTags.IS_EXPLOSION) && src.getEntity() == player) {
            event.setCanceled(true);
            return;
        }

        // Damage dealt directly by a falling-block entity, or with message id fallingBlock or
        // inWall (the vanilla suffocation id), is cancelled, since the chunk and swarm blocks fly
        // and land around the caster.
        if (src.getDirectEntity() instanceof FallingBlockEntity || src.getMsgId().equals("fallingBlock") || src.getMsgId().equals("inWall")) {
            event.setCanceled(true);
            return;
        }

        // Fall damage is cancelled only while PowerActivity.fallImmune reports true for this
        // player.
        if (src.is(DamageTypeTags.IS_FALL) && PowerActivity.fallImmune(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get())) return;
        if (!PowerSettings.b("earth.general.passives_enabled")) return;

        // Resetting fall distance every tick while fallImmune holds means none builds up; a later
        // fall is counted only from where the window closed.
        if (PowerActivity.fallImmune(player)) {
            player.resetFallDistance();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick after the world tick. Each record carries its own level, so
        // one pass covers every dimension, and each method walks only its own list.
        tickExpandingArenas();
        tickRisingPillars();
        tickEarthChunks();
        tickLevitatingSwarms();
        tickMousetraps();
    }

    private static void tickMousetraps() {
        if (ACTIVE_MOUSETRAPS.isEmpty()) return;
        Iterator<ActiveMousetrap> it = ACTIVE_MOUSETRAPS.iterator();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            ActiveMousetrap trap = it.next();
            ServerLevel level = trap.level;
            // ticks is 1 on the first pass, so the build test (ticks - 1) % interval == 0 fires on
            // the first tick and then every interval ticks.
            trap.ticks++;

            // Trap entity's Y velocity and position if caught by a Mousetrap
            if (trap.targetId != null) {
                // The target is looked up by UUID in the trap's level; if it is gone, dead or
                // elsewhere, nothing is held but the walls still rise.
                Entity targetEnt = level.getEntity(trap.targetId);
                if (targetEnt instanceof LivingEntity target && target.isAlive()) {
                    target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0); // Allows falling but stops jumping
                    target.needsSync = true;
                }
            }

            // Raise the cobblestone walls one layer at a time at the configured interval
            if ((trap.ticks - 1) % PowerSettings.i("earth.mousetrap.tick_mousetraps_tick_mousetraps_ticks") == 0 && trap.currentDy <= PowerSettings.i("earth.mousetrap.tick_mousetraps_tick_mousetraps_ticks_2")) {
                int dy = trap.currentDy;

                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        // Border cells are the outer ring of the 5x5 square, 16 of its 25 cells,
                        // leaving a 3x3 hollow. Layer dy -1 and the layer equal to the abs value
                        // are filled in full, giving a floor and a lid.
                        boolean isBorder = (Math.abs(dx) == 2 || Math.abs(dz) == 2 || dy == -1 || dy == PowerSettings.i("earth.mousetrap.tick_mousetraps_abs"));
                        if (isBorder) {
                            mpos.set(trap.center.getX() + dx, trap.center.getY() + dy, trap.center.getZ() + dz);
                            BlockState curr = level.getBlockState(mpos);
                            // Everything except bedrock is overwritten, not only air. UPDATE_CLIENTS sends
                            // the change to clients without triggering neighbour updates.
                            if (!curr.is(Blocks.BEDROCK)) {
                                PowerSettings.setBlock("earth.mousetrap.modify_blocks", level, mpos, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }
                        }
                    }
                }

                FX.ring(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()), trap.center.getX() + PowerSettings.d("earth.mousetrap.tick_mousetraps_getX"), trap.center.getY() + dy + PowerSettings.d("earth.mousetrap.tick_mousetraps_getY"), trap.center.getZ() + PowerSettings.d("earth.mousetrap.tick_mousetraps_getZ"), PowerSettings.d("earth.mousetrap.tick_mousetraps_tickMousetraps"), PowerSettings.i("earth.mousetrap.tick_mousetraps_tickMousetraps_2"), PowerSettings.d("earth.mousetrap.tick_mousetraps_tickMousetraps_3"), PowerSettings.d("earth.mousetrap.tick_mousetraps_tickMousetraps_4"));
                // Pitch climbs by pitch_2 per layer; (dy + 1) is zero on the floor layer, so it
                // plays the base pitch exactly.
                float pitch = PowerSettings.f("earth.mousetrap.tick_mousetraps_pitch") + (dy + 1) * PowerSettings.f("earth.mousetrap.tick_mousetraps_pitch_2");
                PowerAudio.sound("earth.mousetrap", 2, level, trap.center.getX(), trap.center.getY() + dy, trap.center.getZ(), PowerSettings.f("earth.mousetrap.tick_mousetraps_tickMousetraps_5"), pitch);

                // Advancing after placement makes the next qualifying tick build one block higher.
                trap.currentDy++;
            }

            // After the configured number of ticks, deal damage to entities inside and dissolve the trap
            if (trap.ticks >= PowerSettings.i("earth.mousetrap.tick_mousetraps_tick_mousetraps_ticks_3")) {
                Player owner = level.getPlayerByUUID(trap.ownerId);

                FX.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()), trap.center.getX() + PowerSettings.d("earth.mousetrap.tick_mousetraps_getX_2"), trap.center.getY() + 1.0, trap.center.getZ() + PowerSettings.d("earth.mousetrap.tick_mousetraps_getZ_2"), PowerSettings.i("earth.mousetrap.tick_mousetraps_getZ_3"), PowerSettings.d("earth.mousetrap.tick_mousetraps_getZ_4"));
                PowerAudio.sound("earth.mousetrap", 2, level, trap.center.getX(), trap.center.getY(), trap.center.getZ(), 3.5f, 0.6f);

                float trapDamage = PowerSettings.f("earth.mousetrap.tick_mousetraps_trapDamage");
                // The damage box is the centre block inflated by two hit-radius values
                // horizontally and by 2 vertically; the owner is excluded by UUID.
                AABB innerBox = new AABB(trap.center).inflate(PowerSettings.d("earth.mousetrap.tick_mousetraps_hit_radius"), 2.0, PowerSettings.d("earth.mousetrap.tick_mousetraps_hit_radius_2"));
                for (LivingEntity victim : PowerSettings.entities("earth", trap.ownerId, level, LivingEntity.class, innerBox, e -> e.isAlive() && !e.getUUID().equals(trap.ownerId))) {
                    // getPlayerByUUID searches this level only, so an owner who left or changed
                    // dimension gives null and each victim is then credited as its own damage
                    // source.
                    victim.hurt(level.damageSources().fallingBlock(owner != null ? owner : victim), trapDamage);
                    // Victims also get slowness and have their motion zeroed; syncVelocity is set
                    // for server players so their client takes the stop.
                    PowerEffects.add(victim, "earth", new MobEffectInstance(MobEffects.SLOWNESS, PowerSettings.i("earth.mousetrap.tick_mousetraps_movement_slowdown_duration"), PowerSettings.i("earth.mousetrap.tick_mousetraps_movement_slowdown_amplifier"), false, false, true));
                    victim.setDeltaMovement(0, 0, 0);
                    if (victim instanceof ServerPlayer sp) sp.syncVelocity = true;
                }
                if(owner instanceof ServerPlayer sp) sp.sendSystemMessage(Component.literal("§6§lMousetrap Clamped!"));
                it.remove();
            }
        }
    }

    private static void tickExpandingArenas() {
        // Each call advances every arena by one step of its current phase, floor or wall.
        if (ACTIVE_ARENAS.isEmpty()) return;
        Iterator<ActiveExpandingArena> it = ACTIVE_ARENAS.iterator();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            ActiveExpandingArena arena = it.next();
            ServerLevel level = arena.level;
            boolean visualEnding = false;

            if (!arena.floorFinished) {
                // Expand the floor circle by the configured radius step per tick, skipping bedrock
                int prevR = arena.currentRadius;
                // The radius is capped at maxRadius. With a step of 3 and maxRadius 10 the radii
                // go 3, 6, 9, 10, so the floor finishes on the fourth tick and walls begin on the
                // fifth.
                arena.currentRadius = Math.min(arena.maxRadius, arena.currentRadius + PowerSettings.i("earth.arena.tick_expanding_arenas_tickExpandingArenas"));
                int curR = arena.currentRadius;

                int prevRSq = prevR * prevR;
                int curRSq = curR * curR;

                // Only the band between the previous and current radius is written, so each floor
                // cell is placed once apart from the shared boundary; on the first tick prevR is 0
                // and the whole disc, centre included, is laid. Any block but bedrock is replaced.
                for (int x = -curR; x <= curR; x++) {
                    for (int z = -curR; z <= curR; z++) {
                        int distSq = x*x + z*z;
                        if (distSq >= prevRSq && distSq <= curRSq) {
                            mpos.set(arena.center.getX() + x, arena.center.getY() - 1, arena.center.getZ() + z);
                            if (!level.getBlockState(mpos).is(Blocks.BEDROCK)) {
                                PowerSettings.setBlock("earth.arena.modify_blocks", level, mpos, arena.arenaBlock, Block.UPDATE_CLIENTS);
                            }
                        }
                    }
                }

                FX.ring(level, new BlockParticleOption(ParticleTypes.BLOCK, arena.arenaBlock), arena.center.getX() + PowerSettings.d("earth.arena.tick_expanding_arenas_getX"), arena.center.getY() + PowerSettings.d("earth.arena.tick_expanding_arenas_getY"), arena.center.getZ() + PowerSettings.d("earth.arena.tick_expanding_arenas_getZ"), curR, Math.min(PowerSettings.i("earth.arena.tick_expanding_arenas_min"), curR * PowerSettings.i("earth.arena.tick_expanding_arenas_min_2")), PowerSettings.d("earth.arena.tick_expanding_arenas_min_3"), PowerSettings.d("earth.arena.tick_expanding_arenas_min_4"));
                // Pitch scales with curR / maxRadius; Math.max(1, …) keeps a zero maxRadius from
                // dividing by zero.
                PowerAudio.sound("earth.arena", 2, level, arena.center.getX(), arena.center.getY(), arena.center.getZ(), PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_2"), PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_3") + (float) curR / Math.max(1, arena.maxRadius) * PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_4"));

                if (curR >= arena.maxRadius) {
                    arena.floorFinished = true;
                    PowerAudio.sound("earth.arena", 2, level, arena.center.getX(), arena.center.getY(), arena.center.getZ(), PowerSettings.f("earth.arena.tick_expanding_arenas_value"), PowerSettings.f("earth.arena.tick_expanding_arenas_value_2"));
                }

            } else {
                // Build perimeter walls quickly, layer by layer (2 layers per tick)
                int step = Math.min(2, arena.wallHeight - arena.currentWallY);
                // step is normally 2 but only 1 when one layer remains; with wallHeight 5,
                // currentWallY goes 2, 4, 5 over three ticks.
                for (int s = 0; s < step; s++) {
                    int y = arena.currentWallY;
                    for (int[] xz : arena.perimeterOffsets) {
                        mpos.set(arena.center.getX() + xz[0], arena.center.getY() + y, arena.center.getZ() + xz[1]);
                        BlockState curr = level.getBlockState(mpos);
                        // Walls only fill soft cells: air, fluid, flowers, leaves and snow. Solid
                        // terrain on the ring is left as it is and becomes part of the wall.
                        if (curr.isAir() || isLiquidOrEmpty(curr) || curr.is(BlockTags.FLOWERS) || curr.is(BlockTags.LEAVES) || curr.is(Blocks.SNOW)) {
                            PowerSettings.setBlock("earth.arena.modify_blocks", level, mpos, arena.arenaBlock, Block.UPDATE_CLIENTS);
                        }
                    }
                    arena.currentWallY++;
                }

                // Effects play when the layer count is even, which with two layers per tick is
                // every wall tick except an odd final step; pitch rises with currentWallY /
                // wallHeight.
                if (arena.currentWallY % 2 == 0) {
                    FX.ring(level, new BlockParticleOption(ParticleTypes.BLOCK, arena.arenaBlock), arena.center.getX() + PowerSettings.d("earth.arena.tick_expanding_arenas_getX_2"), arena.center.getY() + arena.currentWallY + PowerSettings.d("earth.arena.tick_expanding_arenas_getY_2"), arena.center.getZ() + PowerSettings.d("earth.arena.tick_expanding_arenas_getZ_2"), arena.maxRadius, PowerSettings.i("earth.arena.tick_expanding_arenas_tickExpandingArenas_5"), PowerSettings.d("earth.arena.tick_expanding_arenas_tickExpandingArenas_6"), PowerSettings.d("earth.arena.tick_expanding_arenas_tickExpandingArenas_7"));
                    float pitch = PowerSettings.f("earth.arena.tick_expanding_arenas_pitch") + (float) arena.currentWallY / Math.max(1, arena.wallHeight) * PowerSettings.f("earth.arena.tick_expanding_arenas_pitch_2");
                    PowerAudio.sound("earth.arena", 2, level, arena.center.getX(), arena.center.getY() + arena.currentWallY, arena.center.getZ(), PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_8"), pitch);
                }

                // Completion plays the closing effects and drops the record, yet the presentation
                // update below still runs for this arena because the local reference remains.
                if (arena.currentWallY >= arena.wallHeight) {
                    visualEnding = true;
                    PowerAudio.sound("earth.arena", 2, level, arena.center.getX(), arena.center.getY() + arena.wallHeight, arena.center.getZ(), PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_9"), PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_10"));
                    PowerAudio.sound("earth.arena", 0, level, arena.center.getX(), arena.center.getY() + arena.wallHeight, arena.center.getZ(), PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_11"), PowerSettings.f("earth.arena.tick_expanding_arenas_tickExpandingArenas_12"));
                    FX.ring(level, ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), arena.center.getX() + PowerSettings.d("earth.arena.tick_expanding_arenas_getX_3"), arena.center.getY() + arena.wallHeight + 1.0, arena.center.getZ() + PowerSettings.d("earth.arena.tick_expanding_arenas_getZ_3"), arena.maxRadius, PowerSettings.i("earth.arena.tick_expanding_arenas_tickExpandingArenas_13"), 0D, 0D);
                    it.remove();
                }
            }
            // Presentation goes out on even ticks since the stamp was made, and always on the
            // ending tick so the final state reaches clients even on an odd one.
            if (arena.visual != null && ((level.getGameTime() - arena.visual.born()) % 2 == 0 || visualEnding)) {
                StrataPresentation.arena(level, arena.visual, arena.currentRadius, arena.currentWallY, arena.floorFinished, arena.arenaBlock, false, visualEnding);
            }
        }
    }

    private static void tickRisingPillars() {
        if (ACTIVE_PILLARS.isEmpty()) return;
        Iterator<ActiveRisingPillar> it = ACTIVE_PILLARS.iterator();
        // Pillars of one cast share a stamp; their columns are grouped so each stamp gets one
        // update. LinkedHashMap keeps the order stamps were first met, and visualLevels remembers
        // which level each stamp is sent in.
        LinkedHashMap<StrataPresentation.Stamp, List<StrataVisualPacket.Column>> visualGroups = new LinkedHashMap<>();
        HashMap<StrataPresentation.Stamp, ServerLevel> visualLevels = new HashMap<>();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        while (it.hasNext()) {
            ActiveRisingPillar p = it.next();
            ServerLevel level = p.level;

            // Raise 2 layers per tick for the Vertical "Rising" feeling
            int step = Math.min(2, p.targetHeight - p.currentHeight);
            // Up to two layers per tick, and only one when a single layer remains.
            for (int s = 0; s < step; s++) {
                p.currentHeight++;
                int curY = p.baseY + p.currentHeight;

                for (int i = 0; i < 5; i++) {
                    int bx = p.cx + PLUS_OFFSETS[i][0];
                    int bz = p.cz + PLUS_OFFSETS[i][1];

                    mpos.set(bx, curY, bz);
                    BlockState curr = level.getBlockState(mpos);
                    // Only soft cells take the palette block, so a pillar rising into solid blocks
                    // leaves those cells unchanged and keeps building above them.
                    if (curr.isAir() || isLiquidOrEmpty(curr) || curr.is(BlockTags.FLOWERS) || curr.is(BlockTags.LEAVES) || curr.is(Blocks.SNOW)) {
                        PowerSettings.setBlock("earth.pillars.modify_blocks", level, mpos, p.sampledPalette[i], Block.UPDATE_CLIENTS);
                    }
                }

                // The box spans two blocks either side of the column on X and Z and a configured
                // band around the new layer. Everything in it is teleported onto the new top,
                // vertical motion is zeroed and fall distance reset, so riders are carried up
                // without fall damage.
                AABB topBox = new AABB(p.cx - 2.0, curY - PowerSettings.d("earth.pillars.tick_rising_pillars_AABB"), p.cz - 2.0, p.cx + 2.0, curY + PowerSettings.d("earth.pillars.tick_rising_pillars_AABB_2"), p.cz + 2.0);
                for (Entity entity : PowerSettings.entities("earth", p.visual == null ? null : p.visual.owner(), level, Entity.class, topBox)) {
                    entity.teleportTo(entity.getX(), curY + 1.0, entity.getZ());
                    entity.setDeltaMovement(entity.getDeltaMovement().x, 0, entity.getDeltaMovement().z);
                    entity.resetFallDistance();
                }
            }

            // currentHeight moves in steps of two, so with a divisor of 4 the effects fire at 4,
            // 8, 12, while a divisor of 3 only matches at 6, 12 and so on.
            if (p.currentHeight % PowerSettings.i("earth.pillars.tick_rising_pillars_if") == 0) {
                FX.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, p.sampledPalette[0]), p.cx + 0.5, p.baseY + p.currentHeight + 1.0, p.cz + 0.5, 8, 0.3);
                PowerAudio.sound("earth.pillars", 2, level, p.cx, p.baseY + p.currentHeight, p.cz, 1.2f, 0.8f);
            }
            if (p.visual != null) {
                // The column is added after this tick's growth, including on the tick the pillar
                // completes, so its final height is reported before removal.
                visualGroups.computeIfAbsent(p.visual, key -> new ArrayList<>()).add(StrataPresentation.column(level, p.cx, p.cz, p.baseY, p.currentHeight, p.targetHeight, p.sampledPalette));
                visualLevels.put(p.visual, level);
            }

            if (p.currentHeight >= p.targetHeight) {
                PowerAudio.sound("earth.pillars", 2, level, p.cx, p.baseY + p.currentHeight, p.cz, 2.0f, 0.7f);
                it.remove();
            }
        }
        for (Map.Entry<StrataPresentation.Stamp, List<StrataVisualPacket.Column>> entry : visualGroups.entrySet()) {
            ServerLevel level = visualLevels.get(entry.getKey());
            // A group holds only pillars still listed this tick, and done is true once every
            // column in it has reached its target; a done group is sent even on an odd tick so
            // completion is never skipped.
            boolean done = entry.getValue().stream().allMatch(c -> c.height() == c.target());
            if ((level.getGameTime() - entry.getKey().born()) % 2 == 0 || done) StrataPresentation.pillars(level, entry.getKey(), entry.getValue(), false);
        }
    }

    private static void tickEarthChunks() {
        if (ACTIVE_CHUNKS.isEmpty()) return;
        Iterator<ActiveEarthChunk> it = ACTIVE_CHUNKS.iterator();

        while (it.hasNext()) {
            ActiveEarthChunk chunk = it.next();
            ServerLevel level = chunk.level;
            // Every other tick since creation the presentation is resampled from the block
            // entities; the argument before false is 1 once the chunk has launched and 0 before.
            if ((level.getGameTime() - chunk.visualBorn) % 2 == 0) chunk.visualCenter = LithicPresentation.sample(level, chunk.visualId, chunk.owner, chunk.blockEntityIds, chunk.visualCenter, chunk.visualBorn, 0, chunk.launched ? 1 : 0, false);
            if (chunk.levitateTicks > 0) {
                chunk.levitateTicks--;

                // Gravity is switched off and time reset on every levitating tick, not only at
                // extraction.
                for (UUID id : chunk.blockEntityIds) {
                    Entity e = level.getEntity(id);
                    if (e instanceof FallingBlockEntity fb) {
                        fb.time = 1; // Prevent accidental conversion into a block whilst floating
                        fb.setNoGravity(true);
                    }
                }

                // Launch happens on the tick the counter reaches zero. Each block regains gravity
                // and gets the shared targetDir plus per-axis jitter (nextDouble - c) * s; with c
                // 0.5 and s 0.2 the jitter stays within ±0.1, so the blocks spread slightly.
                if (chunk.levitateTicks == 0) {
                    chunk.launched = true;
                    for (UUID id : chunk.blockEntityIds) {
                        Entity e = level.getEntity(id);
                        if (e instanceof FallingBlockEntity fb) {
                            fb.setNoGravity(false);
                            fb.setDeltaMovement(chunk.targetDir.add(
                                    (level.getRandom().nextDouble() - PowerSettings.d("earth.chunk.tick_earth_chunks_nextDouble")) * PowerSettings.d("earth.chunk.tick_earth_chunks_nextDouble_2"),
                                    (level.getRandom().nextDouble() - PowerSettings.d("earth.chunk.tick_earth_chunks_nextDouble_3")) * PowerSettings.d("earth.chunk.tick_earth_chunks_nextDouble_4"),
                                    (level.getRandom().nextDouble() - PowerSettings.d("earth.chunk.tick_earth_chunks_nextDouble_5")) * PowerSettings.d("earth.chunk.tick_earth_chunks_nextDouble_6")
                            ));
                            fb.needsSync = true;
                        }
                    }
                    // An extra sample right after launch moves visualCenter to the chunk's current
                    // position so the launch sound plays there.
                    chunk.visualCenter = LithicPresentation.sample(level, chunk.visualId, chunk.owner, chunk.blockEntityIds, chunk.visualCenter, chunk.visualBorn, 0, 1, false);
                    PowerAudio.sound("earth.chunk", 2, level, chunk.visualCenter.x, chunk.visualCenter.y, chunk.visualCenter.z, 3.5f, 0.6f);
                }
            } else if (chunk.launched) {
                // One tick of the flight budget is spent here and refunded below if any block was
                // held.
                chunk.flightTicks--;
                boolean impacted = false;
                Vec3 impactPos = null;
                boolean lawHeld = false;

                for (UUID id : chunk.blockEntityIds) {
                    Entity e = level.getEntity(id);
                    // Missing or dead entities are skipped. Blocks JudgeRuntime does not treat as
                    // moving projectiles take no part in impact checks, and if any of them is
                    // held, lawHeld is set.
                    if (!(e instanceof FallingBlockEntity fb) || !fb.isAlive()) continue;
                    fb.time = 1; // Guarantee it stays un-placed as a block
                    if (!JudgeRuntime.movingProjectile(fb, chunk.owner)) {
                        lawHeld |= JudgeRuntime.held(fb);
                        continue;
                    }

                    // Scan for hit players or collisions against walls
                    AABB box = fb.getBoundingBox().inflate(PowerSettings.d("earth.chunk.tick_earth_chunks_hit_radius"));
                    List<LivingEntity> hits = PowerSettings.entities("earth", chunk.owner, level, LivingEntity.class, box, t -> !t.getUUID().equals(chunk.owner) && t.isAlive());

                    // An impact is any living entity near the block, a solid block at its
                    // position, or a ground or wall collision; the first block to trigger one ends
                    // the scan and supplies the blast position.
                    if (!hits.isEmpty() || level.getBlockState(fb.blockPosition()).isSolid() || fb.onGround() || fb.verticalCollision || fb.horizontalCollision) {
                        impacted = true;
                        impactPos = fb.position();
                        break;
                    }
                }
                // Refunding the tick pauses the flight clock while any block is held, so a chunk
                // held throughout never times out.
                if (lawHeld) chunk.flightTicks++;

                // The chunk ends on impact or when its budget runs out. A timeout has no
                // impactPos, so the finish visual uses visualCenter and no explosion or damage
                // happens; the last argument is 2 for an impact, otherwise a configured value.
                if (impacted || chunk.flightTicks <= 0) {
                    LithicPresentation.finish(level, chunk.visualId, chunk.owner, impactPos != null ? impactPos : chunk.visualCenter, chunk.visualBorn, 0, impacted ? 2 : PowerSettings.i("earth.chunk.tick_earth_chunks_tickEarthChunks"));

                    Vec3 center = impactPos != null ? impactPos : Vec3.ZERO;
                    if (impactPos != null) {
                        Player ownerPlayer = level.getPlayerByUUID(chunk.owner);
                        // The owner's motion is saved before the blast and restored after it,
                        // undoing the knockback the explosion would give them. Immunity covers
                        // exactly the explode call, and finally removes it even if explode throws.
                        Vec3 prevMotion = ownerPlayer != null ? ownerPlayer.getDeltaMovement() : null;

                        EARTH_IMMUNE_USERS.add(chunk.owner);
                        try {
                            // Blocks break only when the chunk block-modification setting is on;
                            // otherwise the explosion uses the NONE interaction.
                            level.explode(ownerPlayer, center.x, center.y, center.z, PowerSettings.f("earth.chunk.tick_earth_chunks_explode"), PowerSettings.b("earth.chunk.modify_blocks") ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
                        } finally {
                            EARTH_IMMUNE_USERS.remove(chunk.owner);
                        }

                        if (ownerPlayer != null && prevMotion != null) {
                            ownerPlayer.setDeltaMovement(prevMotion);
                            ownerPlayer.syncVelocity = true;
                        }

                        // The damage box uses six separate integer offsets around the impact, so
                        // it need not be centred; living entities inside except the owner take
                        // mobAttack damage, credited to themselves when the owner is not found in
                        // this level.
                        AABB blastArea = new AABB(center.x - PowerSettings.i("earth.chunk.tick_earth_chunks_AABB"), center.y - PowerSettings.i("earth.chunk.tick_earth_chunks_AABB_2"), center.z - PowerSettings.i("earth.chunk.tick_earth_chunks_AABB_3"), center.x + PowerSettings.i("earth.chunk.tick_earth_chunks_AABB_4"), center.y + PowerSettings.i("earth.chunk.tick_earth_chunks_AABB_5"), center.z + PowerSettings.i("earth.chunk.tick_earth_chunks_AABB_6"));
                        for (LivingEntity hit : PowerSettings.entities("earth", chunk.owner, level, LivingEntity.class, blastArea, t -> !t.getUUID().equals(chunk.owner))) {
                            hit.hurt(level.damageSources().mobAttack(ownerPlayer != null ? ownerPlayer : hit), PowerSettings.f("earth.chunk.tick_earth_chunks_damage"));
                        }
                    }

                    // Every tracked entity is removed at the end. When a block of the same type
                    // stands at a falling block's position, the code treats it as that block
                    // having landed and sets the cell to air; a tracked id that now names another
                    // kind of entity is discarded as well.
                    for (UUID id : chunk.blockEntityIds) {
                        Entity e = level.getEntity(id);
                        if (e instanceof FallingBlockEntity fb) {
                            BlockPos bpos = fb.blockPosition();
                            BlockState placed = level.getBlockState(bpos);
                            if (placed.is(fb.getBlockState().getBlock())) {
                                PowerSettings.setBlock("earth.chunk.modify_blocks", level, bpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }
                            FX.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, fb.getBlockState()), fb.getX(), fb.getY(), fb.getZ(), 12, 0.3);
                            fb.discard();
                        } else if (e != null) {
                            e.discard();
                        }
                    }
                    it.remove();
                }
            }
        }
    }

    private static void tickLevitatingSwarms() {
        if (LEVITATING_SWARMS.isEmpty()) return;
        Iterator<LevitatingSwarm> it = LEVITATING_SWARMS.iterator();

        while (it.hasNext()) {
            LevitatingSwarm swarm = it.next();
            // The counter drops before anything else, so a swarm created with N ticks launches on
            // its Nth tick.
            swarm.levitateTicksLeft--;
            ServerLevel level = swarm.level;
            Player ownerPlayer = level.getPlayerByUUID(swarm.owner);

            // Skipped on the launch tick, which takes its own sample after the blocks are sent;
            // the last argument is 0 while levitating and 1 in flight.
            if (!swarm.blockEntityIds.isEmpty() && swarm.levitateTicksLeft != 0 && (level.getGameTime() - swarm.visualBorn) % 2 == 0) swarm.visualCenter = LithicPresentation.sample(level, swarm.visualId, swarm.owner, swarm.blockEntityIds, swarm.visualCenter, swarm.visualBorn, 1, swarm.levitateTicksLeft > 0 ? 0 : 1, false);
            // Launch: blocks regain gravity and get targetDir plus random per-axis jitter, as with
            // the chunk but from the swarm's own values.
            if (swarm.levitateTicksLeft == 0) {
                for (UUID id : swarm.blockEntityIds) {
                    Entity entity = level.getEntity(id);
                    if (entity instanceof FallingBlockEntity fb && fb.isAlive()) {
                        fb.setNoGravity(false);
                        fb.setDeltaMovement(swarm.targetDir.add(
                                (level.getRandom().nextDouble() - PowerSettings.d("earth.swarm.tick_levitating_swarms_nextDouble")) * PowerSettings.d("earth.swarm.tick_levitating_swarms_nextDouble_2"),
                                (level.getRandom().nextDouble() - PowerSettings.d("earth.swarm.tick_levitating_swarms_nextDouble_3")) * PowerSettings.d("earth.swarm.tick_levitating_swarms_nextDouble_4"),
                                (level.getRandom().nextDouble() - PowerSettings.d("earth.swarm.tick_levitating_swarms_nextDouble_5")) * PowerSettings.d("earth.swarm.tick_levitating_swarms_nextDouble_6")
                        ));
                        fb.needsSync = true;
                    }
                }
                if (!swarm.blockEntityIds.isEmpty()) swarm.visualCenter = LithicPresentation.sample(level, swarm.visualId, swarm.owner, swarm.blockEntityIds, swarm.visualCenter, swarm.visualBorn, 1, 1, false);
                PowerAudio.sound("earth.swarm", 0, level, swarm.visualCenter.x, swarm.visualCenter.y, swarm.visualCenter.z, 3.0f, 0.7f);
            } else if (swarm.levitateTicksLeft < 0) {
                // Flight phase: each live block is checked on its own, and every block that hits
                // something explodes separately, so one tick can set off several blasts.
                boolean anyAlive = false;

                for (UUID id : swarm.blockEntityIds) {
                    Entity entity = level.getEntity(id);
                    if (entity instanceof FallingBlockEntity fb && fb.isAlive()) {
                        fb.time = 1; // Prevent accidental conversion
                        fb.dropItem = false;
                        anyAlive = true;
                        if (!JudgeRuntime.movingProjectile(fb, swarm.owner)) continue;

                        // Impact detector raycast
                        Vec3 currentPos = fb.position();
                        // The ray runs from the current position to where the velocity takes the
                        // block next tick, catching a wall before a fast block passes through it;
                        // the entity box is stretched along the velocity for the same reason.
                        Vec3 nextPos = currentPos.add(fb.getDeltaMovement());
                        HitResult blockHit = level.clip(new ClipContext(currentPos, nextPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fb));
                        AABB scanBox = fb.getBoundingBox().expandTowards(fb.getDeltaMovement()).inflate(PowerSettings.d("earth.swarm.tick_levitating_swarms_hit_radius"));
                        List<LivingEntity> hits = PowerSettings.entities("earth", swarm.owner, level, LivingEntity.class, scanBox, e -> !e.getUUID().equals(swarm.owner) && e.isAlive());

                        // Any block struck by that ray, nearby living entity, ground or wall
                        // collision, or solid block at its position counts as an impact.
                        if (blockHit.getType() != HitResult.Type.MISS || !hits.isEmpty() || fb.onGround() || fb.verticalCollision || fb.horizontalCollision || level.getBlockState(fb.blockPosition()).isSolid()) {
                            // Impact point priority: the first living entity found, then the ray's
                            // block hit location, then the block's own position.
                            Vec3 impactPos = !hits.isEmpty() ? hits.get(0).position() : (blockHit.getType() != HitResult.Type.MISS ? blockHit.getLocation() : currentPos);

                            LithicPresentation.contact(level, swarm.owner, impactPos);

                            // Explode at the point of impact
                            Vec3 prevMotion = ownerPlayer != null ? ownerPlayer.getDeltaMovement() : null;
                            // As with the chunk, immunity covers only the explode call and the
                            // owner's motion is restored afterwards.
                            EARTH_IMMUNE_USERS.add(swarm.owner);
                            try {
                                level.explode(ownerPlayer, impactPos.x, impactPos.y, impactPos.z, PowerSettings.f("earth.swarm.tick_levitating_swarms_explode"), PowerSettings.b("earth.swarm.modify_blocks") ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
                            } finally {
                                EARTH_IMMUNE_USERS.remove(swarm.owner);
                            }

                            if (ownerPlayer != null && prevMotion != null) {
                                ownerPlayer.setDeltaMovement(prevMotion);
                                ownerPlayer.syncVelocity = true;
                            }

                            // Apply small area damage at the exact impact zone
                            AABB damageBox = new AABB(impactPos.x - PowerSettings.d("earth.swarm.tick_levitating_swarms_AABB"), impactPos.y - PowerSettings.d("earth.swarm.tick_levitating_swarms_AABB_2"), impactPos.z - PowerSettings.d("earth.swarm.tick_levitating_swarms_AABB_3"), impactPos.x + PowerSettings.d("earth.swarm.tick_levitating_swarms_AABB_4"), impactPos.y + PowerSettings.d("earth.swarm.tick_levitating_swarms_AABB_5"), impactPos.z + PowerSettings.d("earth.swarm.tick_levitating_swarms_AABB_6"));
                            // Damage is credited to the owner as a falling-block source, or to the
                            // block entity itself when the owner is not in this level.
                            for (LivingEntity target : PowerSettings.entities("earth", swarm.owner, level, LivingEntity.class, damageBox, e -> !e.getUUID().equals(swarm.owner) && e.isAlive())) {
                                target.damageCooldownTime = 0; // Guarantee instantaneous impact damage
                                target.hurt(level.damageSources().fallingBlock(ownerPlayer != null ? ownerPlayer : fb), PowerSettings.f("earth.swarm.tick_levitating_swarms_damage"));
                                if (target instanceof ServerPlayer sp) sp.syncVelocity = true;
                            }

                            // Clean up placed block locations
                            BlockPos bpos = fb.blockPosition();
                            // Both the block's cell and the one below are cleared when they hold
                            // the same block type as the flying block, covering a block that
                            // settled one cell lower.
                            BlockState placed = level.getBlockState(bpos);
                            if (placed.is(fb.getBlockState().getBlock())) {
                                PowerSettings.setBlock("earth.swarm.modify_blocks", level, bpos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }
                            BlockPos belowPos = bpos.below();
                            if (level.getBlockState(belowPos).is(fb.getBlockState().getBlock())) {
                                PowerSettings.setBlock("earth.swarm.modify_blocks", level, belowPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }

                            FX.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, fb.getBlockState()), impactPos.x, impactPos.y, impactPos.z, 20, 0.4);
                            FX.burst(level, ParticleTypes.EXPLOSION, impactPos.x, impactPos.y, impactPos.z, 8, 0.4);
                            PowerAudio.sound("earth.swarm", 2, level, impactPos.x, impactPos.y, impactPos.z, 1.4f, 1.2f + level.getRandom().nextFloat() * 0.4f);
                            fb.discard();
                        }
                    }
                }

                // If all blocks have been discarded or the configured drift time has passed, close the swarm
                if (!anyAlive || swarm.levitateTicksLeft < -PowerSettings.i("earth.swarm.tick_levitating_swarms_tick_levitating_swarms_ticks")) {
                    // The finish visual is only sent for swarms that hold block ids; with a limit
                    // of 100 the swarm closes on the tick the counter reaches -101.
                    if (!swarm.blockEntityIds.isEmpty()) LithicPresentation.finish(level, swarm.visualId, swarm.owner, swarm.visualCenter, swarm.visualBorn, 1, PowerSettings.i("earth.swarm.tick_levitating_swarms_tickLevitatingSwarms"));
                    it.remove();
                }
            }
        }
    }

    // ==========================================
    // PROTECTIONS & LOGIN / RESPAWN BUFFS
    // ==========================================

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry on logout keeps a leftover immunity flag from following the player
        // into a later session.
        EARTH_IMMUNE_USERS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Buffs are reapplied on login and respawn, since effects are lost on death; both
        // listeners check the same three conditions.
        if (event.getEntity() instanceof ServerPlayer player && ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get()) && PowerSettings.b("earth.general.passives_enabled")) applyPermanentEarthBuffs(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ModAttachments.get(player, ModAttachments.HAS_EARTH_POWER.get()) && PowerSettings.b("earth.general.passives_enabled")) applyPermanentEarthBuffs(player);
    }

    /**
     * Takes short ability names. Arenas and pillars are matched through their stamp's owner, so
     * records without a stamp never count; the other lists compare the stored owner UUID.
     */
    static boolean activity(ServerPlayer p, String ability) { UUID id = p.getUUID(); return switch (ability) { case "arena" -> ACTIVE_ARENAS.stream().anyMatch(v -> v.visual != null && v.visual.owner().equals(id)); case "pillars" -> ACTIVE_PILLARS.stream().anyMatch(v -> v.visual != null && v.visual.owner().equals(id)); case "chunk" -> ACTIVE_CHUNKS.stream().anyMatch(v -> v.owner.equals(id)); case "swarm" -> LEVITATING_SWARMS.stream().anyMatch(v -> v.owner.equals(id)); case "mousetrap" -> ACTIVE_MOUSETRAPS.stream().anyMatch(v -> v.ownerId.equals(id)); default -> false; }; }
    /**
     * Arena, pillar and mousetrap records are simply dropped, leaving placed blocks as they are.
     * For chunks and swarms the tracked entities are discarded in a separate loop first, since
     * removing from a list inside its for-each would throw ConcurrentModificationException;
     * removeIf then drops the records.
     */
    static void stopActivity(ServerPlayer p, String ability) { UUID id = p.getUUID(); switch (ability) { case "arena" -> ACTIVE_ARENAS.removeIf(v -> v.visual != null && v.visual.owner().equals(id)); case "pillars" -> ACTIVE_PILLARS.removeIf(v -> v.visual != null && v.visual.owner().equals(id)); case "mousetrap" -> ACTIVE_MOUSETRAPS.removeIf(v -> v.ownerId.equals(id)); case "chunk" -> { for (ActiveEarthChunk v : ACTIVE_CHUNKS) if (v.owner.equals(id)) for (UUID block : v.blockEntityIds) { Entity e = v.level.getEntity(block); if (e != null) e.discard(); } ACTIVE_CHUNKS.removeIf(v -> v.owner.equals(id)); } case "swarm" -> { for (LevitatingSwarm v : LEVITATING_SWARMS) if (v.owner.equals(id)) for (UUID block : v.blockEntityIds) { Entity e = v.level.getEntity(block); if (e != null) e.discard(); } LEVITATING_SWARMS.removeIf(v -> v.owner.equals(id)); } } }
    /**
     * Static lists outlive a single server in the JVM, so everything is cleared on stop; otherwise
     * records would keep references to the stopped server's levels.
     */
    @SubscribeEvent public static void clearServer(ServerStoppedEvent e) { EARTH_IMMUNE_USERS.clear(); ACTIVE_ARENAS.clear(); ACTIVE_PILLARS.clear(); ACTIVE_CHUNKS.clear(); LEVITATING_SWARMS.clear(); ACTIVE_MOUSETRAPS.clear(); }
    /**
     * Uses the level TheftPlatform.level returns for the player.
     */
    static Vec3 audioOrigin(ServerPlayer p, String ability) { return audioOrigin(p, ability, TheftPlatform.level(p)); }
    /**
     * Takes the full earth.* keys, unlike activity. Returns the first matching record in the given
     * level: the arena or mousetrap centre, a pillar's current top, or the chunk or swarm visual
     * centre; null when none matches, and the player's position for any other key.
     */
    static Vec3 audioOrigin(ServerPlayer p, String ability, ServerLevel world) { return switch (ability) { case "earth.arena" -> ACTIVE_ARENAS.stream().filter(v -> v.level == world && v.visual != null && v.visual.owner().equals(p.getUUID())).map(v -> Vec3.atCenterOf(v.center)).findFirst().orElse(null); case "earth.pillars" -> ACTIVE_PILLARS.stream().filter(v -> v.level == world && v.visual != null && v.visual.owner().equals(p.getUUID())).map(v -> new Vec3(v.cx + .5, v.baseY + v.currentHeight, v.cz + .5)).findFirst().orElse(null); case "earth.chunk" -> ACTIVE_CHUNKS.stream().filter(v -> v.level == world && v.owner.equals(p.getUUID())).map(v -> v.visualCenter).findFirst().orElse(null); case "earth.swarm" -> LEVITATING_SWARMS.stream().filter(v -> v.level == world && v.owner.equals(p.getUUID())).map(v -> v.visualCenter).findFirst().orElse(null); case "earth.mousetrap" -> ACTIVE_MOUSETRAPS.stream().filter(v -> v.level == world && v.ownerId.equals(p.getUUID())).map(v -> Vec3.atCenterOf(v.center)).findFirst().orElse(null); default -> p.position(); }; }
}
