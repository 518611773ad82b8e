// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.resources.Identifier;

/** The game's own model layers that the stand-in knows (the player models). */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim");

    static {
        EntityModelSet.registerLayer(PLAYER, () -> LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        EntityModelSet.registerLayer(PLAYER_SLIM, () -> LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
    }

    private ModelLayers() {}

    private static ModelLayerLocation register(String name) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(name), "main");
    }

    /** Makes sure the game's layers are registered. */
    public static void bootstrap() {
    }
}
