// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The fluid in a block: none, water or lava, with an amount 0..8. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty", 0);
    public static final FluidState WATER_SOURCE = new FluidState("water", 8);
    public static final FluidState LAVA_SOURCE = new FluidState("lava", 8);

    private final String fluid;
    private final int amount;

    private FluidState(String fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() { return amount == 0; }
    public boolean isWater() { return fluid.equals("water"); }
    public boolean isLava() { return fluid.equals("lava"); }
    public int getAmount() { return amount; }
    public float getOwnHeight() { return amount / 9.0F; }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isEmpty() ? Shapes.empty() : Shapes.box(0, 0, 0, 1, getOwnHeight(), 1);
    }
    /** The block this fluid stands for when nothing else occupies the cell. */
    public BlockState createLegacyBlock() {
        if (isWater()) return Blocks.WATER.defaultBlockState();
        if (isLava()) return Blocks.LAVA.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }
    @Override public String toString() { return "FluidState{" + fluid + (isEmpty() ? "" : ", " + amount) + "}"; }
}
