/*
 * Moves blocks while keeping their block-entity data. data snapshots a block entity as NBT, and
 * protectedBlock rejects unbreakable blocks. extract turns a block into a falling block that
 * carries its data, while relocate moves a block onto an air position and reloads the data there.
 * Both movers first check JudgeRuntime protection and the power settings, and they return null or
 * false when refused.
 */
package com.selvonex.selvonex;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public final class MovingBlocks {
    private MovingBlocks() {
    }

    public static CompoundTag data(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        // Returns null when there is no block entity, which callers use to skip data transfer; the
        // full-metadata save includes the entity id and source position.
        return entity == null ? null : entity.saveWithFullMetadata(level.registryAccess());
    }

    public static boolean protectedBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block, so any such block counts as
        // protected along with the three named ones.
        return state.is(Blocks.BEDROCK)
                || state.is(Blocks.BARRIER)
                || state.is(ExampleMod.INVISIBLE_BEDROCK.get())
                || state.getDestroySpeed(level, pos) < 0f;
    }

    public static FallingBlockEntity extract(ServerLevel level, BlockPos pos, String setting) {
        if (JudgeRuntime.protectedBlock(level, pos, 53)
                || !PowerSettings.b(setting)
                || protectedBlock(level, pos)) return null;
        BlockState state = level.getBlockState(pos);
        // Air, and any block holding fluid (including waterlogged blocks), stays in place.
        if (state.isAir() || !state.getFluidState().isEmpty()) return null;
        CompoundTag tag = data(level, pos);
        // The block entity is removed before FallingBlockEntity.fall replaces the block. Its saved
        // data goes on the falling entity as blockData so it can be applied where the block lands.
        if (tag != null) {
            level.removeBlockEntity(pos);
        }
        FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, state);
        falling.blockData = tag;
        return falling;
    }

    public static boolean relocate(ServerLevel level, BlockPos source, BlockPos destination) {
        // Unlike extract, this refuses when prevent_world_destruction is on, and the destination
        // must be air.
        if (JudgeRuntime.protectedBlock(level, source, 53)
                || JudgeRuntime.protectedBlock(level, destination, 53)
                || PowerSettings.b("global.gameplay.prevent_world_destruction")
                || protectedBlock(level, source)
                || !level.getBlockState(destination).isAir()) return false;
        BlockState state = level.getBlockState(source);
        CompoundTag tag = data(level, source);
        if (tag != null) {
            level.removeBlockEntity(source);
        }
        // The source is cleared before the destination is set, using UPDATE_CLIENTS only, so
        // clients see both changes but neighbours get no update.
        level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(destination, state, Block.UPDATE_CLIENTS);
        BlockEntity entity = level.getBlockEntity(destination);
        // The tag still holds the source position, so x, y and z are rewritten to the destination
        // before loading. If the placed state has no block entity, the data is dropped.
        if (tag != null && entity != null) {
            tag.putInt("x", destination.getX());
            tag.putInt("y", destination.getY());
            tag.putInt("z", destination.getZ());
            entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            entity.setChanged();
        }
        return true;
    }
}
