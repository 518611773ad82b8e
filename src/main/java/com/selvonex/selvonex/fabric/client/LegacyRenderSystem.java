/*
 * Records render-state calls in package-visible static fields instead of touching the GPU.
 * BufferUploader reads every field when it draws and bakes most of them into its pipeline key. The
 * defaults are the position_color shader, depth test and depth writes on, culling on, blending off
 * and opaque white color. Each value persists across draws until it is changed.
 */
package com.selvonex.selvonex.fabric.client;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/** Tracks legacy render-state calls for use by BufferUploader. */
public final class LegacyRenderSystem {
    static Object shader = "position_color";
    static boolean blend;
    static boolean depth = true;
    static boolean writeDepth = true;
    static boolean cull = true;
    static boolean additive;
    static Vector4f color = new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
    static Identifier texture;

    /**
     * The supplier is evaluated at once, and only its result is stored. BufferUploader handles a
     * ShaderInstance, an Identifier and any other value differently.
     */
    public static void setShader(Supplier<?> id) { shader = id.get(); }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() { additive = false; }
    public static void blendFunc(GlStateManager.SourceFactor source,
                                 GlStateManager.DestFactor dest) {
        // Only the destination factor matters: ONE makes blending additive and ONE_MINUS_SRC_ALPHA
        // makes it translucent.
        additive = dest == GlStateManager.DestFactor.ONE;
    }
    public static void enableDepthTest() { depth = true; }
    public static void disableDepthTest() { depth = false; }
    public static void depthMask(boolean enabled) { writeDepth = enabled; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void setShaderColor(float r, float g, float b, float a) {
        color.set(r, g, b, a);
    }
    public static void setShaderTexture(int unit, Identifier value) {
        // Only unit 0 is stored, matching the single Sampler0 binding in BufferUploader.
        if (unit != 0) throw new IllegalArgumentException("Unsupported texture unit " + unit);
        texture = value;
    }
}
