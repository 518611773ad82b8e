/*
 * Routes the call that turns farmland into dirt inside FarmBlock.fallOn through JudgeRuntime's
 * check for law 59. The check is made per position, using the level and position that fallOn
 * passes.
 */
package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(FarmBlock.class)
public class FarmBlockJudgeMixin {
    /**
     * Law 59 keeps farmland from being trampled. Only the trample is skipped; the rest of the
     * landing (fall damage) goes on.
     */
    @Redirect(method = "fallOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/FarmBlock;turnToDirt(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)V"))
    private void judge$trample(Entity entity, BlockState state, Level level, BlockPos pos) {
        // When protectedBlock returns false, the static turnToDirt runs with the same arguments,
        // so unprotected farmland behaves as it would without this mixin. A true result makes the
        // call do nothing, which leaves the block state as it was.
        if (!JudgeRuntime.protectedBlock(level, pos, 59)) FarmBlock.turnToDirt(entity, state, level, pos);
    }
}
