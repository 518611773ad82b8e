// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block plus values for its properties. Interned by the block. */
public final class BlockState extends BlockBehaviour.BlockStateBase {
    private final Map<Property<?>, Comparable<?>> values;
    final int globalId;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, int globalId) {
        super(block);
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.globalId = globalId;
    }

    /** Builds a state; only blocks create states, through their state table. */
    public static BlockState create(Block block, Map<Property<?>, Comparable<?>> values, int globalId) {
        return new BlockState(block, values, globalId);
    }

    @Override protected BlockState asState() { return this; }
    public int globalId() { return globalId; }
    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, BuiltInRegistries.BLOCK.getKey(block)); }
    public boolean is(Holder<Block> holder) { return holder.value() == block; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateFor(next);
    }

    public boolean isAir() { return block.properties().isAir; }
    public boolean canBeReplaced() { return block.canBeReplaced(this); }
    public boolean liquid() { return block.properties().liquid; }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
    /**
     * In the game blocksMotion and isSolid come from the size of the collision shape, with a few
     * blocks excepted, but here they come only from the air, collision, liquid and canOcclude
     * flags.
     */
    public boolean blocksMotion() { return !isAir() && block.properties().hasCollision && !liquid(); }
    /** Solid enough to stand on and to block sight: a full cube that collides. */
    public boolean isSolid() { return blocksMotion() && block.properties().canOcclude; }
    /**
     * The game asks whether the occlusion shape is a full cube, but in this stub it is the same as
     * isSolid.
     */
    public boolean isSolidRender() { return isSolid(); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return block.properties().isSuffocating.test(this, level, pos); }
    public boolean isViewBlocking(BlockGetter level, BlockPos pos, Direction side) { return block.properties().isViewBlocking.test(this, level, pos, side); }
    public SoundType getSoundType() { return block.getSoundType(this); }
    public int getLightEmission() { return block.properties().lightEmission.applyAsInt(this); }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public RenderShape getRenderShape() { return block.getRenderShape(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return block.getShape(this, level, pos, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, BlockPos from) { block.neighborChanged(this, level, pos, neighbor, from); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("Block{").append(BuiltInRegistries.BLOCK.getKey(block)).append('}');
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                sb.append(e.getKey().getName()).append('=').append(e.getValue());
                first = false;
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
