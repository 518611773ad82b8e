/*
 * Draws the energy ball as octahedra built by hand: a pulsing white core, five coloured petals
 * orbiting it and, only with animations on, a trail of five diamonds behind its direction of
 * travel. Each shape goes through diamond, triangle and vertex, which place every vertex through
 * the current pose, so the push, translate, rotate and scale steps in render decide where it
 * lands. All motion derives from one age value.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selvonex.selvonex.AssemblyEnergyBall;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.client.EntityRenderer;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class AssemblyEnergyRenderer extends EntityRenderer<AssemblyEnergyBall> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("selvonex", "textures/item/assembly_light.png");
    /**
     * Index 0 is the top, 5 the bottom, and 1 to 4 run around the equator in order, which diamond
     * relies on when it pairs each equator point with the next.
     */
    private static final float[][] POINTS = {
            {0, 1, 0},
            {1, 0, 0},
            {0, 0, 1},
            {-1, 0, 0},
            {0, 0, -1},
            {0, -1, 0}
    };

    public AssemblyEnergyRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AssemblyEnergyBall entity, float entityYaw, float frameTime, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        boolean animationsEnabled = PowerSettings.b("global.gameplay.animations_enabled");
        // With animations off age is 0, so the rotations vanish, every sine term is 0 and the
        // pulse is exactly 1: the ball is drawn at rest rather than hidden.
        float age = animationsEnabled ? entity.tickCount + frameTime : 0f;
        VertexConsumer consumer = buffer.getBuffer(RenderTypes.entityCutout(TEXTURE));

        poseStack.pushPose();
        poseStack.translate(0.0, 0.1, 0.0);
        poseStack.rotate(Axis.YP.rotationDegrees(age * 33f));
        poseStack.rotate(Axis.ZP.rotationDegrees(age * 21f));

        // Two sines of different speeds give an uneven throb; the core's size swings from 0.255 ×
        // 0.87 to 0.255 × 1.13, about 0.222 to 0.288.
        float pulse = 1f + 0.08f * (float) Math.sin(age * 1.7) + 0.05f * (float) Math.sin(age * 3.1);
        diamond(consumer, poseStack, 0.255f * pulse, 0xFFFFFFFF);

        for (int petal = 0; petal < 5; petal++) {
            float phase = petal * (float) (Math.PI * 2.0 / 5.0);
            // Even petals turn at +0.29 rad per tick and odd ones at −0.17, so neighbours slide
            // past each other instead of turning as a rigid ring.
            float orbit = phase + age * (petal % 2 == 0 ? 0.29f : -0.17f);
            float orbitRadius = 0.29f + 0.08f * (float) Math.sin(age * 1.2f + phase * 2.0f);
            poseStack.pushPose();
            poseStack.translate(
                    Math.cos(orbit) * orbitRadius,
                    0.13 * Math.sin(age * 0.85 + phase),
                    Math.sin(orbit) * orbitRadius);
            poseStack.rotate(Axis.YP.rotation(orbit));
            poseStack.scale(1.05f, 0.7f, 1.55f);
            diamond(consumer, poseStack, 0.055f + 0.018f * (float) Math.sin(age * 2.0f + petal),
                    petal % 2 == 0 ? 0xFF4CF4DA : 0xFF30A7EB);
            poseStack.popPose();
        }
        // Popping here makes the trail offsets start from the entity origin rather than from the
        // spun core frame.
        poseStack.popPose();

        Vec3 motion = entity.getDeltaMovement().normalize();
        // The flag sits in the loop condition, so with animations off no trail diamond is drawn at
        // all.
        for (int trail = 1; animationsEnabled && trail <= 5; trail++) {
            poseStack.pushPose();
            // Trail 1 lies about 0.17 behind and trail 5 about 0.85, each wobbling by ±0.048; the
            // y term keeps the core's 0.1 lift, and sizes shrink from 0.066 to 0.030.
            float trailing = trail * 0.17f + 0.048f * (float) Math.sin(age * 1.9 - trail * 0.85);
            poseStack.translate(-motion.x * trailing, 0.1 - motion.y * trailing, -motion.z * trailing);
            poseStack.rotate(Axis.XP.rotationDegrees(age * 29f + trail * 45f));
            poseStack.rotate(Axis.ZP.rotationDegrees(age * 17f - trail * 32f));
            poseStack.scale(0.72f, 0.72f, 1.32f);
            diamond(consumer, poseStack, 0.075f - trail * 0.009f, trail % 2 == 0 ? 0xFF74FFE1 : 0xFF39AAC3);
            poseStack.popPose();
        }
        super.render(entity, entityYaw, frameTime, poseStack, buffer, packedLight);
    }

    private static void diamond(VertexConsumer consumer, PoseStack poseStack, float scale, int color) {
        for (int equator = 1; equator <= 4; equator++) {
            // next wraps 4 back to 1, so the last pair of faces closes the ring; each pass adds
            // one face to the top point and one to the bottom, eight in all.
            int next = equator % 4 + 1;
            triangle(consumer, poseStack, 0, next, equator, scale, color);
            triangle(consumer, poseStack, 5, equator, next, scale, color);
        }
    }

    private static void triangle(VertexConsumer consumer, PoseStack poseStack, int first, int second, int third, float scale, int color) {
        vertex(consumer, poseStack, POINTS[first], scale, color);
        vertex(consumer, poseStack, POINTS[second], scale, color);
        vertex(consumer, poseStack, POINTS[third], scale, color);
        // The third corner is repeated because the render type takes quads; a quad with a doubled
        // corner shows as a single triangle.
        vertex(consumer, poseStack, POINTS[third], scale, color);
    }

    private static void vertex(VertexConsumer consumer, PoseStack poseStack, float[] point, float scale, int color) {
        float x = point[0] * scale;
        float y = point[1] * scale;
        float z = point[2] * scale;
        // Every vertex shares one UV point, so the colour argument sets the look; the light is a
        // fixed constant instead of the packedLight given to render, and the normal always points
        // up.
        consumer.addVertex(poseStack.last().pose(), x, y, z)
                .setColor(color)
                .setUv(0.5f, 0.57f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(poseStack.last(), 0f, 1f, 0f);
    }

    @Override
    public Identifier getTextureLocation(AssemblyEnergyBall entity) {
        return TEXTURE;
    }
}
