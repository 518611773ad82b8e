/*
 * Artifact item that unlocks the "spider" power set through PowerArtifactItem. On unlock it sends
 * three chat lines: a headline, the key bindings including the Shift variants, and the settings
 * hint.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class SpiderArtifactItem extends PowerArtifactItem {
    public SpiderArtifactItem(Item.Properties properties) {
        super(properties, "spider");
    }

    @Override
    protected void onUnlocked(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("§c§lYou consumed the Spider Artifact! Spider powers unlocked."));
        // Passing the hint lines through ControlHints.component lets that helper shape the text,
        // unlike the headline, which is a plain literal.
        player.sendSystemMessage(ControlHints.component("§7Z: Web Swing | X: 3D Web Trap (Shift+X: Cluster) | C: Spider-Sense | V: Point Zip (Shift+V: Pull Entity)"));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
