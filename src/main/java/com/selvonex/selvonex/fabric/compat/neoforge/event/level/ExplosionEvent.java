/*
 * Holds the entities and block positions an explosion affects. Detonate stores the exact list
 * references it is given, so the getters return those same lists and any change made through them
 * reaches whoever built the event.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class ExplosionEvent {
    public static final class Detonate {
        private final List<Entity> entities;
        private final List<BlockPos> blocks;

        public Detonate(List<Entity> entities, List<BlockPos> blocks) {
            this.entities = entities;
            this.blocks = blocks;
        }

        public List<Entity> getAffectedEntities() {
            return entities;
        }

        public List<BlockPos> getAffectedBlocks() {
            return blocks;
        }
    }
}
