// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A 16-wide column of a level: a view of its blocks plus the structures that start in it. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }
    public LevelChunkSection getSection(int index) {
        int minY = ((level.getMinY() >> 4) + index) << 4;
        return new LevelChunkSection(level, pos.getMinBlockX(), minY, pos.getMinBlockZ());
    }
    public Map<Structure, StructureStart> getAllStarts() { return starts; }
}
