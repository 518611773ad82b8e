/*
 * Batches camera-relative explosion geometry into one triangle mesh drawn with a custom plasma
 * shader. A caller opens a batch with begin, adds bodies, plumes and rings, then calls end once.
 * begin fails while the shader is unregistered and throws if the previous batch was never ended.
 * Rings go into the buffer straight away, while bodies and plumes are queued as flat cards and
 * written at end, farthest first, after the rings. The open buffer, the vertex count, the card
 * queue and the animation clock are static state shared across these calls, and frame zeroes the
 * per-frame statistics.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.ShaderInstance;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RegisterShadersEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

// Explosion-specific surfaces drawn in one batch with the plasma shader.
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ExplosionMaterial {
    private ExplosionMaterial() {}

    /**
     * Runs on the mod event bus during client shader registration. The callback stores the
     * compiled shader, and until it runs ready is false and begin refuses to open a batch.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // The shader takes position, texture and colour per vertex, the same format begin opens
        // its buffer with and vertex writes.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), Identifier.fromNamespaceAndPath("selvonex", "explosion_plasma"), DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s);
    }

    private static ShaderInstance shader;
    /**
     * Non-null only between a successful begin and its end. Every drawing method returns early
     * while it is null, so calls outside a batch draw nothing.
     */
    private static BufferBuilder buffer;
    /**
     * Vertices written in the current batch. It is checked before each quad, so a batch holds at
     * most 180000 / 6 = 30000 quads.
     */
    private static int vertices;
    private static int draws;
    /**
     * The sum of vertices over every batch ended since the last frame call, while draws counts the
     * meshes actually submitted; frame zeroes both.
     */
    private static int lastVertices;
    public static boolean ready() { return shader != null; }
    public static int draws() { return draws; }
    public static int lastVertices() { return lastVertices; }
    public static void frame() { lastVertices = 0; draws = 0; }

    /**
     * The time passed to begin, read by ringPoint to move the rim ripple.
     */
    private static float clock;
    /**
     * A queued card: its matrix, its four corners in winding order, its horizontal texture range
     * and colour, and the squared distance of its corner average, used as the sort key.
     */
    private record Gas(Matrix4f matrix, Vec3 corner1, Vec3 corner2, Vec3 corner3, Vec3 corner4, double u0, double u1, float r, float g, float blue, float alpha, double distance) {}
    private static final List<Gas> GAS = new ArrayList<>();
    /**
     * gas silently drops every card after the 96th in a batch.
     */
    private static final int MAX_GAS = 96;
    public static final int MAX_VERTICES = 180000;

    /**
     * Mode 1 switches to additive blending (source alpha, one), and any other mode keeps the
     * default alpha blend; the mode also goes to the MaterialMode uniform. Depth is tested but not
     * written, so overlapping translucent surfaces do not hide one another.
     */
    public static boolean begin(float time, int mode) {
        if (shader == null) return false;
        // A second begin before end is rejected, so every opened batch must be closed by end.
        if (buffer != null) throw new IllegalStateException("Unfinished explosion mesh");
        clock = time; vertices = 0; GAS.clear();
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        if (mode == 1) LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyRenderSystem.enableDepthTest();
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.enableCull();
        LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyRenderSystem.setShader(() -> shader);
        // Each uniform is optional and is skipped when the shader lacks it. ThermalTime runs at
        // one twentieth of the passed time, and Energy drops to 0.6 when particles are set to
        // minimal.
        var thermalTime = shader.getUniform("ThermalTime"); if (thermalTime != null) thermalTime.set(time * 0.05F);
        var energy = shader.getUniform("Energy"); if (energy != null) energy.set(Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL ? 0.6F : 1.0F);
        // SkyTime receives the camera entity's yaw in radians, or zero when there is no camera
        // entity.
        var orientation = shader.getUniform("SkyTime"); var viewer = Minecraft.getInstance().getCameraEntity();
        if (orientation != null) orientation.set(viewer == null ? 0.0F : (float) Math.toRadians(viewer.getYRot()));
        var materialMode = shader.getUniform("MaterialMode"); if (materialMode != null) materialMode.set(mode);
        buffer = Tesselator.getInstance().begin(PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        return true;
    }
    /**
     * Appends the sorted cards after whatever the buffer already holds, then builds and draws the
     * mesh; draws rises only when build yields a mesh. The finally block runs even if flushing or
     * drawing throws. It clears the buffer so the next begin is allowed, and it restores depth
     * writes, culling, default blending and the stock position_tex_color shader.
     */
    public static void end() {
        try { if (buffer != null) { flushGas(); MeshData mesh = buffer.build(); buffer = null; if (mesh != null) { BufferUploader.drawWithShader(mesh); draws++; } lastVertices += vertices; } }
        finally { buffer = null; LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend(); LegacyRenderSystem.setShader(() -> "position_tex_color"); }
    }

    /**
     * Queues a card so it can be depth-sorted. Callers pass positions relative to an eye at the
     * origin, as body and plume assume when they aim cards along the negated centre, so the
     * squared length of the corner average grows with distance from the camera.
     */
    private static void gas(Matrix4f m, Vec3 corner1, Vec3 corner2, Vec3 corner3, Vec3 corner4, double u0, double u1, float r, float g, float blue, float alpha) {
        if (GAS.size() >= MAX_GAS) return;
        double z = corner1.add(corner2).add(corner3).add(corner4).scale(0.25).lengthSqr();
        GAS.add(new Gas(m, corner1, corner2, corner3, corner4, u0, u1, r, g, blue, alpha, z));
    }
    // Draws the queued cards back to front.
    private static void flushGas() { GAS.sort(Comparator.comparingDouble(Gas::distance).reversed()); for (Gas gas : GAS) quad(gas.matrix, gas.corner1, gas.corner2, gas.corner3, gas.corner4, gas.u0, gas.u1, 0.0, 1.0, gas.r, gas.g, gas.blue, gas.alpha); GAS.clear(); }

    /**
     * Emits two triangles, corner1-corner2-corner3 and corner1-corner3-corner4, so corners must go
     * around the quad in order. corner1 gets (u0,v0), corner2 (u1,v0), corner3 (u1,v1) and corner4
     * (u0,v1). A quad with alpha below 0.002, or one that would pass the vertex cap, is dropped
     * whole and never half written.
     */
    private static void quad(Matrix4f m, Vec3 corner1, Vec3 corner2, Vec3 corner3, Vec3 corner4, double u0, double u1, double v0, double v1, float r, float g, float blue, float alpha) {
        if (buffer == null || vertices + 6 > MAX_VERTICES || alpha < 0.002) return;
        vertex(m, corner1, u0, v0, r, g, blue, alpha); vertex(m, corner2, u1, v0, r, g, blue, alpha); vertex(m, corner3, u1, v1, r, g, blue, alpha);
        vertex(m, corner1, u0, v0, r, g, blue, alpha); vertex(m, corner3, u1, v1, r, g, blue, alpha); vertex(m, corner4, u0, v1, r, g, blue, alpha);
    }

    /**
     * Clamps alpha to 0..1 here; the colour channels pass through unchanged.
     */
    private static void vertex(Matrix4f m, Vec3 p, double u, double v, float r, float g, float blue, float alpha) {
        buffer.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv((float) u, (float) v).setColor(r, g, blue, Math.max(0.0F, Math.min(1.0F, alpha))); vertices++;
    }

    // Maps a seed to one of 61 atlas offsets, eight units apart.
    private static double parcelCode(double seed) { return Math.floorMod((int) Math.floor(seed * 13.17), 61) * 8.0; }

    /**
     * Turns an ellipsoid with per-axis half sizes into one card. The half-width and half-height
     * are the ellipsoid's extent along the card's right and up axes, padded by 32%. For scale
     * (2,1,2) seen straight along z, right lies on ±x and up on y, so the half-width is 2 × 1.32 =
     * 2.64 and the half-height is 1.32.
     */
    public static void body(Matrix4f m, Vec3 c, Vec3 scale, float alpha, float r, float g, float b, int detail, double seed) {
        if (buffer == null || vertices + 6 > MAX_VERTICES || alpha < 0.002 || scale.lengthSqr() < 0.00001D) return;
        // Aim one flat card at the eye.
        Vec3 toward = safe(c.scale(-1.0D));
        Vec3 right = safe(new Vec3(0.0D, 1.0D, 0.0D).cross(toward));
        Vec3 up = toward.cross(right);
        double width = Math.sqrt(right.x * right.x * scale.x * scale.x + right.y * right.y * scale.y * scale.y + right.z * right.z * scale.z * scale.z) * 1.32D;
        double height = Math.sqrt(up.x * up.x * scale.x * scale.x + up.y * up.y * scale.y * scale.y + up.z * up.z * scale.z * scale.z) * 1.32D;
        // In that example depth is 0.82 × 1.32 ≈ 1.08. A body 10 blocks away moves the full 1.08
        // toward the eye, but one 1 block away moves only 0.85.
        double depth = Math.min(width, height) * 0.82D;
        // Pull the card toward the camera, but never past 85% of its distance.
        Vec3 center = c.add(toward.scale(Math.min(depth, c.length() * 0.85D)));
        Vec3 x = right.scale(width);
        Vec3 y = up.scale(height);
        // The card samples atlas range code..code+1 across its width and 0..1 down its height;
        // flushGas supplies the v range.
        double code = parcelCode(seed);
        gas(m, center.subtract(x).subtract(y), center.add(x).subtract(y), center.add(x).add(y), center.subtract(x).add(y),
                code, code + 1.0D, r, g, b, alpha);
    }

    // A camera-facing card stretched along the axis from its root.
    public static void plume(Matrix4f m, Vec3 root, Vec3 axis, double length, double radius, float alpha, float r, float g, float b, int detail, double seed) {
        // The card runs from root to root + axis × length along its height. It lies in the plane
        // through the axis that faces the camera most directly.
        if (buffer == null || vertices + 6 > MAX_VERTICES || length <= 0.001D || radius <= 0.001D || alpha < 0.002) return;
        axis = safe(axis);
        Vec3 center = root.add(axis.scale(length * 0.5D));
        Vec3 toward = safe(center.scale(-1.0D));
        Vec3 side = axis.cross(toward);
        // When the axis points almost straight at the eye, the cross product vanishes. A fixed
        // world axis then supplies the side: x for near-vertical axes and y otherwise.
        if (side.lengthSqr() < 0.001D) side = axis.cross(Math.abs(axis.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D));
        side = safe(side); Vec3 normal = side.cross(axis);
        // Flipping keeps the normal on the camera's side, so the nudge below moves the card toward
        // the viewer and not away.
        if (normal.dot(toward) < 0.0D) { side = side.scale(-1.0D); normal = normal.scale(-1.0D); }
        // Thin or very long plumes use the narrower spark cells of the atlas.
        boolean spark = radius < 0.055D || length / radius > 45.0D;
        // For example, radius 0.1 and length 5 give a ratio of 50, which makes a spark with
        // half-width 0.1 and offset +6. Radius 0.2 and length 3 give a ratio of 15, so the
        // half-width is 0.37 and the offset +2.
        double width = radius * (spark ? 1.0D : 1.85D);
        double code = parcelCode(seed) + (spark ? 6.0D : 2.0D);
        // Moves the card three quarters of a radius toward the camera.
        center = center.add(normal.scale(radius * 0.75D));
        Vec3 x = side.scale(width), y = axis.scale(length * 0.5D);
        gas(m, center.subtract(x).subtract(y), center.add(x).subtract(y), center.add(x).add(y), center.subtract(x).add(y), code, code + 1.0D, r, g, b, alpha);
    }

    // A torus of quads around the normal, with a slight ripple along its rim.
    public static void ring(Matrix4f m, Vec3 c, Vec3 normal, double radius, double thickness, float alpha, float r, float g, float b, int detail) {
        // Ring quads go straight into the buffer instead of the card queue. They are therefore not
        // depth-sorted, and they land before every card.
        if (buffer == null || vertices + 6 > MAX_VERTICES || radius < 0.02D || thickness < 0.001D || alpha < 0.002) return;
        normal = safe(normal);
        Vec3 side = safe(normal.cross(Math.abs(normal.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D)));
        Vec3 up = normal.cross(side);
        // Detail above 1 lowers the count to 28 columns. With 4 tube sides a ring costs 28 × 4 × 6
        // = 672 or 40 × 4 × 6 = 960 vertices, and the outer loop stops at a column boundary once
        // the cap is reached.
        int columns = detail > 1 ? 28 : 40;
        int sides = 4;
        for (int x = 0; x < columns && vertices + 6 <= MAX_VERTICES; x++) for (int y = 0; y < sides; y++) {
            // u runs around the ring and v around the tube. The texture uses atlas range 4..5
            // horizontally and the full 0..1 vertically.
            double u = (double) x / columns, uu = (double) (x + 1) / columns, v = (double) y / sides, vv = (double) (y + 1) / sides;
            quad(m, ringPoint(c, normal, side, up, radius, thickness, u, v), ringPoint(c, normal, side, up, radius, thickness, uu, v),
                    ringPoint(c, normal, side, up, radius, thickness, uu, vv), ringPoint(c, normal, side, up, radius, thickness, u, vv),
                    4.0D + u, 4.0D + uu, v, vv, r, g, b, alpha);
        }
    }
    /**
     * angle goes around the ring and phase around the tube. The distance from the centre swings by
     * ±1.8% in nine ripples that drift with clock, plus cos(phase) × width. The offset along the
     * normal is only 45% of width, which flattens the tube's cross-section.
     */
    private static Vec3 ringPoint(Vec3 c, Vec3 normal, Vec3 side, Vec3 up, double radius, double width, double u, double v) {
        double angle = u * Math.PI * 2.0D, phase = v * Math.PI * 2.0D;
        double extent = radius * (1.0D + 0.018D * Math.sin(angle * 9.0D + clock * 0.17D)) + Math.cos(phase) * width;
        return c.add(side.scale(Math.cos(angle) * extent)).add(up.scale(Math.sin(angle) * extent)).add(normal.scale(Math.sin(phase) * width * 0.45D));
    }
    /**
     * Returns a unit vector, or straight up when the input is too short to normalise (squared
     * length under 1e-8), so callers never normalise a zero vector.
     */
    public static Vec3 safe(Vec3 v) { return v.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, 1.0D, 0.0D) : v.normalize(); }
}
