// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at one block position. */
public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private boolean removed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockState getBlockState() { return blockState; }
    public boolean isRemoved() { return removed; }
    public void setChanged() {}

    /** Fields of a subclass; none here. */
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {}
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {}

    /** The block entity as a tag with its id and position. */
    public net.minecraft.nbt.CompoundTag saveWithFullMetadata(net.minecraft.core.RegistryAccess registries) {
        net.minecraft.world.level.storage.TagValueOutput output = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        net.minecraft.nbt.CompoundTag tag = output.buildResult();
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(blockState.getBlock())));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public void loadWithComponents(net.minecraft.world.level.storage.ValueInput input) { loadAdditional(input); }
}
