package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.PropertyTheft;
import com.selvonex.selvonex.TheftPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A block that starts to fall takes its WEIGHT and GRAVITY loans along as the falling entity, and
 * the falling entity gets the trait physics each tick (its tick does not run the entity's own).
 */
@Mixin(FallingBlockEntity.class)
public abstract class TheftFallingBlockMixin {
    @Inject(method = "fall", at = @At("RETURN"))
    private static void powers$displaced(final Level level, final BlockPos pos, final BlockState state,
            final CallbackInfoReturnable<FallingBlockEntity> ci) {
        PropertyTheft.displaced(level, pos, ci.getReturnValue());
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void powers$traitTick(final CallbackInfo ci) {
        TheftPhysics.tick((FallingBlockEntity) (Object) this);
    }
}
