// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A posed node of a model: its cubes and named children. Offsets are in model pixels
 * (1/16 block), rotations in radians applied Z, Y, X.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public PartPose getInitialPose() { return initialPose; }

    public void setInitialPose(PartPose pose) { this.initialPose = pose; }

    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Map<String, ModelPart> children() { return children; }

    public List<Cube> cubes() { return cubes; }

    public void setPos(float x, float y, float z) {
        this.x = x; this.y = y; this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot; this.yRot = yRot; this.zRot = zRot;
    }

    public void offsetPos(Vector3f offset) { x += offset.x; y += offset.y; z += offset.z; }

    public void offsetRotation(Vector3f offset) { xRot += offset.x; yRot += offset.y; zRot += offset.z; }

    public void offsetScale(Vector3f offset) { xScale += offset.x; yScale += offset.y; zScale += offset.z; }

    public boolean isEmpty() { return cubes.isEmpty(); }

    /** This part and all parts below it, depth first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        visit(all::add);
        return all;
    }

    private void visit(Consumer<ModelPart> action) {
        action.accept(this);
        for (ModelPart child : children.values()) child.visit(action);
    }

    /** Applies this part's offset (pixels to blocks), rotation and scale to the stack. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, 0xFFFFFFFF);
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(pose.last(), buffer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }

    /** A box of six textured faces, built from its corner, size, deformation and texture offset. */
    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        private final Polygon[] polygons;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            this.minX = x;
            this.minY = y;
            this.minZ = z;
            this.maxX = x + width;
            this.maxY = y + height;
            this.maxZ = z + depth;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                float t = x1; x1 = x0; x0 = t;
            }
            Vector3f a = new Vector3f(x0, y0, z0), b = new Vector3f(x1, y0, z0);
            Vector3f c = new Vector3f(x1, y1, z0), d = new Vector3f(x0, y1, z0);
            Vector3f e = new Vector3f(x0, y0, z1), f = new Vector3f(x1, y0, z1);
            Vector3f g = new Vector3f(x1, y1, z1), h = new Vector3f(x0, y1, z1);
            // Texture layout of a box: top and bottom above, then the four sides in a row.
            float u0 = texU, u1 = texU + depth, u2 = u1 + width, u3 = u2 + width, u4 = u2 + depth, u5 = u4 + width;
            float v0 = texV, v1 = texV + depth, v2 = v1 + height;
            // This stub gives every cube all six faces; the game's cube takes a set of visible
            // faces and builds polygons only for those.
            this.polygons = new Polygon[] {
                new Polygon(new Vector3f[] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, mirror, new Vector3f(0, -1, 0)),
                new Polygon(new Vector3f[] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, mirror, new Vector3f(0, 1, 0)),
                new Polygon(new Vector3f[] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, mirror, new Vector3f(-1, 0, 0)),
                new Polygon(new Vector3f[] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, -1)),
                new Polygon(new Vector3f[] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, mirror, new Vector3f(1, 0, 0)),
                new Polygon(new Vector3f[] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, 1)),
            };
        }

        public int faceCount() { return polygons.length; }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            Vector3f scratch = new Vector3f();
            for (Polygon polygon : polygons) {
                Vector3f normal = normalMatrix.transform(polygon.normal, new Vector3f()).normalize();
                for (int i = 0; i < 4; i++) {
                    Vector3f p = polygon.positions[i];
                    matrix.transformPosition(p.x / 16.0F, p.y / 16.0F, p.z / 16.0F, scratch);
                    buffer.addVertex(scratch.x, scratch.y, scratch.z, color, polygon.u[i], polygon.v[i],
                        overlay, light, normal.x, normal.y, normal.z);
                }
            }
        }
    }

    private static final class Polygon {
        final Vector3f[] positions;
        final float[] u = new float[4];
        final float[] v = new float[4];
        final Vector3f normal;

        Polygon(Vector3f[] positions, float uMin, float vMin, float uMax, float vMax, float texWidth,
                float texHeight, boolean mirror, Vector3f normal) {
            this.positions = positions;
            float[] us = {uMax, uMin, uMin, uMax};
            float[] vs = {vMin, vMin, vMax, vMax};
            for (int i = 0; i < 4; i++) {
                u[i] = us[i] / texWidth;
                v[i] = vs[i] / texHeight;
            }
            if (mirror) {
                // Mirrored faces list their corners the other way round and face the other side in x.
                for (int i = 0; i < 2; i++) {
                    Vector3f p = positions[i]; positions[i] = positions[3 - i]; positions[3 - i] = p;
                    float t = u[i]; u[i] = u[3 - i]; u[3 - i] = t;
                    t = v[i]; v[i] = v[3 - i]; v[3 - i] = t;
                }
                normal.mul(-1.0F, 1.0F, 1.0F);
            }
            this.normal = normal;
        }
    }
}
