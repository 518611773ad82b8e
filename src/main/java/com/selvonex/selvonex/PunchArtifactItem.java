/*
 * Artifact item for the punch power. It passes "punch" to PowerArtifactItem and overrides the
 * unlock hook to send the player two chat messages: a bold yellow unlock line and a settings hint.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Artifact that unlocks the punch power. */
public final class PunchArtifactItem extends PowerArtifactItem {
    public PunchArtifactItem(Item.Properties properties) { super(properties, "punch"); }
    /**
     * Sends the unlock message first, then the settings hint through ControlHints.
     */
    @Override protected void onUnlocked(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("§e§lYou consumed the Punch Artifact! Limit removed."));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
