/*
 * Cancels a falling block entity's whole tick, fall and landing included, whenever
 * JudgeRuntime.held reports it held. Unheld blocks tick normally.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stop falling blocks from ticking while held by Judge. */
@Mixin(FallingBlockEntity.class)
public abstract class JudgeHeldMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void judge$hold(CallbackInfo callback) {
        if (JudgeRuntime.held((Entity) (Object) this)) callback.cancel();
    }
}
