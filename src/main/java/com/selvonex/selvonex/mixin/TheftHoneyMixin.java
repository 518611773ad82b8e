/*
 * Cancels the honey block's own landing handling whenever TheftPhysics.suppressHoney reports the
 * block at that position. In that case the hook applies the fall damage itself.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HoneyBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Honey whose STICK was taken no longer softens a landing.
 */
@Mixin(HoneyBlock.class)
public abstract class TheftHoneyMixin {
    @Inject(method = "fallOn", at = @At("HEAD"), cancellable = true)
    private void powers$fall(final Level level, final BlockState state, final BlockPos pos, final Entity entity,
            final double fallDistance, final CallbackInfo ci) {
        if (TheftPhysics.suppressHoney(level, pos)) {
            // A multiplier of 1.0 with the ordinary fall source deals the full fall damage, in
            // place of the honey block's reduced damage.
            entity.causeFallDamage(fallDistance, 1.0F, entity.damageSources().fall());
            // Cancelling after the damage keeps the host's honey landing from also running for the
            // same fall.
            ci.cancel();
        }
    }
}
