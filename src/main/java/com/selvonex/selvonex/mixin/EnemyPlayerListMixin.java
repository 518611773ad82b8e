/*
 * Extends PlayerList.getPlayer(UUID) so that a lookup finding no real player falls back to
 * EnemyActors and returns the matching PoweredEnemy. A real player is always returned when one
 * exists, because the fallback runs only on a null result.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.EnemyActors;
import com.selvonex.selvonex.PoweredEnemy;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class EnemyPlayerListMixin {
    @Inject(method = "getPlayer(Ljava/util/UUID;)Lnet/minecraft/server/level/ServerPlayer;", at = @At("RETURN"), cancellable = true)
    private void powers$actor(UUID id, CallbackInfoReturnable<ServerPlayer> ci) {
        if (ci.getReturnValue() == null) {
            PoweredEnemy enemy = EnemyActors.find(id);
            if (enemy != null) {
                ci.setReturnValue(enemy);
            }
        }
    }
}
