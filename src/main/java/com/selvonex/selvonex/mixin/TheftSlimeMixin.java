package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlimeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Slime whose BOUNCE or ELASTIC was taken lands like a plain block: the fall hurts and nothing
 * bounces.
 */
@Mixin(SlimeBlock.class)
public abstract class TheftSlimeMixin {
    @Inject(method = "fallOn", at = @At("HEAD"), cancellable = true)
    private void powers$fall(final Level level, final BlockState state, final BlockPos pos, final Entity entity,
            final double fallDistance, final CallbackInfo ci) {
        if (TheftPhysics.suppressSlime(entity)) {
            // The plain landing: full fall damage, as on any ordinary block.
            entity.causeFallDamage(fallDistance, 1.0F, level.damageSources().fall());
            ci.cancel();
        }
    }

    @Inject(method = "updateEntityMovementAfterFallOn", at = @At("HEAD"), cancellable = true)
    private void powers$bounce(final BlockGetter level, final Entity entity, final CallbackInfo ci) {
        if (TheftPhysics.suppressSlime(entity)) {
            // The plain landing: vertical motion stops.
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(1.0, 0.0, 1.0));
            ci.cancel();
        }
    }
}
