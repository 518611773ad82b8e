// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The viewpoint: placed at the camera entity's eyes (or behind it in third person), with its yaw
 * and pitch and the matching rotation.
 */
public class Camera {
    private static final double THIRD_PERSON_DISTANCE = 4.0;

    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float partialTick;
    private float fov = 70.0F;
    private float aspect = 16.0F / 9.0F;

    /** Places the camera for the frame from the entity's interpolated eye position and look angles. */
    public void setup(Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.partialTick = partialTick;
        if (entity == null) return;
        float yaw = entity.getYRot() + (mirrored ? 180.0F : 0.0F);
        float pitch = mirrored ? -entity.getXRot() : entity.getXRot();
        setRotation(yaw, pitch);
        Vec3 eye = entity.getEyePosition(partialTick);
        position = detached ? eye.add(forwardVector().scale(-THIRD_PERSON_DISTANCE)) : eye;
    }

    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F), -xRot * ((float) Math.PI / 180.0F), 0.0F);
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public void setProjection(float fov, float aspect) {
        this.fov = fov;
        this.aspect = aspect;
    }

    /** The unit vector the camera looks along. */
    public Vec3 forwardVector() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 position() {
        return position;
    }

    public Entity entity() {
        return entity;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public boolean isDetached() {
        return detached;
    }

    public float partialTickTime() {
        return partialTick;
    }

    /** Projection times view rotation (no translation), written into dest. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.setPerspective((float) Math.toRadians(fov), aspect, 0.05F, 1024.0F)
                .rotate(new Quaternionf(rotation).conjugate());
    }

    /** Fills the render state for the frame: angles, orientation and the inverse view rotation. */
    public void extractRenderState(CameraRenderState state, DeltaTracker delta) {
        state.xRot = xRot;
        state.yRot = yRot;
        state.orientation.set(rotation);
        state.viewRotationMatrix.rotation(new Quaternionf(rotation).conjugate());
        state.cameraEntityPartialTicks = delta.getGameTimeDeltaPartialTick(false);
    }
}
