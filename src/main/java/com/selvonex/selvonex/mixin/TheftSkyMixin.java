package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftLighting;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the sun (or, at night, the moon) is stolen from a dimension, its sky gives no light.
 */
@Mixin(EnvironmentAttributeSystem.class)
public abstract class TheftSkyMixin {
    @Shadow @Final private Level level;

    @Inject(method = "getDimensionValue", at = @At("RETURN"), cancellable = true)
    private void powers$skyLight(final EnvironmentAttribute<?> attribute, final CallbackInfoReturnable<Object> ci) {
        // Only the sky light factor is touched; skySuppressed itself reads the sun angle.
        if (attribute == EnvironmentAttributes.SKY_LIGHT_FACTOR && TheftLighting.skySuppressed(level)) ci.setReturnValue(0.0f);
    }

    @Inject(method = "getValue", at = @At("RETURN"), cancellable = true)
    private void powers$localSkyLight(final EnvironmentAttribute<?> attribute, final Vec3 position,
            final CallbackInfoReturnable<Object> ci) {
        if (attribute == EnvironmentAttributes.SKY_LIGHT_FACTOR && TheftLighting.skySuppressed(level)) ci.setReturnValue(0.0f);
    }
}
