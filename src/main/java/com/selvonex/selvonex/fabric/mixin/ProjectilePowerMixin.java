/*
 * Posts a ProjectileImpactEvent with the hit result just before a projectile handles a hit.
 * Because the hook runs at the head of onHit, canceling the event skips all of the vanilla hit
 * handling for that call.
 */
package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.ProjectileImpactEvent;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public class ProjectilePowerMixin {
    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void impact(HitResult hit, CallbackInfo ci) {
        if (FabricEvents.post(new ProjectileImpactEvent((Projectile) (Object) this, hit)).isCanceled()) {
            ci.cancel();
        }
    }
}
