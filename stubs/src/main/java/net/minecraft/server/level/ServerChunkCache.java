// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** The server's chunk access for one level; every chunk of the flat world is available. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) { return level.getChunk(chunkX, chunkZ); }

    public boolean hasChunk(int chunkX, int chunkZ) { return level.hasChunk(chunkX, chunkZ); }
}
