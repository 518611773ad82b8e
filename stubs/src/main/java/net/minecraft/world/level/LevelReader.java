// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Read access to blocks and chunks. */
public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    boolean isClientSide();
}
