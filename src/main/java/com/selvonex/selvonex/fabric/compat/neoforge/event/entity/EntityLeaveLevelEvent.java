/*
 * Record pairing an entity with a level; the components double as getters.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public record EntityLeaveLevelEvent(Entity getEntity, Level getLevel) {
}
