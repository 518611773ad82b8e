/*
 * Artifact item bound to the power key "frostfire". Its unlock hook prints a heading to the
 * unlocking player, followed by six control and settings hints.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class FrostfireArtifactItem extends PowerArtifactItem {
    public FrostfireArtifactItem(Item.Properties properties) {
        super(properties, "frostfire");
    }

    @Override
    protected void onUnlocked(ServerPlayer player) {
        // The heading is a plain literal component, while each following line goes through
        // ControlHints.component. Players see the messages in the order sent, so reordering these
        // calls changes what the player reads.
        player.sendSystemMessage(Component.literal("§b§lHalf Ice §f& §c§lHalf Fire Powers Unlocked!"));
        player.sendSystemMessage(ControlHints.component("§7Z: 3x Glacier Cone | Hold Shift+Z: Converging Fire Jet (no cooldown)"));
        player.sendSystemMessage(ControlHints.component("§7X: Ice Shard | Shift+X: Large Fire Comet"));
        player.sendSystemMessage(ControlHints.component("§7C: 3D Sky Icicles | Shift+C: 20b Fire Domain"));
        player.sendSystemMessage(ControlHints.component("§6§lV: Ultimate Frostfire Cataclysm"));
        player.sendSystemMessage(ControlHints.component("§eDouble-tap Space: Jet Flight"));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
