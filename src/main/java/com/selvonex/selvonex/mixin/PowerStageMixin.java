/*
 * Gives listeners three level render stages by hooking the end of the sky, translucent block and
 * particle passes. Each hook passes one fixed stage constant to SelvoNexFabricClient.render.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.fabric.SelvoNexFabricClient;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts each level render stage once the host has drawn that part of the frame. */
@Mixin(LevelRenderer.class)
public class PowerStageMixin {
    /**
     * TAIL targets the last return of the method, so a path through renderSky that returns earlier
     * does not reach this stage.
     */
    @Inject(method = "renderSky", at = @At("TAIL"))
    private void powers$afterSky(CallbackInfo ci) {
        SelvoNexFabricClient.render(RenderLevelStageEvent.Stage.AFTER_SKY);
    }

    /**
     * Posted once the translucent block pass has finished.
     */
    @Inject(method = "renderTranslucentBlocks", at = @At("TAIL"))
    private void powers$afterTranslucent(CallbackInfo ci) {
        SelvoNexFabricClient.render(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS);
    }

    /**
     * Posted once the particle pass has finished.
     */
    @Inject(method = "renderParticles", at = @At("TAIL"))
    private void powers$afterParticles(CallbackInfo ci) {
        SelvoNexFabricClient.render(RenderLevelStageEvent.Stage.AFTER_PARTICLES);
    }
}
