// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Honey: a landing on it hurts a fifth as much (sliding down its sides is not modelled). */
public class HoneyBlock extends Block {
    public HoneyBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        entity.causeFallDamage(fallDistance, 0.2F, entity.damageSources().fall());
    }
}
