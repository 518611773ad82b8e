/*
 * At the start of each arrow tick, passes the arrow to JudgeRuntime.projectile and then cancels
 * the rest of the tick while JudgeRuntime.held reports it held.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skip ticking arrows held by Judge.
 */
@Mixin(AbstractArrow.class)
public abstract class JudgeArrowMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void judge$hold(CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // projectile runs before the held check, so it also sees arrows whose tick is about to be
        // skipped.
        JudgeRuntime.projectile(entity);
        if (JudgeRuntime.held(entity)) callback.cancel();
    }
}
