package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.TheftPhysics;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses item use, in the air or on a block, while a Theft trait forbids the item to its user.
 */
@Mixin(ItemStack.class)
public abstract class TheftItemStackMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void powers$use(final Level level, final Player player, final InteractionHand hand,
            final CallbackInfoReturnable<InteractionResult> ci) {
        if (TheftPhysics.preventUse(player, (ItemStack) (Object) this)) ci.setReturnValue(InteractionResult.FAIL);
    }

    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void powers$useOn(final UseOnContext context, final CallbackInfoReturnable<InteractionResult> ci) {
        // A use without a player (a dispenser, say) is never refused.
        if (context.getPlayer() != null && TheftPhysics.preventUse(context.getPlayer(), (ItemStack) (Object) this)) {
            ci.setReturnValue(InteractionResult.FAIL);
        }
    }
}
