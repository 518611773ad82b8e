// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** An anvil (heavy; falls). */
public class AnvilBlock extends Block {
    public AnvilBlock(BlockBehaviour.Properties properties) { super(properties); }
}
