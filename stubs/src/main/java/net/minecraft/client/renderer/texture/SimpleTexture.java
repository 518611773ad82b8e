// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture named by an id; stands as a 16x16 placeholder since images are not loaded. */
public class SimpleTexture extends AbstractTexture {
    private final Identifier location;

    public SimpleTexture(Identifier location) {
        this.location = location;
        createTexture(location.toString(), 16, 16);
    }

    public Identifier location() {
        return location;
    }
}
