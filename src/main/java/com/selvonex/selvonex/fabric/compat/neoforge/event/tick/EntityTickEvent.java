/*
 * Carries only the entity being ticked. Pre and Post add nothing beyond their type, so a listener
 * picks its phase by the subclass it subscribes to.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.tick;

import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.world.entity.Entity;

/**
 * Posted around each entity's tick: Pre before it, Post after it.
 */
public abstract class EntityTickEvent extends Event {
    private final Entity entity;

    /**
     * Protected in an abstract class, so each instance is a Pre or a Post.
     */
    protected EntityTickEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public static class Pre extends EntityTickEvent {
        public Pre(Entity entity) {
            super(entity);
        }
    }

    public static class Post extends EntityTickEvent {
        public Post(Entity entity) {
            super(entity);
        }
    }
}
