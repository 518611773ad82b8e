/*
 * Lets listeners change camera pitch, yaw and roll every frame. After Camera fills its render
 * state, this posts ComputeCameraAngles with the current angles and partial tick. It then rotates
 * the stored orientation by the difference and rebuilds the view matrix from that orientation.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ViewportEvent;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public class CameraMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void powers$angles(CameraRenderState state, DeltaTracker delta, CallbackInfo ci) {
        ViewportEvent.ComputeCameraAngles event = FabricEvents.post(new ViewportEvent.ComputeCameraAngles(
                state.xRot, state.yRot, delta.getGameTimeDeltaPartialTick(false)));
        // Applies only the change from the event, negated as vanilla negates pitch and yaw. For
        // example, pitch 30 against xRot 20 adds -10 degrees, about -0.1745 radians. Roll is applied whole.
        state.orientation.rotateXYZ(
                (float) Math.toRadians(state.xRot - event.getPitch()),
                (float) Math.toRadians(state.yRot - event.getYaw()),
                (float) Math.toRadians(event.getRoll()));
        // The view matrix is rebuilt from the inverse orientation because it turns the world
        // opposite to the camera; without this, rendering keeps the old angles.
        state.viewRotationMatrix.rotation(state.orientation.conjugate(new org.joml.Quaternionf()));
        // Set only after the rotation, because the deltas above need the old values.
        state.xRot = event.getPitch();
        state.yRot = event.getYaw();
    }
}
