/*
 * Adds a hook inside the first-person arm-and-item render, placed just before the held item itself
 * is drawn. It passes the live pose stack to ArtifactAttunementPose, so whatever transform that
 * call leaves on the stack applies to the item draw that follows.
 */
package com.selvonex.selvonex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.client.ArtifactAttunementPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves a held artifact into its attunement pose once the host has placed it in the hand. */
@Mixin(ItemInHandRenderer.class)
public class PowerHeldItemMixin {
    /**
     * Hooking the renderItem call rather than HEAD means the pose stack already carries the host's
     * hand, equip and swing transforms, so the attunement transform is applied on top of the hand
     * position.
     */
    @Inject(method = "renderArmWithItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void powers$attunement(AbstractClientPlayer player, float partial, InteractionHand hand, float swing,
                                   ItemStack stack, float equip, PoseStack pose, MultiBufferSource buffers, int light,
                                   CallbackInfo ci) {
        // Only the player, hand, stack, partial tick and pose are passed on; swing, equip
        // progress, buffers and light stay with the host.
        ArtifactAttunementPose.firstPerson(player, hand, stack, partial, pose);
    }
}
