/*
 * Alters the first int local stored inside MobEffectInstance.loadSpecifiedEffect, the amplifier
 * value it reads.
 */
package com.selvonex.selvonex.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(MobEffectInstance.class)
public abstract class EffectAmplifierCompatibilityMixin {
    // Treat the loaded amplifier byte as unsigned.
    @ModifyVariable(method = "loadSpecifiedEffect", at = @At("STORE"), ordinal = 0)
    private static int powerUnsignedAmplifier(int amplifier) {
        // Masking keeps only the low eight bits, so a loaded value of -1 becomes 255 rather than a
        // negative amplifier.
        return amplifier & 255;
    }
}
