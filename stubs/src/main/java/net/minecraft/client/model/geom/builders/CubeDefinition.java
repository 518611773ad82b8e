// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** An unbaked box: corner, size, growth, texture offset and mirroring. */
public record CubeDefinition(String comment, int texU, int texV, float x, float y, float z,
                             float width, float height, float depth, CubeDeformation grow,
                             boolean mirror) {
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, x, y, z, width, height, depth,
            grow.growX(), grow.growY(), grow.growZ(), mirror, texWidth, texHeight);
    }
}
