/*
 * Every hook runs at RETURN and hands the host's computed value to a TheftBlocks or TheftPhysics
 * call, then returns whatever that call gives back. The trait code therefore starts from the
 * normal value for the block rather than computing one from scratch. The hooks sit on the block
 * state base class, so they apply to every block state.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftBlocks;
import com.selvonex.selvonex.TheftPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block traits read through the block state: collision shapes, redstone outputs and mining
 * speed. Each hook receives the block's own value and returns the value the traits make of it.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class TheftBlockStateMixin {
    /**
     * Only the getCollisionShape overload that takes a CollisionContext is targeted, and the
     * context is passed on with the position and host shape.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void powers$collision(final BlockGetter getter, final BlockPos pos, final CollisionContext context,
            final CallbackInfoReturnable<VoxelShape> ci) {
        // The host shape is the starting value; the shape TheftBlocks returns is what the
        // collision code sees.
        ci.setReturnValue(TheftBlocks.collision(getter, pos, context, ci.getReturnValue()));
    }

    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    private void powers$signal(final BlockGetter getter, final BlockPos pos, final Direction side,
            final CallbackInfoReturnable<Integer> ci) {
        // getSignal is the weak redstone output, so the final flag is false.
        ci.setReturnValue(TheftBlocks.signal(getter, pos, side, ci.getReturnValue(), false));
    }

    /**
     * getDirectSignal is the strong output that powers through a solid block; it calls the same
     * helper with the flag set to true, so one method serves both outputs.
     */
    @Inject(method = "getDirectSignal", at = @At("RETURN"), cancellable = true)
    private void powers$directSignal(final BlockGetter getter, final BlockPos pos, final Direction side,
            final CallbackInfoReturnable<Integer> ci) {
        ci.setReturnValue(TheftBlocks.signal(getter, pos, side, ci.getReturnValue(), true));
    }

    @Inject(method = "getDestroyProgress", at = @At("RETURN"), cancellable = true)
    private void powers$mining(final Player player, final BlockGetter getter, final BlockPos pos,
            final CallbackInfoReturnable<Float> ci) {
        // The destroy progress is how much of the block this player breaks per tick;
        // TheftPhysics.mining receives the player along with the host value.
        ci.setReturnValue(TheftPhysics.mining(player, getter, pos, ci.getReturnValue()));
    }
}
