/*
 * Invoker mixin exposing AbstractArrow's getPickupItem, so outside code can obtain the stack an
 * arrow yields when picked up.
 */
package com.selvonex.selvonex.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractArrow.class)
public interface JudgeArrowAccess {
    @Invoker("getPickupItem")
    ItemStack judge$pickup();
}
