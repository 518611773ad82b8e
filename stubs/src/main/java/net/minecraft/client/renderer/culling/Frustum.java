// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** The view volume of a camera, tested against boxes relative to the camera position. */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f matrix = new Matrix4f();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4fc modelView, Matrix4fc projection) {
        projection.mul(modelView, matrix);
        intersection.set(matrix);
    }

    public Frustum(Frustum other) {
        matrix.set(other.matrix);
        intersection.set(matrix);
        camX = other.camX;
        camY = other.camY;
        camZ = other.camZ;
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return cubeInFrustum(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public boolean pointInFrustum(double x, double y, double z) {
        return intersection.testPoint((float) (x - camX), (float) (y - camY), (float) (z - camZ));
    }

    private boolean cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return intersection.testAab((float) (minX - camX), (float) (minY - camY), (float) (minZ - camZ),
            (float) (maxX - camX), (float) (maxY - camY), (float) (maxZ - camZ));
    }
}
