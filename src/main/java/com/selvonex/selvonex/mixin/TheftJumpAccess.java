package com.selvonex.selvonex.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface TheftJumpAccess {
    /**
     * Lets TheftStats read a living entity's jump power by casting it to this interface. Overrides
     * such as the rabbit's are the ones called.
     */
    @Invoker("getJumpPower")
    float powers$jumpPower();
}
