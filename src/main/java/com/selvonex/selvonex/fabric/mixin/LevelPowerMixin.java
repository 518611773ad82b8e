package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.event.level.BlockEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
public class LevelPowerMixin {
    /**
     * Runs at HEAD so a cancelled event stops every neighbour of the block from being told of
     * the change. Posted on both sides; handlers check the side themselves.
     */
    @Inject(method = "updateNeighborsAt", at = @At("HEAD"), cancellable = true)
    private void neighbors(BlockPos pos, Block block, CallbackInfo ci) {
        if (FabricEvents.post(new BlockEvent.NeighborNotifyEvent((Level) (Object) this, pos)).isCanceled()) {
            ci.cancel();
        }
    }
}
