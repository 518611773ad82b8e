/*
 * Player event base whose three nested subclasses carry only the player and add no fields.
 * Right-click block, right-click item and left-click block can only be told apart by runtime class
 * or instanceof checks.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) {
        super(player);
    }

    public static final class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player) {
            super(player);
        }
    }

    public static final class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player) {
            super(player);
        }
    }

    public static final class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player) {
            super(player);
        }
    }
}
