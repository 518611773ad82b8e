/*
 * Draws the black hole as an opaque black sphere whose radius follows the entity's visual age. The
 * static block builds a unit sphere once; render scales each point by the radius and emits one
 * quad per grid cell, all through the same pose since nothing is pushed. shouldRender tests a box
 * widened by 30 blocks around the entity's position.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selvonex.selvonex.BlackHoleEntity;
import com.selvonex.selvonex.SingularityShape;
import com.selvonex.selvonex.fabric.client.EntityRenderer;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public final class BlackHoleRenderer extends EntityRenderer<BlackHoleEntity> {
    private static final Identifier BLACK = Identifier.withDefaultNamespace("textures/block/black_concrete.png");
    private static final int LAT = 24, LON = 48;
    /**
     * Rows run from the top pole (y = 0, point 0,1,0) to the bottom pole (y = 24); column 48
     * repeats column 0, so the last quad of each row closes the seam without wrapping the index.
     */
    private static final float[][][] SPHERE = new float[LAT + 1][LON + 1][3];

    static {
        for (int y = 0; y <= LAT; y++) {
            for (int x = 0; x <= LON; x++) {
                double a = Math.PI * y / LAT;
                double o = Math.PI * 2.0 * x / LON;
                SPHERE[y][x] = new float[]{(float) (Math.sin(a) * Math.cos(o)), (float) Math.cos(a), (float) (Math.sin(a) * Math.sin(o))};
            }
        }
    }

    public BlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow is drawn for it.
        shadowRadius = 0f;
    }

    @Override
    public void render(BlackHoleEntity entity, float entityYaw, float tickDelta, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        double radius = SingularityShape.visibleRadius(entity.getVisualAge(tickDelta));
        VertexConsumer consumer = buffer.getBuffer(RenderTypes.entitySolid(BLACK));
        PoseStack.Pose pose = poseStack.last();
        // 24 × 48 = 1152 quads, four vertices each.
        for (int y = 0; y < LAT; y++) {
            for (int x = 0; x < LON; x++) {
                vertex(consumer, pose, SPHERE[y][x], radius);
                vertex(consumer, pose, SPHERE[y][x + 1], radius);
                vertex(consumer, pose, SPHERE[y + 1][x + 1], radius);
                vertex(consumer, pose, SPHERE[y + 1][x], radius);
            }
        }
        super.render(entity, entityYaw, tickDelta, poseStack, buffer, packedLight);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float[] point, double radius) {
        // Normals are the unit points themselves, pointing straight out; the light is a fixed
        // constant rather than the packedLight passed to render.
        consumer.addVertex(pose.pose(), (float) (point[0] * radius), (float) (point[1] * radius), (float) (point[2] * radius))
                .setColor(0, 0, 0, 255).setUv(0f, 0f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, point[0], point[1], point[2]);
    }

    @Override
    public Identifier getTextureLocation(BlackHoleEntity entity) {
        return BLACK;
    }

    @Override
    public boolean shouldRender(BlackHoleEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // The frustum test uses a box inflated by 30 in every direction around the entity's
        // position, not the entity's own bounding box.
        return entity.shouldRenderAtSqrDistance(entity.distanceToSqr(cameraX, cameraY, cameraZ))
                && frustum.isVisible(new AABB(entity.position(), entity.position()).inflate(30d));
    }
}
