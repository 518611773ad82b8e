/*
 * Renders icicle entities with no ground shadow and no frustum culling, textured with the vanilla
 * blue ice block texture. Drawing itself is left entirely to the base renderer.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.IcicleEntity;
import com.selvonex.selvonex.fabric.client.EntityRenderer;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public final class IcicleRenderer extends EntityRenderer<IcicleEntity> {

    public IcicleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius means no ground shadow is drawn under the icicle.
        this.shadowRadius = 0.0f;
    }

    /**
     * Returning true keeps the icicle drawn even when its bounding box lies outside the view
     * frustum.
     */
    @Override
    public boolean shouldRender(IcicleEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Always render; frustum culling is skipped for icicles.
        return true;
    }

    @Override
    public void render(IcicleEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public Identifier getTextureLocation(IcicleEntity entity) {
        // withDefaultNamespace resolves this path in the minecraft namespace, so the icicle reuses
        // the game's blue ice texture.
        return Identifier.withDefaultNamespace("textures/block/blue_ice.png");
    }
}
