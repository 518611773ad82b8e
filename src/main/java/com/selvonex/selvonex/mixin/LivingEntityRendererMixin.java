package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.ClientGravityState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Combines the vanilla upside-down render check with the client gravity flip
 * using XOR, so two flips cancel out.
 */
@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererMixin {
    @Inject(method = "isEntityUpsideDown", at = @At("RETURN"), cancellable = true)
    private void onIsEntityUpsideDown(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // With XOR, vanilla true plus a gravity flip gives false. An entity already drawn upside
        // down therefore renders upright under flipped gravity.
        cir.setReturnValue(cir.getReturnValue() ^ ClientGravityState.isEntityFlipped(entity));
    }
}
