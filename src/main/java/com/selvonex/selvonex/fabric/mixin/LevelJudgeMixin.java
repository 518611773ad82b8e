package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public class LevelJudgeMixin {
    /**
     * Every block write passes the Judge block laws first, with no actor (power writes, fire,
     * fluids, protected and temporary blocks). A refused write leaves the block as it was and
     * reports no change.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void judge$write(BlockPos pos, BlockState state, int flags, int recursionLeft,
            CallbackInfoReturnable<Boolean> callback) {
        if (!JudgeRuntime.blockChange((Level) (Object) this, pos, state, null)) callback.setReturnValue(false);
    }
}
