/*
 * Posts a LivingJumpEvent through FabricEvents each time a living entity jumps from the ground.
 * The hook runs at the return of jumpFromGround, so listeners see the motion the jump has already
 * applied.
 */
package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living.LivingEvent;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public class LivingEntityPowerMixin {
    @Inject(method = "jumpFromGround", at = @At("RETURN"))
    private void jumped(CallbackInfo ci) {
        FabricEvents.post(new LivingEvent.LivingJumpEvent((LivingEntity) (Object) this));
    }
}
