package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftPhysics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the Theft trait physics for every entity: the per-tick pass before the entity's own tick,
 * and the landing pass after each move.
 */
@Mixin(Entity.class)
public abstract class TheftEntityMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void powers$traitTick(final CallbackInfo ci) {
        TheftPhysics.tick((Entity) (Object) this);
    }

    @Inject(method = "move", at = @At("RETURN"))
    private void powers$afterMove(final MoverType type, final Vec3 movement, final CallbackInfo ci) {
        // The requested vertical movement is the speed the entity had before a landing cut it.
        if (movement != null) TheftPhysics.afterMove((Entity) (Object) this, movement.y);
    }
}
