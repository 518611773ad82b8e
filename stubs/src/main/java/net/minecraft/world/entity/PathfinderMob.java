// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A mob that walks by paths and prefers some blocks over others. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** How much this mob likes standing at pos; strolling goals pick higher values. */
    public float getWalkTargetValue(BlockPos pos) { return 0.0f; }

    public boolean isPathFinding() { return !getNavigation().isDone(); }
}
