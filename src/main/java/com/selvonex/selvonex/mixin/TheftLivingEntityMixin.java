/*
 * Six hooks on LivingEntity each pass the entity itself to a Theft helper. Travel and damage go
 * through TheftPhysics; effects, attributes and the decoy go through TheftProperties; the charged
 * jump goes through TheftStats. The four RETURN hooks hand the host's computed result to their
 * helper and return what it gives. The damage and effect hooks run at HEAD, before the host acts.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftPhysics;
import com.selvonex.selvonex.TheftProperties;
import com.selvonex.selvonex.TheftStats;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Joins the Theft traits that act on living entities: ground friction after travel, the damage
 * taken, effects a source may no longer hold, attribute values, the charged jump and the shadow
 * decoy that mobs may target.
 */
@Mixin(LivingEntity.class)
public abstract class TheftLivingEntityMixin {
    @Inject(method = "travel", at = @At("RETURN"))
    private void powers$travel(final Vec3 input, final CallbackInfo ci) {
        // Runs after the host's travel has applied this tick's movement, so the pass sees the
        // velocity that travel left.
        TheftPhysics.travel((LivingEntity) (Object) this);
    }

    /**
     * ordinal = 0 picks the first float parameter, the damage amount, and argsOnly limits the
     * search to parameters; the returned value replaces the amount for the rest of hurtServer.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float powers$damage(final float amount, final ServerLevel level, final DamageSource source) {
        return TheftPhysics.damage((LivingEntity) (Object) this, source, amount);
    }

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void powers$effect(final MobEffectInstance effect, final Entity source, final CallbackInfoReturnable<Boolean> ci) {
        // effectBlocked takes the effect's path, e.g. "resistance".
        final String id = effect.getEffect().unwrapKey().map(key -> key.identifier().getPath()).orElse("");
        // Returning false at HEAD refuses the effect before the host applies it; an effect with no
        // registry key is checked with an empty id.
        if (TheftProperties.effectBlocked((LivingEntity) (Object) this, id)) ci.setReturnValue(false);
    }

    @Inject(method = "getAttributeValue", at = @At("RETURN"), cancellable = true)
    private void powers$attribute(final Holder<Attribute> attribute, final CallbackInfoReturnable<Double> ci) {
        // The attribute is looked up by its registered name string, and the host value, modifiers
        // included, is the base handed to TheftProperties.
        ci.setReturnValue(TheftProperties.attribute((LivingEntity) (Object) this, attribute.getRegisteredName(), ci.getReturnValue()));
    }

    /**
     * Targets the float-argument getJumpPower by descriptor, so the charge the host received is
     * also passed to TheftStats.jump.
     */
    @Inject(method = "getJumpPower(F)F", at = @At("RETURN"), cancellable = true)
    private void powers$chargedJump(final float charge, final CallbackInfoReturnable<Float> ci) {
        ci.setReturnValue(TheftStats.jump((LivingEntity) (Object) this, ci.getReturnValue(), charge));
    }

    @Inject(method = "canBeSeenAsEnemy", at = @At("RETURN"), cancellable = true)
    private void powers$decoy(final CallbackInfoReturnable<Boolean> ci) {
        // This hook can only turn a false into true; an entity the host already treats as a
        // possible enemy is never made otherwise here.
        if (TheftProperties.shadowDecoy((LivingEntity) (Object) this)) ci.setReturnValue(true);
    }
}
