// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.client.resources.model.sprite.SpriteMaterial;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** The block models by state. A state's particle sprite is the block atlas texture named after its block. */
public class BlockStateModelSet {
    private final AtlasManager atlases;

    public BlockStateModelSet(AtlasManager atlases) {
        this.atlases = atlases;
    }

    public SpriteMaterial getParticleMaterial(BlockState state) {
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        SpriteId id = new SpriteId(TextureAtlas.LOCATION_BLOCKS, block.withPrefix("block/"));
        return new SpriteMaterial(id, atlases.get(id));
    }
}
