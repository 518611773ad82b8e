/*
 * Carries the level and block position for a block event posted through the Event base type. Both
 * values are fixed at construction and only read back through the getters.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.level;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    public BlockEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /**
     * Adds no state of its own; its type alone lets listeners tell neighbor notifications apart
     * from other block events.
     */
    public static final class NeighborNotifyEvent extends BlockEvent {
        public NeighborNotifyEvent(Level level, BlockPos pos) {
            super(level, pos);
        }
    }
}
