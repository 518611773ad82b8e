/*
 * Artifact item for the reality power. It passes "reality" to PowerArtifactItem, and its unlock
 * hook sends the player chat messages. A plain literal announces the unlock and the fall damage
 * passive. The lines for the Z, X, C and V key pairs and the settings line go through
 * ControlHints.component, unlike those two literals.
 */
package com.selvonex.selvonex;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Artifact that unlocks the reality power. */
public final class RealityArtifactItem extends PowerArtifactItem {
    public RealityArtifactItem(Item.Properties properties) { super(properties, "reality"); }
    /**
     * Messages go out in this order: unlock, passive, then the Z, X, C and V pairs, then settings.
     */
    @Override protected void onUnlocked(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("§d§lYou consumed the Reality Artifact! Reality Bending unlocked."));
        player.sendSystemMessage(Component.literal("§ePassive: Permanent Fall Damage Immunity"));
        player.sendSystemMessage(ControlHints.component("§7Z: Reality Swap (Self) | Shift+Z: Swap Nearest Player"));
        player.sendSystemMessage(ControlHints.component("§7X: Expanding Black Hole | Shift+X: Reverse Movement Vectors"));
        player.sendSystemMessage(ControlHints.component("§7C: Chaotic Random Gravity Field | Shift+C: Rotate World (90° -> 180° -> 270° -> 0°)"));
        player.sendSystemMessage(ControlHints.component("§7V: 5 AI Clones | Shift+V: Vector Field Invulnerability"));
        player.sendSystemMessage(ControlHints.component("§7Power Settings: press O or use /powers settings. Exhaustion recovers automatically."));
    }
}
