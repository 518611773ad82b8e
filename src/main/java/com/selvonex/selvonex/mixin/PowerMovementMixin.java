package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.MovementInputUpdateEvent;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the keys are read each tick, listeners may change the input before the player moves. */
@Mixin(KeyboardInput.class)
public class PowerMovementMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void powers$movement(CallbackInfo ci) {
        FabricEvents.post(new MovementInputUpdateEvent((ClientInput) (Object) this)).apply();
    }
}
