/*
 * Wraps BlockItem.placeBlock. The head hook saves the block state at the clicked position and may
 * veto placement through canPlace. The return hook reports successful placements to
 * JudgeRuntime.placed with the old and new states. Placements without a player skip both the veto
 * and the report.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Apply Judge to block placement and report successful placements with the replaced state. */
@Mixin(BlockItem.class)
public abstract class JudgePlacementMixin {
    /**
     * A ThreadLocal keeps placements on different threads from overwriting each other's saved
     * state between the head and return hooks.
     */
    @Unique private final ThreadLocal<BlockState> judge$old = new ThreadLocal<>();

    @Inject(method = "placeBlock", at = @At("HEAD"), cancellable = true)
    private void judge$place(BlockPlaceContext context, BlockState state, CallbackInfoReturnable<Boolean> callback) {
        // Captured before the veto check, so the state reflects the block about to be replaced.
        judge$old.set(context.getLevel().getBlockState(context.getClickedPos()));
        if (context.getPlayer() != null && !JudgeRuntime.canPlace(context.getPlayer(), context.getClickedPos(), state)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "placeBlock", at = @At("RETURN"))
    private void judge$placed(BlockPlaceContext context, BlockState state, CallbackInfoReturnable<Boolean> callback) {
        BlockState old = judge$old.get();
        // Cleared right after reading, so a later call on the same thread cannot pick up this
        // placement's state.
        judge$old.remove();
        if (callback.getReturnValue() && context.getPlayer() != null && old != null) {
            JudgeRuntime.placed(context.getPlayer(), context.getClickedPos(), old, state);
        }
    }
}
