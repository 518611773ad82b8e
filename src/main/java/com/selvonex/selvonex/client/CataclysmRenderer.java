/*
 * Collects Cataclysm effect shapes into one triangle batch and draws it with the cataclysm_thermal
 * shader, or with position_tex_color and a fallback texture if that shader has not loaded. Calls
 * must come in the order begin, then any shape methods, then end. begin throws if a batch is
 * already open, and the shape methods do nothing without one. The static time and energy values
 * set in begin drive the surface wobble in the point helpers. Each shape keeps its U coordinates
 * in its own band: 0–1 for spheres and eruptions, 2–3 for ribbons, 4–5 for crystals and 6–7 for
 * rings.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.ShaderInstance;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RegisterShadersEvent;

import java.io.IOException;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CataclysmRenderer {
    private static final Identifier FALLBACK = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/cataclysm_fallback.png");
    /**
     * Set by the shader-registration callback; while it is null, ready() is false and begin uses
     * the fallback texture.
     */
    private static ShaderInstance material;
    /**
     * Non-null exactly while a batch is open between begin and end.
     */
    private static BufferBuilder vertices;
    private static float time;
    private static float energy;

    private CataclysmRenderer() {
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        Identifier.fromNamespaceAndPath("selvonex", "cataclysm_thermal"),
                        DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                loaded -> material = loaded
        );
    }

    public static boolean ready() {
        return material != null;
    }

    public static void begin(float ticks, float power, int mode) {
        begin(ticks, power, mode, false);
    }

    public static void begin(float ticks, float power, int mode, boolean firstPerson) {
        if (vertices != null) {
            throw new IllegalStateException("Unfinished Cataclysm material batch");
        }
        // Non-finite ticks are replaced with 0, so NaN or infinity never reaches the uniforms or
        // the wobble math.
        time = Float.isFinite(ticks) ? ticks : 0.0F;
        // Energy is clamped to 0..1; for example, a power of 1.7 becomes 1.0.
        energy = Math.clamp(power, 0.0F, 1.0F);
        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        // In first person, the depth test is off so the effect draws over everything already in
        // the depth buffer. Depth writes are off in both modes, so overlapping translucent layers
        // do not hide one another. With culling off, back faces are drawn too, for example from
        // inside a sphere.
        if (firstPerson) {
            LegacyRenderSystem.disableDepthTest();
        } else {
            LegacyRenderSystem.enableDepthTest();
        }
        LegacyRenderSystem.depthMask(false);
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (material == null) {
            LegacyRenderSystem.setShader(() -> "position_tex_color");
            LegacyRenderSystem.setShaderTexture(0, FALLBACK);
        } else {
            LegacyRenderSystem.setShader(() -> material);
            // Each uniform is looked up by name and skipped if missing. ThermalTime is ticks ×
            // 0.05, so 100 ticks gives 5.0. MaterialMode is clamped to 0..2.
            ShaderInstance.Uniform clock = material.getUniform("ThermalTime");
            ShaderInstance.Uniform powerUniform = material.getUniform("Energy");
            ShaderInstance.Uniform modeUniform = material.getUniform("MaterialMode");
            if (clock != null) {
                clock.set(time * 0.05F);
            }
            if (powerUniform != null) {
                powerUniform.set(energy);
            }
            if (modeUniform != null) {
                modeUniform.set(Math.clamp(mode, 0, 2));
            }
        }
        vertices = Tesselator.getInstance().begin(PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public static void sphere(Matrix4f matrix, Vec3 center, double radius, float opacity, int detail) {
        ellipsoid(matrix, center, new Vec3(radius, radius, radius), opacity, detail);
    }

    public static void ellipsoid(Matrix4f matrix, Vec3 center, Vec3 scale, float opacity, int detail) {
        // A scale whose squared length is below 1e-8 is treated as empty. detail above 1 uses a
        // 20×12 grid (480 triangles) instead of 32×20 (1280).
        if (vertices == null || opacity <= 0.0F || scale.lengthSqr() < 1.0E-8) {
            return;
        }
        int longitude = detail > 1 ? 20 : 32;
        int latitude = detail > 1 ? 12 : 20;
        // v runs from the top pole (v=0, y=+1) to the bottom pole, and u goes once around. Each
        // grid cell becomes the triangles a-b-c and a-c-d.
        for (int row = 0; row < latitude; row++) {
            double v0 = row / (double) latitude;
            double v1 = (row + 1) / (double) latitude;
            for (int column = 0; column < longitude; column++) {
                double u0 = column / (double) longitude;
                double u1 = (column + 1) / (double) longitude;
                Vec3 a = spherePoint(center, scale, u0, v0);
                Vec3 b = spherePoint(center, scale, u1, v0);
                Vec3 c = spherePoint(center, scale, u1, v1);
                Vec3 d = spherePoint(center, scale, u0, v1);
                triangle(matrix, a, u0, v0, b, u1, v0, c, u1, v1, opacity, false);
                triangle(matrix, a, u0, v0, c, u1, v1, d, u0, v1, opacity, false);
            }
        }
    }

    public static void eruption(Matrix4f matrix, Vec3 origin, double radius, double height, float phaseAge, float opacity, int detail) {
        if (vertices == null || opacity <= 0.0F || radius <= 0.0 || height <= 0.0) {
            return;
        }
        // detail above 1 uses a 24×14 grid instead of 36×22; the cells are split into triangles as
        // in ellipsoid.
        int columns = detail > 1 ? 24 : 36;
        int rows = detail > 1 ? 14 : 22;
        for (int row = 0; row < rows; row++) {
            double v0 = row / (double) rows;
            double v1 = (row + 1) / (double) rows;
            for (int column = 0; column < columns; column++) {
                double u0 = column / (double) columns;
                double u1 = (column + 1) / (double) columns;
                Vec3 a = eruptionPoint(origin, radius, height, u0, v0, phaseAge);
                Vec3 b = eruptionPoint(origin, radius, height, u1, v0, phaseAge);
                Vec3 c = eruptionPoint(origin, radius, height, u1, v1, phaseAge);
                Vec3 d = eruptionPoint(origin, radius, height, u0, v1, phaseAge);
                triangle(matrix, a, u0, v0, b, u1, v0, c, u1, v1, opacity, false);
                triangle(matrix, a, u0, v0, c, u1, v1, d, u0, v1, opacity, false);
            }
        }
    }

    /**
     * v runs from the base to the top. The envelope sin(πv)^0.55 is zero at both ends, so the
     * column closes at the bottom and the top. rise ramps from age 8 to age 33; age 20.5 gives
     * 0.5. With full rise at v=0.5, the profile is 1 − 0.35·0.5 = 0.825. The shoulder ripples the
     * width within 1±0.31. Shear shifts the top sideways by up to 0.12·radius. y adds a vertical
     * wave of up to 10% of the height.
     */
    private static Vec3 eruptionPoint(Vec3 origin, double radius, double height, double u, double v, float age) {
        double angle = u * Math.PI * 2.0;
        double envelope = Math.pow(Math.max(0.0, Math.sin(Math.PI * v)), 0.55);
        double rise = Math.clamp((age - 8.0F) / 25.0, 0.0, 1.0);
        double shoulder = 1.0 + 0.22 * Math.sin(angle * 3.0 + v * 6.0 - age * 0.075) + 0.09 * Math.sin(angle * 7.0 - v * 11.0 + age * 0.11);
        double profile = envelope * (1.0 - 0.35 * rise * (1.0 - v));
        double extent = radius * profile * shoulder;
        double shear = v * v * radius * 0.12 * rise;
        double y = height * v + envelope * height * 0.10 * Math.sin(angle * 3.0 + v * 4.0 - age * 0.06);
        return origin.add(Math.cos(angle) * extent + Math.sin(age * 0.04 + v * 3.0) * shear, y, Math.sin(angle) * extent + Math.cos(age * 0.035 + v * 3.0) * shear);
    }

    /**
     * The radius multiplier stays within 1±0.025 at energy 0 and within 1±0.086 at energy 1 (0.07
     * from wave, 0.016 from secondary).
     */
    private static Vec3 spherePoint(Vec3 center, Vec3 scale, double u, double v) {
        double polar = v * Math.PI;
        double azimuth = u * Math.PI * 2.0;
        double x = Math.sin(polar) * Math.cos(azimuth);
        double y = Math.cos(polar);
        double z = Math.sin(polar) * Math.sin(azimuth);
        double wave = Math.sin(azimuth * 5.0 + time * 0.10 + Math.sin(polar * 4.0)) * Math.sin(polar * 3.0 - time * 0.08);
        double secondary = Math.sin(x * 8.0 + y * 5.0 - z * 6.0 + time * 0.14);
        double radius = 1.0 + (0.025 + 0.045 * energy) * wave + 0.016 * energy * secondary;
        return center.add(x * scale.x * radius, y * scale.y * radius, z * scale.z * radius);
    }

    public static void ribbon(Matrix4f matrix, List<Vec3> points, double width, float opacity, boolean ice, int detail) {
        if (vertices == null || points.size() < 2 || width <= 0.0 || opacity <= 0.0F) {
            return;
        }
        // Only the first 128 points are used. detail above 1 makes a four-sided tube instead of a
        // six-sided one.
        int count = Math.min(points.size(), 128);
        int sides = detail > 1 ? 4 : 6;
        Vec3[] normals = new Vec3[count];
        Vec3[] tangents = new Vec3[count];
        Vec3 previous = null;
        // Carry the previous normal along the path so the tube does not twist between segments.
        for (int i = 0; i < count; i++) {
            // The tangent is a central difference; the end points use one-sided differences, so
            // i=0 gives points[1]−points[0]. A zero tangent falls back to +Y.
            Vec3 tangent = points.get(Math.min(count - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
            tangent = safe(tangent, new Vec3(0.0, 1.0, 0.0));
            // The first normal crosses the tangent with +X when the tangent is nearly vertical
            // (|y|>0.9), which avoids a near-zero cross product, and with +Y otherwise. Later
            // normals remove the tangent component from the previous normal.
            Vec3 normal = previous == null
                    ? tangent.cross(Math.abs(tangent.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0))
                    : previous.subtract(tangent.scale(previous.dot(tangent)));
            normal = safe(normal, new Vec3(1.0, 0.0, 0.0));
            normals[i] = normal;
            tangents[i] = tangent;
            previous = normal;
        }
        // Each pair of consecutive points is joined by a ring of quads. t runs from 0 to 1 along
        // the whole ribbon and drives the taper.
        for (int i = 0; i < count - 1; i++) {
            double t0 = i / (double) (count - 1);
            double t1 = (i + 1) / (double) (count - 1);
            for (int side = 0; side < sides; side++) {
                double u0 = side / (double) sides;
                double u1 = (side + 1) / (double) sides;
                Vec3 a = tubePoint(points.get(i), normals[i], tangents[i], u0, width, t0, ice);
                Vec3 b = tubePoint(points.get(i), normals[i], tangents[i], u1, width, t0, ice);
                Vec3 c = tubePoint(points.get(i + 1), normals[i + 1], tangents[i + 1], u1, width, t1, ice);
                Vec3 d = tubePoint(points.get(i + 1), normals[i + 1], tangents[i + 1], u0, width, t1, ice);
                triangle(matrix, a, 2.0 + u0, t0, b, 2.0 + u1, t0, c, 2.0 + u1, t1, opacity, ice);
                triangle(matrix, a, 2.0 + u0, t0, c, 2.0 + u1, t1, d, 2.0 + u0, t1, opacity, ice);
            }
        }
    }

    /**
     * The taper is 0.07 at both ends and 1.0 in the middle (progress 0.5). Non-ice tubes also
     * pulse along their length (girth about 0.27..1.27) and around the cross-section (lobe
     * 0.64..1.12); ice tubes are only tapered.
     */
    private static Vec3 tubePoint(Vec3 center, Vec3 normal, Vec3 tangent, double angle, double radius, double progress, boolean ice) {
        Vec3 binormal = tangent.cross(normal);
        double taper = 0.07 + 0.93 * Math.pow(Math.sin(Math.PI * progress), 0.6);
        double roll = angle * Math.PI * 2.0;
        double girth = 1.0;
        double lobe = 1.0;
        if (!ice) {
            girth = 0.77 + 0.25 * Math.sin(progress * 27.0 - time * 0.13)
                    + 0.16 * Math.sin(progress * 53.0 + time * 0.19)
                    + 0.09 * Math.sin(progress * 91.0 - time * 0.23);
            lobe = 0.88 + 0.24 * Math.sin(roll * 3.0 + progress * 13.0 - time * 0.10);
        }
        double extent = radius * taper * girth * lobe;
        return center
                .add(normal.scale(Math.cos(roll) * extent))
                .add(binormal.scale(Math.sin(roll) * extent));
    }

    public static void crystal(Matrix4f matrix, Vec3 center, Vec3 direction, double length, double width, float opacity, boolean ice) {
        if (vertices == null || length <= 0.0 || width <= 0.0 || opacity <= 0.0F) {
            return;
        }
        // The result is a six-sided double pyramid. The tip sits 73% of the length ahead of the
        // center and the root 27% behind it. For length 1, that puts the root at −0.27 and the tip
        // at +0.73. The six waist points lie at distance width around the center.
        Vec3 axis = safe(direction, new Vec3(0.0, 1.0, 0.0));
        Vec3 right = safe(axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)), new Vec3(1.0, 0.0, 0.0));
        Vec3 up = axis.cross(right);
        Vec3 tip = center.add(axis.scale(length * 0.73));
        Vec3 root = center.subtract(axis.scale(length * 0.27));
        for (int side = 0; side < 6; side++) {
            double a = side * Math.PI / 3.0;
            double b = (side + 1) * Math.PI / 3.0;
            Vec3 p = center.add(right.scale(Math.cos(a) * width)).add(up.scale(Math.sin(a) * width));
            Vec3 q = center.add(right.scale(Math.cos(b) * width)).add(up.scale(Math.sin(b) * width));
            // Each side makes one triangle toward the root and one toward the tip, 12 triangles in
            // all. The V values 0, 0.27 and 1 match the root, waist and tip split.
            triangle(matrix, root, 4.0 + (side + 0.5) / 6.0, 0.0, q, 4.0 + (side + 1.0) / 6.0, 0.27, p, 4.0 + side / 6.0, 0.27, opacity, ice);
            triangle(matrix, p, 4.0 + side / 6.0, 0.27, q, 4.0 + (side + 1.0) / 6.0, 0.27, tip, 4.0 + (side + 0.5) / 6.0, 1.0, opacity, ice);
        }
    }

    public static void ring(Matrix4f matrix, Vec3 center, double radius, double width, float opacity, int detail) {
        if (vertices == null || radius <= 0.0 || width <= 0.0 || opacity <= 0.0F) {
            return;
        }
        // detail above 1 uses 48 segments instead of 80, each with a 6-sided cross-section.
        int segments = detail > 1 ? 48 : 80;
        int sides = 6;
        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) segments;
            double t1 = (i + 1) / (double) segments;
            for (int j = 0; j < sides; j++) {
                double u0 = j / (double) sides;
                double u1 = (j + 1) / (double) sides;
                Vec3 a = ringPoint(center, radius, width, t0, u0);
                Vec3 b = ringPoint(center, radius, width, t1, u0);
                Vec3 c = ringPoint(center, radius, width, t1, u1);
                Vec3 d = ringPoint(center, radius, width, t0, u1);
                triangle(matrix, a, 6.0 + u0, t0, b, 6.0 + u0, t1, c, 6.0 + u1, t1, opacity, false);
                triangle(matrix, a, 6.0 + u0, t0, c, 6.0 + u1, t1, d, 6.0 + u1, t0, opacity, false);
            }
        }
    }

    /**
     * The major radius wobbles within 1±0.03. The cross-section is an ellipse, width across and
     * 0.42·width tall, plus a ripple of up to 0.09·width in height.
     */
    private static Vec3 ringPoint(Vec3 center, double radius, double width, double progress, double section) {
        double angle = progress * Math.PI * 2.0;
        double local = section * Math.PI * 2.0;
        double distortion = 1.0 + 0.018 * Math.sin(angle * 7.0 + time * 0.11) + 0.012 * Math.sin(angle * 13.0 - time * 0.07);
        double extent = radius * distortion + Math.cos(local) * width;
        double rise = Math.sin(local) * width * 0.42 + width * 0.09 * Math.sin(angle * 5.0 + time * 0.13);
        return center.add(Math.cos(angle) * extent, rise, Math.sin(angle) * extent);
    }

    /**
     * Vectors with squared length below 1e-9 return the fallback unchanged; every fallback passed
     * in this class is a unit axis.
     */
    private static Vec3 safe(Vec3 vector, Vec3 fallback) {
        return vector.lengthSqr() < 1.0E-9 ? fallback : vector.normalize();
    }

    private static void triangle(Matrix4f matrix, Vec3 a, double au, double av, Vec3 b, double bu, double bv, Vec3 c, double cu, double cv, float opacity, boolean ice) {
        vertex(matrix, a, au, av, opacity, ice);
        vertex(matrix, b, bu, bv, opacity, ice);
        vertex(matrix, c, cu, cv, opacity, ice);
    }

    /**
     * The position is transformed by the matrix. The color is fixed per kind, (0.32, 0.85, 1.0)
     * for ice and (1.0, 0.57, 0.12) otherwise, and the alpha is clamped to 0..1.
     */
    private static void vertex(Matrix4f matrix, Vec3 point, double u, double v, float alpha, boolean ice) {
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setUv((float) u, (float) v)
                .setColor(ice ? 0.32F : 1.0F, ice ? 0.85F : 0.57F, ice ? 1.0F : 0.12F, Math.clamp(alpha, 0.0F, 1.0F));
    }

    /**
     * A null mesh is not drawn. The finally block clears the batch and restores the render state
     * even if building or drawing throws, so the next begin will not throw.
     */
    public static void end() {
        try {
            if (vertices != null) {
                MeshData mesh = vertices.build();
                vertices = null;
                if (mesh != null) {
                    BufferUploader.drawWithShader(mesh);
                }
            }
        } finally {
            vertices = null;
            LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Depth test, depth writes, culling, blend and shader are reset to fixed values,
            // whichever mode begin used.
            LegacyRenderSystem.enableDepthTest();
            LegacyRenderSystem.depthMask(true);
            LegacyRenderSystem.enableCull();
            LegacyRenderSystem.defaultBlendFunc();
            LegacyRenderSystem.disableBlend();
            LegacyRenderSystem.setShader(() -> "position_tex_color");
        }
    }
}
