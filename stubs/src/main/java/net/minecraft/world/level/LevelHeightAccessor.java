// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a world. */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default int getSectionIndex(int y) { return (y >> 4) - (getMinY() >> 4); }

    default int getSectionsCount() { return ((getMaxY() >> 4) - (getMinY() >> 4)) + 1; }
}
