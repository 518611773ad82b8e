// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Slime: a landing on it does no fall damage and bounces back up, unless the entity steps carefully. */
public class SlimeBlock extends Block {
    public SlimeBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        if (entity.isSteppingCarefully()) super.fallOn(level, state, pos, entity, fallDistance);
    }

    @Override
    public void updateEntityMovementAfterFallOn(BlockGetter level, Entity entity) {
        Vec3 motion = entity.getDeltaMovement();
        if (entity.isSteppingCarefully() || motion.y >= 0.0) super.updateEntityMovementAfterFallOn(level, entity);
        else entity.setDeltaMovement(motion.x, -motion.y, motion.z);
    }
}
