/*
 * Rewrites the jump power a Rabbit returns by passing the rabbit and its original value through
 * TheftStats.jump, matching the horse jump mixin.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftStats;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Rabbit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Rabbit.class)
public abstract class TheftRabbitJumpMixin {
    @Inject(method = "getJumpPower()F", at = @At("RETURN"), cancellable = true)
    private void powers$jump(CallbackInfoReturnable<Float> ci) {
        // The cast through Object lets the mixin class be treated as the target LivingEntity at
        // runtime.
        ci.setReturnValue(TheftStats.jump((LivingEntity) (Object) this, ci.getReturnValue()));
    }
}
