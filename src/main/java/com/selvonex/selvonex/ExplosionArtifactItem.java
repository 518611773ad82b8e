/*
 * Defines a single-stack artifact that unlocks the explosion power and shows its control hints
 * when unlocked.
 */
package com.selvonex.selvonex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class ExplosionArtifactItem extends PowerArtifactItem {
    /**
     * The stack size is forced to 1, and "explosion" is passed as the power id.
     */
    public ExplosionArtifactItem(Item.Properties p){ super(p.stacksTo(1), "explosion"); }
    @Override protected void onUnlocked(ServerPlayer player){
        player.sendSystemMessage(ControlHints.component("Explosion: Z explosive punch; hold X for barrage; Shift+Z blast nova; V collision charge; Double-tap Jump to toggle flight; C toggle faster flight. At two hearts: Last Spark (rearms after recovering above four hearts)."));
    }
}
