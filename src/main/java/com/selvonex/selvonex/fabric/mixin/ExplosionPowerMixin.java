package com.selvonex.selvonex.fabric.mixin;

import com.selvonex.selvonex.fabric.FabricEvents;
import com.selvonex.selvonex.fabric.compat.neoforge.event.level.ExplosionEvent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ServerExplosion.class)
public class ExplosionPowerMixin {
    /**
     * The list of blocks this explosion will remove, as explode holds it (after the Judge filter
     * on calculateExplodedPositions).
     */
    @Unique
    private List<BlockPos> selvonex$blocks = List.of();

    @ModifyVariable(method = "explode", at = @At("STORE"), ordinal = 0)
    private List<BlockPos> blocks(List<BlockPos> blocks) {
        selvonex$blocks = blocks;
        return blocks;
    }

    /**
     * Runs once the entities in reach are gathered, before any of them is hurt and before the
     * blocks are removed. Handlers change both lists in place, so what they remove is spared.
     */
    @ModifyVariable(method = "hurtEntities", at = @At("STORE"), ordinal = 0)
    private List<Entity> detonate(List<Entity> entities) {
        FabricEvents.post(new ExplosionEvent.Detonate(entities, selvonex$blocks));
        return entities;
    }
}
