// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

/**
 * Resolves sprite ids to sprites. Textures are not loaded: each sprite is created on first
 * request and kept, so the same id always gives the same sprite.
 */
public class AtlasManager {
    /** Each atlas is a square of 16 px tiles, handed out in request order. */
    public static final int ATLAS_SIZE = 1024;
    public static final int TILE = 16;

    private final Map<SpriteId, TextureAtlasSprite> sprites = new HashMap<>();
    private final Map<Identifier, Integer> usedTiles = new HashMap<>();

    public synchronized TextureAtlasSprite get(SpriteId id) {
        return sprites.computeIfAbsent(id, key -> {
            int tile = usedTiles.merge(key.atlasLocation(), 1, Integer::sum) - 1;
            int perRow = ATLAS_SIZE / TILE;
            int x = tile % perRow * TILE;
            int y = tile / perRow % perRow * TILE;
            return new TextureAtlasSprite(key.atlasLocation(), key.texture(), ATLAS_SIZE, ATLAS_SIZE, x, y, TILE, TILE);
        });
    }

    public synchronized int size() {
        return sprites.size();
    }
}
