/*
 * After AbstractHorse computes its custom jump strength, replaces the returned value with
 * TheftStats.jump applied to this horse and that original value.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftStats;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractHorse.class)
public abstract class TheftHorseJumpMixin {
    @Inject(method = "getCustomJump", at = @At("RETURN"), cancellable = true)
    private void powers$jump(CallbackInfoReturnable<Double> ci) {
        // The double result is narrowed to float for TheftStats.jump and widened back, so any
        // precision beyond float is lost.
        ci.setReturnValue((double) TheftStats.jump((LivingEntity) (Object) this, ci.getReturnValue().floatValue()));
    }
}
