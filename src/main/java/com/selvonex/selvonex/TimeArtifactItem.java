/*
 * Artifact item for the "time" power, which it passes as a key to PowerArtifactItem. It overrides
 * the unlock hook to tell the player in chat what was unlocked and which key does what.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class TimeArtifactItem extends PowerArtifactItem {
    public TimeArtifactItem(Item.Properties properties) {
        super(properties, "time");
    }

    @Override
    protected void onUnlocked(ServerPlayer player) {
        // Sends one literal headline in green (§a), then gray (§7) control lines built through
        // ControlHints.component, in a fixed order.
        player.sendSystemMessage(Component.literal("§aYou consumed the Time Artifact! Time powers unlocked (Resistance II active)."));
        player.sendSystemMessage(ControlHints.component("§7Z: Speed +1 & Haste +2 | Shift+Z: Speed -1 & Haste -2"));
        player.sendSystemMessage(ControlHints.component("§7X: Time Freeze | Shift+X: Disable All Freezes"));
        player.sendSystemMessage(ControlHints.component("§7C: Fast-Forward (10x Spawns) | Shift+C: 25b Ground Decay"));
        player.sendSystemMessage(ControlHints.component("§7V: Record Timeline | Shift+V: Rewind Timeline"));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
