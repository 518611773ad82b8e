package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.client.TheftClient;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The light things are drawn with on the client: a stolen LIGHT or SUN carried nearby raises the
 * block light, and absolute darkness puts out both layers.
 */
@Mixin(LightCoordsUtil.class)
public abstract class TheftClientLightMixin {
    @Inject(method = "getLightCoords", at = @At("RETURN"), cancellable = true)
    private static void powers$light(final Level level, final BlockPos pos, final CallbackInfoReturnable<Integer> ci) {
        if (TheftClient.absoluteDark()) {
            ci.setReturnValue(LightCoordsUtil.pack(0, 0));
            return;
        }
        final int coords = ci.getReturnValue();
        final int block = Math.max(LightCoordsUtil.block(coords), Math.max(TheftClient.localLight(pos), TheftClient.localSun(pos)));
        ci.setReturnValue(LightCoordsUtil.pack(block, LightCoordsUtil.sky(coords)));
    }
}
