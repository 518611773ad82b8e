/*
 * After vanilla fog setup, asks JudgeClient.environment for code 70 with Double.MAX_VALUE as the
 * fallback. A result equal to that sentinel leaves fog untouched. Any other result edits the
 * returned FogData in place, so environmental fog starts at the camera and ends at the supplied
 * distance.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.client.JudgeClient;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shorten environmental fog to the distance Judge supplies, if any. */
@Mixin(FogRenderer.class)
public abstract class JudgeFogMixin {
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void judge$mist(CallbackInfoReturnable<FogData> callback) {
        double distance = JudgeClient.environment(70, Double.MAX_VALUE);
        if (distance == Double.MAX_VALUE) return;
        FogData data = callback.getReturnValue();
        data.environmentalStart = 0.0F;
        data.environmentalEnd = (float) distance;
    }
}
