/*
 * When the client handles a packet that opens a book, this opens AwakenersHandbookScreen if the
 * item in the hand named by the packet is an AwakenersHandbookItem.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.AwakenersHandbookItem;
import com.selvonex.selvonex.client.AwakenersHandbookScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class AwakenersHandbookMixin {
    @Inject(method = "handleOpenBook", at = @At("TAIL"))
    private void powers$openHandbook(
            ClientboundOpenBookPacket packet, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // client.player is null when no world is loaded, so this check has to come before the hand
        // lookup.
        if (client.player != null
                && client.player.getItemInHand(packet.hand()).getItem()
                instanceof AwakenersHandbookItem)
            client.gui.setScreen(new AwakenersHandbookScreen());
    }
}
