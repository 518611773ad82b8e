/*
 * Base event that stores a player and inherits the cancel flag from Event. Four nested subclasses
 * add nothing but their type, so only the runtime class tells them apart. Clone additionally keeps
 * a second player and a wasDeath flag.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.world.entity.player.Player;

public class PlayerEvent extends Event {
    private final Player entity;

    public PlayerEvent(Player player) {
        this.entity = player;
    }

    public Player getEntity() {
        return entity;
    }

    public static final class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static final class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static final class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    public static final class PlayerChangedDimensionEvent extends PlayerEvent {
        public PlayerChangedDimensionEvent(Player player) {
            super(player);
        }
    }

    /**
     * getEntity returns the first constructor argument and getOriginal the second, so callers must
     * pass the two players in that order.
     */
    public static final class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player player, Player original, boolean wasDeath) {
            super(player);
            this.original = original;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() {
            return original;
        }

        /**
         * Returns the flag exactly as passed in; nothing checks it against either player.
         */
        public boolean isWasDeath() {
            return wasDeath;
        }
    }
}
