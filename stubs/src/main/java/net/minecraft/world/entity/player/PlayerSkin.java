// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** The textures and arm shape a player is drawn with. */
public record PlayerSkin(Texture body, Texture cape, Texture elytra, PlayerModelType model, boolean secure) {
    /** One texture of a skin: its id and the path of the image. */
    public record Texture(Identifier id, Identifier texturePath) {
        public static Texture of(Identifier id) {
            return new Texture(id, Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png"));
        }
    }

    public static PlayerSkin insecure(Texture body, Texture cape, Texture elytra, PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
