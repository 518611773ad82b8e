// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** Names a sprite: the atlas it lives in and its texture id within that atlas. */
public record SpriteId(Identifier atlasLocation, Identifier texture) {
    @Override
    public String toString() {
        return "SpriteId{" + atlasLocation + ":" + texture + "}";
    }
}
