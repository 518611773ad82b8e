/*
 * Earth-power artifact that, on unlock, sends the player chat lines listing the passive effects
 * and the Z/X/C abilities. Lines passed through ControlHints show the player's bound keys instead
 * of the letters.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class EarthArtifactItem extends PowerArtifactItem {
    public EarthArtifactItem(Item.Properties properties) {
        super(properties, "earth");
    }

    @Override
    protected void onUnlocked(ServerPlayer player) {
        // The title and passive lines are plain literals, so no key substitution applies to them.
        player.sendSystemMessage(Component.literal("§6§lEarth / Terra Powers Unlocked!"));
        player.sendSystemMessage(Component.literal("§ePassive: Permanent Resistance III & Strength III"));
        player.sendSystemMessage(ControlHints.component("§7Z: 20-25 Plus-Shaped Pillars | Shift+Z: Expanding Arena"));
        player.sendSystemMessage(ControlHints.component("§7X: Haul & Throw Earth Chunk | Shift+X: Levitating Block Swarm"));
        player.sendSystemMessage(ControlHints.component("§7C: Mousetrap Prison | Shift+C: Ground Slam"));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
