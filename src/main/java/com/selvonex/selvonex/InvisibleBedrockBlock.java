package com.selvonex.selvonex;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unbreakable and unseen: the floor of the Space void platform. Its hardness and see-through
 * properties come from ExampleMod.INVISIBLE_BEDROCK; this class only keeps it from being drawn.
 */
public class InvisibleBedrockBlock extends Block {
    public InvisibleBedrockBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
