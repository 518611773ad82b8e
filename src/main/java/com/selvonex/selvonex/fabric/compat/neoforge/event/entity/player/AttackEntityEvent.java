/*
 * Player event subtype that adds no data and keeps only the player passed in.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public final class AttackEntityEvent extends PlayerEvent {
    public AttackEntityEvent(Player player) {
        super(player);
    }
}
