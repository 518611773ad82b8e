// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 part of a chunk, read from its level. */
public class LevelChunkSection {
    private final Level level;
    private final int minX;
    private final int minY;
    private final int minZ;

    public LevelChunkSection(Level level, int minX, int minY, int minZ) {
        this.level = level;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
    }

    public BlockState getBlockState(int x, int y, int z) { return level.getBlockState(new BlockPos(minX + x, minY + y, minZ + z)); }

    public boolean hasOnlyAir() {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            if (!level.getBlockState(p.set(minX + x, minY + y, minZ + z)).isAir()) return false;
        }
        return true;
    }
}
