package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.fabric.SelvoNexFabricClient;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the power hands draw first; when a listener hid a hand, the host's hands are skipped. */
@Mixin(GameRenderer.class)
public class PowerHandsMixin {
    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void powers$hands(CameraRenderState camera, PlayerRenderState player, CallbackInfo ci) {
        if (SelvoNexFabricClient.hands(camera, player)) ci.cancel();
    }
}
