// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Textures by id; an unknown id gets a placeholder texture on first request. */
public class TextureManager implements AutoCloseable {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public AbstractTexture getTexture(Identifier location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = TextureAtlas.isAtlas(location) ? new TextureAtlas(location) : new SimpleTexture(location);
            byPath.put(location, texture);
        }
        return texture;
    }

    public void register(Identifier location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void release(Identifier location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }

    public boolean isLoaded(Identifier location) {
        return byPath.containsKey(location);
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
