/*
 * Routes base-entity behaviour through JudgeRuntime. Each tick begins by restoring an unleased
 * hold and ends with the projectile hook, and movement vectors are rewritten before move runs.
 * Other setters and queries are cancelled or overridden when JudgeRuntime reports a matching code.
 * Teleports of entities other than server players are vetoed through canTeleport. Fluid pushing is
 * undone by saving motion at the start of updateFluidInteraction in a per-entity field and writing
 * it back at its return.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity-level Judge hooks: movement, gravity, sprinting, teleports, projectiles,
 * ignition, freezing, pushing, visibility and fluid pushing.
 */
@Mixin(Entity.class)
public abstract class JudgeEntityMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void judge$restoreHold(CallbackInfo callback) {
        JudgeRuntime.restoreUnleasedHold((Entity) (Object) this);
    }

    /**
     * argsOnly with ordinal 0 replaces move's first Vec3 argument with whatever
     * JudgeRuntime.movement returns, before vanilla collision handling sees it.
     */
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vec3 judge$movement(Vec3 movement) {
        return JudgeRuntime.movement((Entity) (Object) this, movement);
    }

    @Inject(method = "isNoGravity", at = @At("HEAD"), cancellable = true)
    private void judge$heldGravity(CallbackInfoReturnable<Boolean> callback) {
        // Held entities report no gravity, so vanilla physics skips the downward pull for as long
        // as the hold lasts.
        if (JudgeRuntime.held((Entity) (Object) this)) callback.setReturnValue(true);
    }

    @Inject(method = "setSprinting", at = @At("HEAD"), cancellable = true)
    private void judge$sprint(boolean sprinting, CallbackInfo callback) {
        // Only attempts to start sprinting are refused; setSprinting(false) always passes, so an
        // entity can still stop.
        if (sprinting && JudgeRuntime.has((Entity) (Object) this, 1)) {
            callback.cancel();
        }
    }

    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"), cancellable = true)
    private void judge$teleport(double x, double y, double z, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // Server players are excluded here; their teleports are checked in JudgeInventoryMixin's
        // packet-listener hook.
        if (!(entity instanceof ServerPlayer)
                && !JudgeRuntime.canTeleport(entity, entity.level(), new Vec3(x, y, z), false)) {
            callback.cancel();
        }
    }

    @Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/world/entity/Entity;", at = @At("HEAD"), cancellable = true)
    private void judge$portal(TeleportTransition transition, CallbackInfoReturnable<Entity> callback) {
        Entity entity = (Entity) (Object) this;
        if (!(entity instanceof ServerPlayer)
                && !JudgeRuntime.canTeleport(entity, transition.newLevel(), transition.position(), true)) {
            // Returning null abandons the transition without moving the entity; canTeleport
            // receives true here where the plain teleportTo hook passes false.
            callback.setReturnValue(null);
        }
    }

    @Unique
    private Vec3 judge$beforeFluid = Vec3.ZERO;

    @Inject(method = "tick", at = @At("TAIL"))
    private void judge$projectile(CallbackInfo callback) {
        JudgeRuntime.projectile((Entity) (Object) this);
    }

    @Inject(method = "setRemainingFireTicks", at = @At("HEAD"), cancellable = true)
    private void judge$ignite(int ticks, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // Only positive tick counts are refused, so extinguishing with 0 always passes. The check
        // is skipped on the client. Ignition is blocked if the entity matches code 65 or its block
        // position is protected under code 54.
        if (ticks > 0 && !entity.level().isClientSide()
                && (JudgeRuntime.has(entity, 65)
                        || JudgeRuntime.protectedBlock(entity.level(), entity.blockPosition(), 54))) {
            callback.cancel();
        }
    }

    @Inject(method = "setTicksFrozen", at = @At("HEAD"), cancellable = true)
    private void judge$freeze(int ticks, CallbackInfo callback) {
        // As with fire, only freezing with positive ticks is refused, so thawing to 0 still goes
        // through.
        if (ticks > 0 && JudgeRuntime.has((Entity) (Object) this, 66)) {
            callback.cancel();
        }
    }

    @Inject(method = "push(DDD)V", at = @At("HEAD"), cancellable = true)
    private void judge$push(double x, double y, double z, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // Matching either code 10 or code 64 discards the push entirely.
        if (JudgeRuntime.has(entity, 10)
                || JudgeRuntime.has(entity, 64)) {
            callback.cancel();
        }
    }

    @Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
    private void judge$reveal(CallbackInfoReturnable<Boolean> callback) {
        if (JudgeRuntime.has((Entity) (Object) this, 69)) {
            // Forcing false makes the entity report visible even while an invisibility effect or
            // flag is set.
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "updateFluidInteraction", at = @At("HEAD"))
    private void judge$fluidStart(CallbackInfoReturnable<Boolean> changed) {
        // Captured before vanilla adds any fluid current, so the return hook can restore it.
        judge$beforeFluid = ((Entity) (Object) this).getDeltaMovement();
    }

    @Inject(method = "updateFluidInteraction", at = @At("RETURN"))
    private void judge$fluidEnd(CallbackInfoReturnable<Boolean> changed) {
        Entity entity = (Entity) (Object) this;
        // Undo the fluid current's push by restoring the motion from before the update
        if (JudgeRuntime.has(entity, 64)) entity.setDeltaMovement(judge$beforeFluid);
    }
}
