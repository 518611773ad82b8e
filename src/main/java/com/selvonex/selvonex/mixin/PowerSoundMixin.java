package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.client.PowerAudioClient;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The environment mix (time, space, judge and theft acoustics) scales each sound's gain and pitch. */
@Mixin(SoundManager.class)
public class PowerSoundMixin {
    @Inject(method = "calculateVolume", at = @At("RETURN"), cancellable = true)
    private void powers$gain(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(cir.getReturnValue() * PowerAudioClient.environmentGain(sound));
    }

    @Inject(method = "calculatePitch", at = @At("RETURN"), cancellable = true)
    private void powers$pitch(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(cir.getReturnValue() * PowerAudioClient.environmentPitch(sound));
    }

    /** While the mix is moving, every playing sound follows it, not only the tickable ones. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void powers$mix(CallbackInfo ci) {
        if (!PowerAudioClient.mixing()) return;
        SoundManager self = (SoundManager) (Object) this;
        for (SoundInstance sound : self.playing()) self.refresh(sound);
    }
}
