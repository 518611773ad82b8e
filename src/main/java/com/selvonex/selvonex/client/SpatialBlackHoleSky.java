package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The black hole that hangs in the sky of the Spatial Void: a dark core, a bright photon ring and
 * a slowly turning accretion disc. It is drawn right after the sky, at sky distance, so it never
 * moves with the player.
 */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class SpatialBlackHoleSky {
    private static final ResourceKey<Level> SPATIAL_VOID = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("selvonex", "spatial_void"));
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath(
            "selvonex", "textures/effect/hellfire_glow.png");
    /** Sky distance of the hole and its core radius there. */
    private static final double DISTANCE = 100.0, RADIUS = 14.0;
    /** Fixed direction of the hole: high in the northern sky. */
    private static final Vec3 DIRECTION = new Vec3(0.0, 0.62, -0.78).normalize();
    private static final int SEGMENTS = 64;

    private SpatialBlackHoleSky() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != SPATIAL_VOID) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = mc.level.getGameTime() + (double) partial;
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Sky geometry is built around the origin: only the direction counts, not the camera.
        Vec3 center = DIRECTION.scale(DISTANCE);
        // The hole faces the viewer; the disc is tilted against that plane.
        Vec3 right = DIRECTION.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(DIRECTION).normalize();
        Vec3 across = right;
        Vec3 along = up.scale(0.28).add(DIRECTION.scale(-0.96)).normalize();

        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, GLOW);
        try {
            // The core hides the stars behind it, so it blends normally.
            LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            BufferBuilder core = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            band(core, matrix, center, right, up, 0.0, RADIUS, 0.0, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F);
            draw(core);

            // Light only adds, so the ring and disc brighten whatever lies behind them.
            LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            BufferBuilder light = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            // Photon ring: a thin hot edge with a wider violet halo.
            band(light, matrix, center, right, up, RADIUS, RADIUS * 1.06, time * 0.02,
                    1.0F, 0.86F, 1.0F, 0.9F, 0.9F);
            band(light, matrix, center, right, up, RADIUS * 1.06, RADIUS * 1.45, time * 0.02,
                    0.45F, 0.16F, 1.0F, 0.45F, 0.0F);
            // Accretion disc: lanes turning slower the farther out they lie.
            for (int lane = 0; lane < 8; lane++) {
                double inner = RADIUS * (1.3 + lane * 0.22);
                float outer = lane / 7.0F;
                float alpha = 0.55F * (1.0F - outer * 0.7F);
                band(light, matrix, center, across, along, inner, inner + RADIUS * 0.2,
                        time * 0.01 / (1.0 + lane * 0.4), 1.0F - outer * 0.45F, 0.62F - outer * 0.4F, 1.0F,
                        alpha, alpha * 0.6F);
            }
            draw(light);
        } finally {
            LegacyRenderSystem.depthMask(true);
            LegacyRenderSystem.enableCull();
            LegacyRenderSystem.defaultBlendFunc();
            LegacyRenderSystem.disableBlend();
        }
    }

    private static void draw(BufferBuilder builder) {
        MeshData mesh = builder.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * A flat ring between two radii in the plane of a and b, in SEGMENTS quads turned by spin.
     * An inner radius of 0 makes a disc. Alpha runs from innerAlpha to outerAlpha.
     */
    private static void band(BufferBuilder b, Matrix4f m, Vec3 center, Vec3 a, Vec3 bAxis,
                             double inner, double outer, double spin, float red, float green, float blue,
                             float innerAlpha, float outerAlpha) {
        for (int i = 0; i < SEGMENTS; i++) {
            double one = spin + Math.PI * 2.0 * i / SEGMENTS;
            double two = spin + Math.PI * 2.0 * (i + 1) / SEGMENTS;
            vertex(b, m, point(center, a, bAxis, inner, one), 0.0F, red, green, blue, innerAlpha);
            vertex(b, m, point(center, a, bAxis, outer, one), 1.0F, red, green, blue, outerAlpha);
            vertex(b, m, point(center, a, bAxis, outer, two), 1.0F, red, green, blue, outerAlpha);
            vertex(b, m, point(center, a, bAxis, inner, two), 0.0F, red, green, blue, innerAlpha);
        }
    }

    private static Vec3 point(Vec3 center, Vec3 a, Vec3 b, double radius, double angle) {
        return center.add(a.scale(Math.cos(angle) * radius)).add(b.scale(Math.sin(angle) * radius));
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u,
                               float red, float green, float blue, float alpha) {
        b.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, 0.5F)
                .setColor(red, green, blue, Math.clamp(alpha, 0.0F, 1.0F));
    }
}
