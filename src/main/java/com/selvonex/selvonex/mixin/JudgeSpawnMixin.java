/*
 * Before a server level adds a freshly spawned entity, asks JudgeRuntime.mobInsertion, passing
 * false as its second argument, whether to allow it. A refusal makes addFreshEntity return false
 * without adding the entity; otherwise the vanilla path runs.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Let Judge veto fresh entities added to a server level. */
@Mixin(ServerLevel.class)
public abstract class JudgeSpawnMixin {
    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
    private void judge$spawn(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        if (!JudgeRuntime.mobInsertion(entity, false)) callback.setReturnValue(false);
    }
}
