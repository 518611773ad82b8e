/*
 * Item that unlocks the "status" power through PowerArtifactItem and, on unlock, tells the player
 * what they gained and how to open the power settings.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class StatusArtifactItem extends PowerArtifactItem {
    public StatusArtifactItem(Item.Properties properties) { super(properties, "status"); }

    @Override
    protected void onUnlocked(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("§5§lYou consumed the Status Artifact! Status effects unlocked."));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
