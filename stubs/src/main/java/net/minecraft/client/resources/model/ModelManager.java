// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources.model;

/** The client's baked models; here only the block-state model set. */
public class ModelManager {
    private final BlockStateModelSet blockStateModelSet;

    public ModelManager(AtlasManager atlases) {
        this.blockStateModelSet = new BlockStateModelSet(atlases);
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }
}
