// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A sprite id together with the sprite it resolved to. */
public record SpriteMaterial(SpriteId id, TextureAtlasSprite sprite) {
}
