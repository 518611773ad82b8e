/*
 * Hooks the head of Player's slot getter and setter, consulting PropertyTheft for a virtual item
 * on each mainhand access. Other slots, and mainhand access with no virtual item, fall through to
 * vanilla.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.PropertyTheft;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link PropertyTheft} holds a virtual item for the player, every read of the
 * mainhand sees that item, and writes to the mainhand are cancelled.
 */
@Mixin(Player.class)
public abstract class TheftPlayerMixin {
    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void powers$boundHand(final EquipmentSlot slot, final CallbackInfoReturnable<ItemStack> ci) {
        if (slot == EquipmentSlot.MAINHAND) {
            // Setting the return value cancels the vanilla lookup, so the real held stack stays
            // untouched behind the virtual one.
            final ItemStack item = PropertyTheft.virtualItem((LivingEntity) (Object) this);
            if (item != null) {
                ci.setReturnValue(item);
            }
        }
    }

    @Inject(method = "setItemSlot", at = @At("HEAD"), cancellable = true)
    private void powers$protectInventory(final EquipmentSlot slot, final ItemStack item, final CallbackInfo ci) {
        // virtualItem is checked afresh on each write, so the lock lifts as soon as PropertyTheft
        // stops returning an item.
        if (slot == EquipmentSlot.MAINHAND && PropertyTheft.virtualItem((LivingEntity) (Object) this) != null) {
            ci.cancel();
        }
    }
}
