// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Render state of a falling block: the block and where it started. */
public class FallingBlockRenderState extends EntityRenderState {
    public BlockState blockState;
    public BlockPos startPos;
}
