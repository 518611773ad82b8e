// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A layer of snow, 1..8 eighths high. */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected List<Property<?>> createStateProperties() { return List.of(LAYERS); }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.box(0, 0, 0, 1, state.getValue(LAYERS) / 8.0, 1);
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.box(0, 0, 0, 1, (state.getValue(LAYERS) - 1) / 8.0, 1);
    }

    /**
     * Only a single layer can be replaced here, while Minecraft also lets a snow item add to any
     * stack below eight layers.
     */
    @Override protected boolean canBeReplaced(BlockState state) { return state.getValue(LAYERS) == 1; }
}
