/*
 * Runs after the vanilla explosion has computed which block positions it will destroy. It replaces
 * that list with one holding only positions that pass both JudgeRuntime.explosionBlock, checked
 * against the explosion's own level, and PowerExplosions.blockAllowed. Positions rejected by
 * either check survive the blast. toList's unmodifiable result is wrapped in an ArrayList, so the
 * caller still gets a mutable list.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;
import com.selvonex.selvonex.PowerExplosions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keep only exploded blocks that both Judge and power explosion rules allow. */
@Mixin(ServerExplosion.class)
public abstract class JudgeExplosionMixin {
    @Shadow @Final private ServerLevel level;

    @Inject(method = "calculateExplodedPositions", at = @At("RETURN"), cancellable = true)
    private void judge$blocks(CallbackInfoReturnable<List<BlockPos>> callback) {
        callback.setReturnValue(new ArrayList<>(callback.getReturnValue().stream()
                .filter(position -> JudgeRuntime.explosionBlock(level, position) && PowerExplosions.blockAllowed(position))
                .toList()));
    }
}
