/*
 * Cancels an item entity's touch handling whenever the touching player matches JudgeRuntime code
 * 72, so the item stays on the ground for that player while others can still collect it.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Prevent native item pickup for Judged players. */
@Mixin(ItemEntity.class)
public abstract class JudgeItemEntityMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void judge$pickup(Player player, CallbackInfo callback) {
        if (JudgeRuntime.has(player, 72)) callback.cancel();
    }
}
