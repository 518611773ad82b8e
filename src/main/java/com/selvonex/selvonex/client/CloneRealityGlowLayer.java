/*
 * Draws a translucent forcefield-textured copy of the player model, scaled up 4%, over the normal
 * model as an extra render layer. On each submit, the entity's age in ticks drives two sine waves.
 * One wave sets a pulsing alpha and the other shifts the tint between two colours.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Pulsing, colour-shifting translucent shell drawn slightly larger than the player model. */
public final class CloneRealityGlowLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier GLOW_TEXTURE = Identifier.withDefaultNamespace("textures/misc/forcefield.png");

    public CloneRealityGlowLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        float age = state.ageInTicks;
        // Pulse stays between 0.045 and 0.115, so alpha runs from about 11 to 29 out of 255 and
        // the shell never becomes opaque.
        float pulse = 0.08F + 0.035F * (float) Math.sin(age * 0.2F);
        float wave = 0.5F + 0.5F * (float) Math.sin(age * 0.12F);
        int alpha = (int) (pulse * 255.0F);
        // Red and green move in opposite directions as wave goes from 0 to 1: red goes from 51 to
        // 229 and green from 204 to 25, while blue stays at 255.
        int red = (int) ((0.20F + wave * 0.70F) * 255.0F);
        int green = (int) ((0.10F + (1.0F - wave) * 0.70F) * 255.0F);
        int blue = 255;
        // The colour is packed as ARGB, with alpha in the top byte.
        int color = (alpha << 24) | (red << 16) | (green << 8) | blue;

        // The push and pop keep the 1.04 scale from leaking into layers submitted after this one.
        matrices.pushPose();
        matrices.scale(1.04F, 1.04F, 1.04F);
        // A fixed packed light value is passed in place of the incoming light argument, so the
        // shell's brightness does not follow the surrounding light level.
        collector.submitModel(
                this.getParentModel(),
                state,
                matrices,
                RenderTypes.entityTranslucent(GLOW_TEXTURE),
                0xF000F0,
                OverlayTexture.NO_OVERLAY,
                color,
                null,
                state.outlineColor);
        matrices.popPose();
    }
}
