/*
 * Adjusts player motion around one travel call. At the head it records, in per-entity fields, the
 * vertical speed of a player in powered flight and the full motion of a wheel rider who is
 * airborne or rising. At the return it puts back that vertical speed and the recorded horizontal
 * speed, so travel's drag and input do not change them. Players who are gliding, climbing, or in
 * water or lava are left alone.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.AssemblyRuntime;
import com.selvonex.selvonex.client.AssemblyClient;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class AssemblyTravelMixin {
    @Unique
    private Vec3 assembly$wheelMomentum;

    @Unique
    private boolean assembly$poweredFlight;

    @Unique
    private double assembly$verticalSpeed;

    @Inject(method = "travel", at = @At("HEAD"))
    private void assembly$captureMomentum(Vec3 input, CallbackInfo callback) {
        LivingEntity rider = (LivingEntity) (Object) this;
        // Reset on every call so values from an earlier tick never carry into this one.
        assembly$wheelMomentum = null;
        assembly$poweredFlight = false;
        if (!(rider instanceof Player) || rider.isFallFlying() || rider.onClimbable()
                || rider.isInWater() || rider.isInLava()) {
            return;
        }
        // Server players are checked with AssemblyRuntime and client players with AssemblyClient;
        // any other case counts as not flying.
        assembly$poweredFlight = rider instanceof ServerPlayer player
                ? AssemblyRuntime.flying(player)
                : rider.level().isClientSide() && AssemblyClient.flyingLocal(rider);
        if (assembly$poweredFlight) assembly$verticalSpeed = rider.getDeltaMovement().y;
        // A grounded player who is not rising keeps vanilla ground motion, so no wheel momentum is
        // recorded.
        if (rider.onGround() && rider.getDeltaMovement().y <= 0.0) return;
        boolean wheels = rider instanceof ServerPlayer wheelPlayer
                ? AssemblyRuntime.riding(wheelPlayer)
                : rider.level().isClientSide() && AssemblyClient.ridingLocal(rider);
        if (wheels) assembly$wheelMomentum = rider.getDeltaMovement();
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void assembly$keepAirborneMomentum(Vec3 input, CallbackInfo callback) {
        LivingEntity rider = (LivingEntity) (Object) this;
        // Skipped after a vertical collision, so landing or hitting a ceiling still stops vertical
        // motion.
        if (assembly$poweredFlight && !rider.verticalCollision) {
            rider.setDeltaMovement(rider.getDeltaMovement()
                    .with(Direction.Axis.Y, assembly$verticalSpeed));
        }
        Vec3 momentum = assembly$wheelMomentum;
        if (momentum == null) return;
        assembly$wheelMomentum = null;
        // Landing ends the carry-over, and so does a wall hit, unless the rider was moving upward.
        if (rider.onGround() || rider.horizontalCollision && momentum.y <= 0.0) return;
        rider.setDeltaMovement(momentum.x, rider.getDeltaMovement().y, momentum.z);
    }
}
