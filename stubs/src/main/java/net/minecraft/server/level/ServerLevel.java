// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.ChunkPos;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.SleepStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A level on the server: the world state of Level plus its players, ticking and sleep counting. */
public class ServerLevel extends Level {
    /** A position in a given dimension. */
    public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {}

    /** Where players of this level respawn by default. */
    public record RespawnData(GlobalPos globalPos, float yaw, float pitch) {}

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final SleepStatus sleepStatus = new SleepStatus();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    private final DimensionDataStorage dataStorage;
    private RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.registryAccess());
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder(server, dimension));
        this.respawnData = new RespawnData(new GlobalPos(dimension, new BlockPos(0, SURFACE_Y + 1, 0)), 0.0F, 0.0F);
    }

    /** The overworld keeps its saved data in "data", other dimensions under "dimensions/<ns>/<path>/data". */
    private static java.nio.file.Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) return server.getWorldPath(LevelResource.DATA);
        return server.getWorldPath(LevelResource.ROOT).resolve("dimensions")
                .resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath()).resolve("data");
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public RespawnData getRespawnData() { return respawnData; }

    public void setRespawnData(RespawnData respawnData) { this.respawnData = respawnData; }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public List<ServerPlayer> players() { return players; }

    /** Adds an entity that is new to the world; false if it is already present or refused. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    private boolean addEntity(Entity entity) {
        if (entity.level() != this) entity.setLevel(this);
        if (!super.addFreshEntity(entity)) return false;
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) { addEntity(player); }

    public void addDuringTeleport(Entity entity) { addEntity(entity); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
        removeEntityFromWorld(player);
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(player, this);
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Keeps a chunk loaded (or releases it); returns whether that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public Set<Long> getForceLoadedChunks() { return Collections.unmodifiableSet(forcedChunks); }

    /**
     * Shows particles to the players of this level: count particles spread by a gaussian of the
     * given deltas, or with count 0 one particle moving along the deltas scaled by speed.
     * Returns how many players were in range to see them.
     */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        emitParticles(options, x, y, z, count, dx, dy, dz, speed);
        int seen = 0;
        for (ServerPlayer player : players) if (player.distanceToSqr(x, y, z) < 32 * 32) seen++;
        return seen;
    }

    /** Shows particles to one player; false when it is too far away (512 blocks when forced, else 32). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T options, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) return false;
        double range = overrideLimiter ? 512 : 32;
        if (player.distanceToSqr(x, y, z) >= range * range) return false;
        emitParticles(options, x, y, z, count, dx, dy, dz, speed);
        return true;
    }

    private void emitParticles(ParticleOptions options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        if (count == 0) {
            addParticle(options, x, y, z, dx * speed, dy * speed, dz * speed);
            return;
        }
        for (int i = 0; i < count; i++) {
            double ox = getRandom().nextGaussian() * dx;
            double oy = getRandom().nextGaussian() * dy;
            double oz = getRandom().nextGaussian() * dz;
            double vx = getRandom().nextGaussian() * speed;
            double vy = getRandom().nextGaussian() * speed;
            double vz = getRandom().nextGaussian() * speed;
            addParticle(options, x + ox, y + oy, z + oz, vx, vy, vz);
        }
    }

    public SleepStatus sleepStatus() { return sleepStatus; }

    public void updateSleepingPlayerList() { sleepStatus.update(players); }

    /** Blocks changed since their last send to the players' clients (the host's block update packets). */
    private final Set<BlockPos> unsentBlocks = new LinkedHashSet<>();

    @Override
    protected void onBlockStateChange(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState) {
        unsentBlocks.add(pos);
    }

    /** The positions changed since the last call, with their states now. */
    public java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> takeBlockChanges() {
        java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> out = new java.util.LinkedHashMap<>();
        for (BlockPos pos : unsentBlocks) out.put(pos, getBlockState(pos));
        unsentBlocks.clear();
        return out;
    }

    /** Ticks one entity of this level. */
    @Override
    public void tickNonPassenger(Entity entity) { entity.tick(); }

    /** One level tick: time, then every entity. */
    public void tick() {
        players.removeIf(Entity::isRemoved);
        tickTime();
        updateSleepingPlayerList();
        tickEntities();
    }
}
