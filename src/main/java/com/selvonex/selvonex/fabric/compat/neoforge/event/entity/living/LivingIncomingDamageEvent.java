/*
 * Holds the target, the damage source and the amount of one incoming hit. The target goes to
 * LivingEvent, and source and amount are fixed when the event is built.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Posted before damage reaches a living entity; cancelling it blocks the damage.
 */
public class LivingIncomingDamageEvent extends LivingEvent {
    private final DamageSource source;
    /**
     * There is no setter, so a handler can block a hit by cancelling but cannot change its amount
     * here.
     */
    private final float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }
}
