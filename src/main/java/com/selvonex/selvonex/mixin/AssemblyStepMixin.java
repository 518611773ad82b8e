/*
 * Raises the step height of riding players so they can roll up one-block ledges without jumping.
 * On the server, AssemblyRuntime decides whether a player is riding; on the client, AssemblyClient
 * does.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.AssemblyRuntime;
import com.selvonex.selvonex.client.AssemblyClient;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class AssemblyStepMixin {
    @Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
    private void assembly$wheelStep(CallbackInfoReturnable<Float> callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // && binds tighter than ||, so this reads as either a riding server player or a
        // client-side player riding locally.
        if (entity instanceof ServerPlayer player && AssemblyRuntime.riding(player)
                || entity instanceof Player && entity.level().isClientSide()
                && AssemblyClient.ridingLocal(entity)) {
            // Math.max keeps any larger height already returned; a vanilla player's 0.6 becomes
            // 1.01, just over one full block.
            callback.setReturnValue(Math.max(callback.getReturnValue(), 1.01f));
        }
    }
}
