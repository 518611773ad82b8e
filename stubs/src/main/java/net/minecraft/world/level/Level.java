// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A world: blocks kept in a map over a flat generated terrain (bedrock at the bottom, stone, three
 * layers of dirt, grass at y=64, air above; a dimension whose path names a void is all air),
 * entities, game time and clocks, weather, recorded particles and sounds. ServerLevel (server
 * side) and ClientLevel (client copy) build on it.
 */
public abstract class Level implements LevelReader, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = dim("overworld");
    public static final ResourceKey<Level> NETHER = dim("the_nether");
    public static final ResourceKey<Level> END = dim("the_end");
    public static final int SURFACE_Y = 64;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final WeatherData weatherData = new WeatherData();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final ServerClockManager clockManager = new ServerClockManager();
    private final List<ParticleRecord> particles = new ArrayList<>();
    private final List<SoundRecord> sounds = new ArrayList<>();
    private DamageSources damageSources;
    private net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes;
    /**
     * Difficulty is fixed at NORMAL for every level in this stub, whereas the game reads it from
     * the world's settings and it can change during play.
     */
    private final Difficulty difficulty = Difficulty.NORMAL;
    private long gameTime;

    /** A particle the level was asked to show. */
    public record ParticleRecord(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}
    /** A sound the level was asked to play. */
    public record SoundRecord(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, clientSide, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    private static ResourceKey<Level> dim(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    private static long key(BlockPos pos) { return pos.asLong(); }

    // ---- identity -------------------------------------------------------------------------

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    public RegistryAccess registryAccess() { return registryAccess; }
    /**
     * Every level gives null here unless a subclass overrides this, while in the game a server
     * level returns its running server.
     */
    public MinecraftServer getServer() { return null; }
    public RandomSource getRandom() { return random; }
    public Difficulty getDifficulty() { return difficulty; }
    public GameRules getGameRules() { return gameRules; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
        if (environmentAttributes == null) environmentAttributes = new net.minecraft.world.attribute.EnvironmentAttributeSystem(this);
        return environmentAttributes;
    }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    // ---- time and weather -----------------------------------------------------------------

    public long getGameTime() { return gameTime; }
    public ServerClockManager clockManager() { return clockManager; }
    /** Ticks of the dimension's clock (the overworld clock in this stand-in). */
    public long getDefaultClockTime() { return clockManager.getOverworldTicks(); }
    public long getOverworldClockTime() { return clockManager.getOverworldTicks(); }
    public long getDayTime() { return getDefaultClockTime(); }
    /** Advances game time, the clock and the weather by one tick. */
    public void tickTime() {
        gameTime++;
        clockManager.tick();
        weatherData.tick();
    }
    public WeatherData getWeatherData() { return weatherData; }
    public boolean isRaining() { return weatherData.isRaining(); }
    public boolean isThundering() { return weatherData.isRaining() && weatherData.isThundering(); }

    // ---- height ---------------------------------------------------------------------------

    @Override public int getHeight() { return 384; }
    /**
     * The height range is fixed at 384 blocks from y -64 for every dimension in this stub; the
     * game takes both values from the dimension type, so the nether there spans y 0 to 255.
     */
    @Override public int getMinY() { return -64; }

    // ---- blocks ---------------------------------------------------------------------------

    /** The generated block at a position nobody has changed. */
    protected BlockState generatedState(int x, int y, int z) {
        if (dimension.identifier().getPath().contains("void")) return Blocks.AIR.defaultBlockState();
        if (y > SURFACE_Y || y < getMinY()) return Blocks.AIR.defaultBlockState();
        if (y == getMinY()) return Blocks.BEDROCK.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= SURFACE_Y - 3) return Blocks.DIRT.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        BlockState state = blocks.get(key(pos));
        return state != null ? state : generatedState(pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Of the flags only the neighbour-update bit is read, and recursionLeft is ignored; unlike the
     * game, the old block's removal hook and the new block's placement hook are never called.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        blocks.put(key(pos.immutable()), state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key(pos));
        if (old.getLightEmission() != state.getLightEmission()) lightEngine.checkBlock(pos);
        onBlockStateChange(pos.immutable(), old, state);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /**
     * Both drop and breaker are ignored, so no items drop even when drop is true; where the game
     * sends a break event with particles and sound, this stub records only the sound.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // The broken block sounds at its centre.
        net.minecraft.world.level.block.SoundType sound = state.getSoundType();
        playSound(null, pos, sound.getBreakSound(), net.minecraft.sounds.SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Called after a block changed; the server side sends it on, the client side redraws. */
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}

    /** Positions whose state differs from the generated terrain. */
    public Map<BlockPos, BlockState> changedBlocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        blocks.forEach((k, v) -> out.put(BlockPos.of(k), v));
        return out;
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, block, pos);
        }
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(key(pos)); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(key(pos)); }

    public int getSignal(BlockPos pos, Direction side) { return getBlockState(pos).getSignal(this, pos, side); }
    public int getDirectSignal(BlockPos pos, Direction side) { return getBlockState(pos).getDirectSignal(this, pos, side); }

    /**
     * Every chunk counts as present in this stub, while the game answers true only for chunks that
     * are loaded.
     */
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The y just above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinY();
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        int sky = getBrightness(LightLayer.SKY, pos) - skyDarken;
        int block = getBrightness(LightLayer.BLOCK, pos);
        return Math.max(Math.max(sky, 0), block);
    }

    /** The light of one layer at a position, as the light engine has it. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getLayerListener(layer).getLightValue(pos);
    }

    // ---- collision and ray casts --------------------------------------------------------------

    /** World-space collision boxes of the blocks that touch the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX - 1.0E-7), x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7), y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7), z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            p.set(x, y, z);
            BlockState state = getBlockState(p);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(this, p, ctx).move(x, y, z);
            for (AABB b : shape.toAabbs()) {
                if (b.intersects(box)) { out.add(shape); break; }
            }
        }
        return out;
    }

    public boolean noCollision(Entity entity, AABB box) {
        if (getBlockCollisions(entity, box).iterator().hasNext()) return false;
        for (Entity other : getEntities(entity, box, e -> e.canBeCollidedWith(entity))) return false;
        return true;
    }
    public boolean noCollision(AABB box) { return noCollision(null, box); }

    public boolean containsAnyLiquid(AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) {
            if (!getBlockState(p.set(x, y, z)).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /** Steps the segment through the block grid (voxel traversal) and tests each block's shape. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? (x + 1 - from.x) : (from.x - x));
        double tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? (y + 1 - from.y) : (from.y - y));
        double tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? (z + 1 - from.z) : (from.z - z));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The walk stops after 4096 cells and then reports a miss, a cap that the game's block
        // traversal does not have.
        for (int steps = 0; steps < 4096; steps++) {
            p.set(x, y, z);
            BlockHitResult hit = clipBlock(ctx, p, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tmx < tmy && tmx < tmz) { x += sx; tmx += tdx; }
            else if (tmy < tmz) { y += sy; tmy += tdy; }
            else { z += sz; tmz += tdz; }
            if (Math.min(tmx, Math.min(tmy, tmz)) > 1.0 + Math.max(tdx, Math.max(tdy, tdz))) break;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getApproximateNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = ctx.getBlockShape(state, this, pos);
        VoxelShape fluid = ctx.getFluidShape(state.getFluidState(), this, pos);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (VoxelShape s : List.of(shape, fluid)) {
            for (AABB local : s.toAabbs()) {
                AABB box = local.move(pos);
                var at = box.clip(from, to);
                if (at.isEmpty()) continue;
                double dist = at.get().distanceToSqr(from);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = new BlockHitResult(at.get(), faceOf(box, at.get()), pos.immutable(), box.contains(from));
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 at) {
        double[] d = {Math.abs(at.y - box.minY), Math.abs(at.y - box.maxY), Math.abs(at.z - box.minZ),
                Math.abs(at.z - box.maxZ), Math.abs(at.x - box.minX), Math.abs(at.x - box.maxX)};
        int best = 0;
        for (int i = 1; i < 6; i++) if (d[i] < d[best]) best = i;
        return Direction.from3DDataValue(best);
    }

    // ---- entities -------------------------------------------------------------------------

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entities.containsKey(entity.getUUID())) return false;
        entities.put(entity.getUUID(), entity);
        onEntityAdded(entity);
        return true;
    }

    /** Called when an entity joins; the server side tracks it for the clients. */
    protected void onEntityAdded(Entity entity) {}

    /** Drops the entity from the level (the entity itself is marked removed by its owner). */
    public void removeEntityFromWorld(Entity entity) { entities.remove(entity.getUUID()); }

    /** Ticks every entity once and drops the removed ones. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved()) tickNonPassenger(e);
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    /** Ticks one entity (this stand-in has no riding, so every entity ticks on its own). */
    protected void tickNonPassenger(Entity entity) { entity.tick(); }

    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public Entity getEntity(int id) {
        for (Entity e : entities.values()) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }
    public Entity getEntity(UUID uuid) {
        Entity e = uuid == null ? null : entities.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !e.isRemoved()) out.add(p);
        return out;
    }
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestDist) { bestDist = d; best = p; }
        }
        return best;
    }
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, e -> e != entity);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e == except || e.isRemoved()) continue;
            if (e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.getBoundingBox().intersects(box) && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    // ---- effects --------------------------------------------------------------------------

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // In the game a server level shows nothing for this call and a client level spawns the
        // particle; here both sides only record it.
        synchronized (particles) {
            particles.add(new ParticleRecord(options, x, y, z, dx, dy, dz));
            if (particles.size() > 4096) particles.subList(0, particles.size() - 4096).clear();
        }
    }
    public void addParticle(ParticleOptions options, boolean force, boolean decreased, double x, double y, double z, double dx, double dy, double dz) {
        // force and decreased are ignored here, so a forced or decreased particle is recorded like
        // any other.
        addParticle(options, x, y, z, dx, dy, dz);
    }
    /** The particles shown so far (the last 4096), oldest first; draining clears them. */
    public List<ParticleRecord> drainParticles() {
        synchronized (particles) {
            List<ParticleRecord> out = new ArrayList<>(particles);
            particles.clear();
            return out;
        }
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Nothing is played or sent in this stub; the call is only recorded, whereas the game's
        // server level sends the sound to nearby players other than except.
        synchronized (sounds) {
            sounds.add(new SoundRecord(except, x, y, z, sound, source, volume, pitch));
            if (sounds.size() > 1024) sounds.subList(0, sounds.size() - 1024).clear();
        }
    }
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source) { playSound(except, pos, sound, source, 1.0F, 1.0F); }
    /** The sounds played so far (the last 1024), oldest first; draining clears them. */
    public List<SoundRecord> drainSounds() {
        synchronized (sounds) {
            List<SoundRecord> out = new ArrayList<>(sounds);
            sounds.clear();
            return out;
        }
    }

    /**
     * Game events go nowhere in this stub; in the game they reach listeners such as sculk sensors.
     */
    public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {}
    public void gameEvent(Holder<GameEvent> event, BlockPos position, GameEvent.Context context) {}

    // ---- explosions -----------------------------------------------------------------------

    /** How an explosion treats blocks. */
    public enum ExplosionInteraction { NONE, BLOCK, TNT }

    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explode(source, x, y, z, radius, false, interaction);
    }

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        explode(source, null, x, y, z, radius, fire, interaction);
    }

    public void explode(Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // BLOCK and TNT always destroy here, whereas the game uses a game rule to choose between
        // destroying with or without drop decay, and it also has interactions such as MOB and
        // TRIGGER that this enum does not offer.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY;
        };
        // Only the server side changes the world; a client-side call shows nothing here.
        if (this instanceof net.minecraft.server.level.ServerLevel server) {
            new ServerExplosion(server, source, damageSource, new Vec3(x, y, z), radius, fire, blocks).explode();
        }
    }

    // ---- lifecycle ------------------------------------------------------------------------

    @Override public void close() {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
