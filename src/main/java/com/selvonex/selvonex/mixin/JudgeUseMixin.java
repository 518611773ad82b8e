/*
 * Checks item use on the server before vanilla handling. useItem and useItemOn both return
 * InteractionResult.FAIL, skipping vanilla logic, when JudgeRuntime.canUse rejects the stack.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Apply Judge in the server-authoritative block/item interaction pipeline. */
@Mixin(ServerPlayerGameMode.class)
public abstract class JudgeUseMixin {
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void judge$use(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> callback) {
        if (!JudgeRuntime.canUse(player, stack)) callback.setReturnValue(InteractionResult.FAIL);
    }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void judge$useBlock(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> callback) {
        // Use on a block also fails when the player matches code 77 and the stack has the
        // EQUIPPABLE component. Code 77 is the same code that blocks hotbar, swap and click
        // packets in JudgeInventoryMixin.
        if (!JudgeRuntime.canUse(player, stack) || (JudgeRuntime.has(player, 77)
                && stack.has(DataComponents.EQUIPPABLE))) {
            callback.setReturnValue(InteractionResult.FAIL);
        }
    }
}
