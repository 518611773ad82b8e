/*
 * Renders the web entity with the vanilla cobweb block texture and a 0.4 shadow radius, and never
 * culls it; the drawing itself is handed to the parent renderer's render.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.SpiderWebEntity;
import com.selvonex.selvonex.fabric.client.EntityRenderer;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public class SpiderWebRenderer extends EntityRenderer<SpiderWebEntity> {
    /**
     * The texture comes from the default minecraft namespace and is the same for every web entity,
     * whatever its state.
     */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/block/cobweb.png");

    public SpiderWebRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4F;
    }

    @Override
    public boolean shouldRender(SpiderWebEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Always rendered, skipping frustum culling.
        return true;
    }

    @Override
    public void render(SpiderWebEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public Identifier getTextureLocation(SpiderWebEntity entity) {
        return TEXTURE;
    }
}
