/*
 * Makes canHarmPlayer return true whenever either side is an EnemyActors enemy. It answers before
 * the vanilla checks run, so enemies and players can always damage each other.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.EnemyActors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class EnemyPveMixin {
    @Inject(method = "canHarmPlayer", at = @At("HEAD"), cancellable = true)
    private void powers$pve(Player other, CallbackInfoReturnable<Boolean> ci) {
        if (EnemyActors.isEnemy((ServerPlayer) (Object) this) || EnemyActors.isEnemy(other)) {
            ci.setReturnValue(true);
        }
    }
}
