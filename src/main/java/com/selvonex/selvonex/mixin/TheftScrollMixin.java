package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.client.TheftClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While Z inspects a target, the mouse wheel moves the highlighted offer instead of the hotbar.
 */
@Mixin(MouseHandler.class)
public abstract class TheftScrollMixin {
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void powers$inspectScroll(double horizontal, double vertical, CallbackInfo ci) {
        // TheftClient.scroll is true only while inspecting, and then the wheel turn is used up.
        if (TheftClient.scroll(vertical)) ci.cancel();
    }
}
