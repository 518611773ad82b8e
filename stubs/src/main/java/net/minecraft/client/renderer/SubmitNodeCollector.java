// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Receives what renderers want drawn this frame; the drawing happens later, in order. */
public interface SubmitNodeCollector {
    /** Draws custom geometry at draw time, given the pose captured at submission. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light,
                         int overlay, int tint, TextureAtlasSprite sprite, int outlineColor);

    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light,
                                 int overlay, int outlineColor) {
        submitModel(model, state, pose, type, light, overlay, 0xFFFFFFFF, null, outlineColor);
    }
}
