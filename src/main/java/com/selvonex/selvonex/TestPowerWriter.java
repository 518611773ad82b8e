package com.selvonex.selvonex;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

final class TestPowerWriter {
    static boolean write(final ServerLevel world, final BlockPos pos) {
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        return world.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
    }
}
