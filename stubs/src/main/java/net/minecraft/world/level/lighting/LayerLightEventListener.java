// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Light values of one layer. */
public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
