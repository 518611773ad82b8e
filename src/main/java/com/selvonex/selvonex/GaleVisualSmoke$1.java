/*
 * Cow subclass that turns away all mob effects while otherwise behaving exactly like a plain cow.
 */
package com.selvonex.selvonex;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;

class GaleVisualSmoke$1 extends Cow {
    GaleVisualSmoke$1(final EntityType<? extends Cow> type, final Level level) {
        super(type, level);
    }

    @Override
    public boolean canBeAffected(final MobEffectInstance inst) {
        // Any effect instance is refused, so applied effects never stick.
        return false;
    }
}
