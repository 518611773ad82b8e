// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** A stack of model transforms (position matrix and normal matrix), with real matrix math. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void translate(Vector3fc offset) {
        translate(offset.x(), offset.y(), offset.z());
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale only changes normals when it mirrors them.
            if (x < 0.0F) pose.normal.scale(-1.0F);
        } else {
            pose.normal.scale(inverse(x), inverse(y), inverse(z));
        }
    }

    /** 1/s, with a flattened axis leaving normals unchanged on that axis. */
    static float inverse(float scale) {
        // The game's stack divides by the scale directly, so a zero axis in a non-uniform scale
        // gives infinite normal factors there, while this stub uses 1 for that axis.
        return scale == 0.0F ? 1.0F : 1.0F / scale;
    }

    public void rotate(Quaternionfc rotation) {
        mulPose(rotation);
    }

    public void mulPose(Quaternionfc rotation) {
        Pose pose = last();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        Pose pose = last();
        pose.pose.rotateAround(rotation, x, y, z);
        pose.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        Pose pose = last();
        pose.pose.mul(matrix);
        Matrix3f normal = new Matrix3f().set(matrix);
        if (Math.abs(normal.determinant()) > 1.0E-12F) {
            pose.normal.mul(normal.invert().transpose());
        }
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    public void popPose() {
        if (poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    /** True when only the base pose is left (every push was popped). */
    public boolean isEmpty() {
        return poses.size() == 1;
    }

    public int depth() {
        return poses.size();
    }

    public void setIdentity() {
        Pose pose = last();
        pose.pose.identity();
        pose.normal.identity();
    }

    /** One entry of the stack: the position matrix and the matrix for normals. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f destination) {
            return normal.transform(x, y, z, destination).normalize();
        }

        public Vector3f transformNormal(Vector3fc normal, Vector3f destination) {
            return transformNormal(normal.x(), normal.y(), normal.z(), destination);
        }

        public void translate(float x, float y, float z) { pose.translate(x, y, z); }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            if (!(x == y && y == z)) normal.scale(inverse(x), inverse(y), inverse(z));
            else if (x < 0.0F) normal.scale(-1.0F);
        }

        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }
    }
}
