/*
 * Removes EnemyActors enemies from the player list that SleepStatus.update counts, so enemies
 * neither count as sleepers nor hold back the night skip. The filtered result is a new
 * unmodifiable list.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.EnemyActors;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.SleepStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(SleepStatus.class)
public abstract class EnemySleepMixin {
    @ModifyVariable(method = "update", at = @At("HEAD"), argsOnly = true)
    private List<ServerPlayer> powers$realSleepers(List<ServerPlayer> players) {
        return players.stream().filter(p -> !EnemyActors.isEnemy(p)).toList();
    }
}
