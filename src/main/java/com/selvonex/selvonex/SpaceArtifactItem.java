/*
 * Artifact item that unlocks the "space" power set through PowerArtifactItem. On unlock it sends
 * the player three chat lines: a headline and two ControlHints lines with the key bindings and the
 * settings hint.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class SpaceArtifactItem extends PowerArtifactItem {
    public SpaceArtifactItem(Item.Properties properties) {
        super(properties, "space");
    }

    @Override
    protected void onUnlocked(ServerPlayer player) {
        // The section-sign pairs are Minecraft formatting codes for colour and bold.
        player.sendSystemMessage(Component.literal("§d§lYou consumed the Space Artifact! Space powers unlocked."));
        player.sendSystemMessage(ControlHints.component("§7Z: Meteor  |  X: Phasing  |  C: Spatial Void  |  V: Reverse Gravity"));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
