/*
 * Replaces the player model's rotation setup while an entity is in visual flight. The HEAD hook
 * looks up the entity by the render state's id and builds yaw, pitch, roll and a speed-blended
 * tilt on the pose stack. It then cancels vanilla setupRotations so the two never stack. If there
 * is no level, the entity is not found, animations are off, or ClientFrostfireState reports no
 * visual flight, it returns early and vanilla rotation runs.
 */
package com.selvonex.selvonex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.ClientFrostfireState;
import com.selvonex.selvonex.PowerSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Streamline the model of entities in visual flight, blending toward a horizontal pose as speed rises.
 */
@Mixin(AvatarRenderer.class)
public class FlightPlayerRendererMixin {
    @Inject(method = "setupRotations(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", at = @At("HEAD"), cancellable = true)
    private void powers$flight(AvatarRenderState state, PoseStack pose, float bodyYaw, float scale, CallbackInfo callback) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        Entity entity = client.level.getEntity(state.id);
        // Subtracting the whole tick count leaves the fraction of a tick, e.g. ageInTicks 105.4
        // with tickCount 105 gives 0.4.
        float partialTick = state.ageInTicks - (entity == null ? 0 : entity.tickCount);
        if (entity == null || !PowerSettings.b("global.gameplay.animations_enabled")
                || !ClientFrostfireState.visualFlight(entity)) return;

        double speed = ClientFrostfireState.getFlightVelocity(entity).length();
        // Speed is shifted by 0.12 and scaled by 0.90 before easing, so 0.12 feeds 0, 0.57 feeds
        // 0.5 and 1.02 feeds 1.
        float dynamic = (float) AnimationKinematics.ease((speed - 0.12D) / 0.90D);
        pose.rotate(Axis.YP.rotationDegrees(180.0f - bodyYaw));
        // Lifting by 0.90 here and lowering by the same amount afterwards makes the rotations
        // pivot 0.90 above the model origin.
        pose.translate(0.0D, 0.90D, 0.0D);
        pose.rotate(Axis.XP.rotationDegrees(-entity.getXRot()));
        pose.rotate(Axis.ZP.rotationDegrees(-ClientFrostfireState.modelRoll(entity, partialTick)));
        // The tilt blends between -90 degrees and the entity's own pitch, e.g. dynamic 0.5 with
        // pitch 20 gives -45 + 10 = -35 degrees.
        pose.rotate(Axis.XP.rotationDegrees(-90.0f * dynamic + entity.getXRot() * (1.0f - dynamic)));
        pose.translate(0.0D, -0.90D, 0.0D);
        callback.cancel();
    }
}
