package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class LivingEntityJudgeMixin {
    /** Set when the laws brought a positive hit down to nothing; read and cleared by judge$cancel. */
    @Unique
    private boolean selvonex$judgedAway;

    /**
     * Replaces the amount with what the Judge laws leave of it, before anything else in the hit
     * uses it. Declared before judge$cancel so it runs first at HEAD.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float judge$damage(float amount, ServerLevel level, DamageSource source) {
        float judged = JudgeRuntime.damage((LivingEntity) (Object) this, source, amount);
        selvonex$judgedAway = amount > 0 && judged <= 0;
        return judged;
    }

    /**
     * A hit the laws reduce to 0 does not land at all: no hurt time, knockback or sound.
     */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void judge$cancel(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if (selvonex$judgedAway) {
            selvonex$judgedAway = false;
            callback.setReturnValue(false);
        }
    }

    /**
     * Laws 41 and 42 stop healing from any source.
     */
    @Inject(method = "heal", at = @At("HEAD"), cancellable = true)
    private void judge$heal(float amount, CallbackInfo ci) {
        if (!JudgeRuntime.heal((LivingEntity) (Object) this)) ci.cancel();
    }
}
