// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does; Block extends it and blocks override the protected hooks. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final float friction;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.friction = properties.friction;
        this.soundType = properties.soundType;
    }

    public Properties properties() { return properties; }
    public float getExplosionResistance() { return explosionResistance; }
    public float getFriction() { return friction; }
    public float defaultDestroyTime() { return properties.destroyTime; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from) {}
    protected FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }
    protected boolean canBeReplaced(BlockState state) { return properties.replaceable; }

    /**
     * What a block state answers through its block: collision, redstone and mining. BlockState
     * extends it, so these methods are declared here.
     */
    public abstract static class BlockStateBase {
        protected final Block block;

        protected BlockStateBase(Block block) { this.block = block; }

        protected abstract BlockState asState();

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.defaultDestroyTime(); }
        /**
         * The share of the block one tick of mining takes off: 0 for unbreakable blocks, 1 for
         * blocks that break at once, otherwise 1 / (30 * hardness). Tools are not modelled.
         */
        public float getDestroyProgress(net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) {
            // The player argument is ignored in this stub, while in the game the player's mining
            // speed is divided by the hardness, and the divisor is 100 rather than 30 without the
            // tool a drop needs.
            float hardness = getDestroySpeed(level, pos);
            return hardness < 0.0F ? 0.0F : hardness == 0.0F ? 1.0F : 1.0F / hardness / 30.0F;
        }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return block.getCollisionShape(asState(), level, pos, context); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction side) { return block.getSignal(asState(), level, pos, side); }
        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction side) { return block.getDirectSignal(asState(), level, pos, side); }
    }

    /** Tests a block state at a position. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** Tests a block state at a position as seen from a side. */
    @FunctionalInterface
    public interface SidedStatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, Direction side);
    }

    /** The settings a block is built from. */
    public static class Properties {
        ResourceKey<Block> id;
        MapColor mapColor = MapColor.NONE;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean replaceable;
        boolean isAir;
        boolean liquid;
        boolean requiresCorrectToolForDrops;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        /**
         * The game's default also requires the state's collision shape to be a full block, but
         * here blocking motion is enough, so a colliding pane-shaped block counts as suffocating
         * and view-blocking.
         */
        StatePredicate isSuffocating = (s, g, p) -> s.blocksMotion();
        SidedStatePredicate isViewBlocking = (s, g, p, d) -> s.blocksMotion();

        private Properties() {}

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public ResourceKey<Block> id() { return id; }
        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties friction(float friction) { this.friction = friction; return this; }
        public Properties speedFactor(float factor) { this.speedFactor = factor; return this; }
        public Properties jumpFactor(float factor) { this.jumpFactor = factor; return this; }
        public Properties sound(SoundType sound) { this.soundType = sound; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { this.lightEmission = emission; return this; }
        public Properties isSuffocating(StatePredicate predicate) { this.isSuffocating = predicate; return this; }
        public Properties isViewBlocking(SidedStatePredicate predicate) { this.isViewBlocking = predicate; return this; }
    }
}
