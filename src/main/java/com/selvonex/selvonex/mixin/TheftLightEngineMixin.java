package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The light engine reads each checked block's emission through TheftBlocks, so LIGHT loans
 * darken their source and light their recipient.
 */
@Mixin(LevelLightEngine.class)
public abstract class TheftLightEngineMixin {
    @Shadow @Final private Level level;

    @Redirect(method = "checkBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;getLightEmission()I"))
    private int powers$emission(final BlockState state, final BlockPos pos) {
        return TheftBlocks.emission(level, pos, state.getLightEmission());
    }
}
