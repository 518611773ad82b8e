/*
 * Looks up sprites through the client's model manager and atlas manager. The managers are read
 * from the Minecraft singleton on every call, so nothing is cached here.
 */
package com.selvonex.selvonex.fabric.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Looks up block atlas sprites and block state particle sprites. */
public final class BlockSprites {
    public static TextureAtlasSprite particle(BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
            .getParticleMaterial(state).sprite();
    }

    /**
     * Wraps a bare identifier as a sprite id on the block atlas, so callers can name block
     * textures without giving the atlas location.
     */
    public static TextureAtlasSprite sprite(Identifier id) {
        return Minecraft.getInstance().getAtlasManager()
            .get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, id));
    }

    public static TextureAtlasSprite sprite(SpriteId id) {
        return Minecraft.getInstance().getAtlasManager().get(id);
    }
}
