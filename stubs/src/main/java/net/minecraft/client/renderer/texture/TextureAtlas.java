// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Sprites packed into one texture. Images are not loaded, so each sprite asked for gets the next
 * 16x16 cell of a 1024x1024 grid, in order of first request.
 */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    private static final int SIZE = 1024;
    private static final int CELL = 16;

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
        createTexture(location.toString(), SIZE, SIZE);
    }

    static boolean isAtlas(Identifier location) {
        return location.getPath().startsWith("textures/atlas/");
    }

    public Identifier location() { return location; }

    public int spriteCount() { return sprites.size(); }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, id -> {
            int index = sprites.size();
            int perRow = SIZE / CELL;
            int cells = perRow * perRow;
            // When the grid is full the cells are reused; only the coordinates matter here.
            int slot = index % cells;
            return new TextureAtlasSprite(location, id, SIZE, SIZE, slot % perRow * CELL, slot / perRow * CELL, CELL, CELL);
        });
    }
}
