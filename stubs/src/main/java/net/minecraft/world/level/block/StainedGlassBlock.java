// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A tinted see-through full block. */
public class StainedGlassBlock extends Block {
    public StainedGlassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
