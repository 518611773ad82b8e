/*
 * Record holding a render stage, pose stack, camera and delta tracker, with get-prefixed methods
 * that return the record components.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.joml.Matrix4f;

public record RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera, DeltaTracker partialTick) {
    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Camera getCamera() {
        return camera;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    /**
     * Hands a fresh Matrix4f to the camera on every call and returns the camera's result, so no
     * matrix is shared between calls.
     */
    public Matrix4f getProjectionMatrix() {
        return camera.getViewRotationProjectionMatrix(new Matrix4f());
    }

    public enum Stage {
        AFTER_SKY,
        AFTER_TRANSLUCENT_BLOCKS,
        AFTER_PARTICLES
    }
}
