package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.InputEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Posts the raw key and mouse input, and the attack and use triggers, as the input events. */
@Mixin(Minecraft.class)
public class PowerInputMixin {
    /** Every key event is posted once the host has handled it, on each of its paths. */
    @Inject(method = "keyPress", at = @At("RETURN"))
    private void powers$key(int key, int action, int modifiers, CallbackInfo ci) {
        FabricEvents.post(new InputEvent.Key(key, action));
    }

    /** A cancelled button never reaches the screen or the key mappings. */
    @Inject(method = "mouseButton", at = @At("HEAD"), cancellable = true)
    private void powers$mouse(int button, int action, double x, double y, CallbackInfo ci) {
        if (FabricEvents.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) ci.cancel();
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void powers$attack(CallbackInfoReturnable<Boolean> cir) {
        if (powers$cancelled()) cir.setReturnValue(false);
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void powers$use(CallbackInfo ci) {
        if (powers$cancelled()) ci.cancel();
    }

    /** A cancelled trigger stops the host's action; the hand still swings if the event asks. */
    private boolean powers$cancelled() {
        InputEvent.InteractionKeyMappingTriggered event = FabricEvents.post(new InputEvent.InteractionKeyMappingTriggered());
        if (!event.isCanceled()) return false;
        Minecraft mc = (Minecraft) (Object) this;
        if (event.shouldSwingHand() && mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND);
        return true;
    }
}
