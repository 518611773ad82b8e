/*
 * Base event holding a living entity, with the cancel flag inherited from Event. LivingJumpEvent
 * adds no data, so only its type sets it apart.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.world.entity.LivingEntity;

public class LivingEvent extends Event {
    private final LivingEntity entity;

    public LivingEvent(LivingEntity entity) {
        this.entity = entity;
    }

    /**
     * Returns the entity given at construction, typed as LivingEntity.
     */
    public LivingEntity getEntity() {
        return entity;
    }

    public static final class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
