/*
 * Filters mob targeting and conversion through JudgeRuntime. A refused setTarget keeps the
 * previous target, and convertTo returns null without converting when the mob matches code 89.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevent newly started Judged targeting and block Judged conversions. */
@Mixin(Mob.class)
public abstract class JudgeMobMixin {
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void judge$target(LivingEntity target, CallbackInfo callback) {
        Mob mob = (Mob) (Object) this;
        // Clearing with null always passes. A non-null target is refused when it is new and the
        // mob matches code 81, or when canHit rejects the pair, which applies to the current
        // target too.
        if (target != null && ((target != mob.getTarget() && JudgeRuntime.has(mob, 81))
                || !JudgeRuntime.canHit(mob, target))) callback.cancel();
    }

    @Inject(method = "convertTo", at = @At("HEAD"), cancellable = true)
    private void judge$convert(CallbackInfoReturnable<Mob> copy) {
        if (JudgeRuntime.has((Entity) (Object) this, 89)) copy.setReturnValue(null);
    }
}
