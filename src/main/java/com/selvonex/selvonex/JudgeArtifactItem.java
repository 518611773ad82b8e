/*
 * Artifact item for the judge power, limited to stacks of one. On unlock it sends the player a
 * control summary, then calls JudgeNetwork.send with false and an empty string.
 */
package com.selvonex.selvonex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class JudgeArtifactItem extends PowerArtifactItem {
    public JudgeArtifactItem(Item.Properties p) {
        super(p.stacksTo(1), "judge");
    }

    @Override
    protected void onUnlocked(ServerPlayer player) {
        player.sendSystemMessage(ControlHints.component(
            "Judge: Permanent Resistance II. Z, X and C toggle saved laws: press again to revoke the active cast. "
            + "V opens the Lawbook. Two laws may be active. Editing a saved slot preserves its active cast."));
        JudgeNetwork.send(player, false, "");
    }
}
