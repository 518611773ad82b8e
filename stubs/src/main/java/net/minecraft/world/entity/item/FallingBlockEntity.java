// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block that falls: it moves with gravity and, when it lands, places its block where it
 * stopped (or drops it as an item when that place is taken and dropItem is set).
 */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.STONE.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    public CompoundTag blockData;
    private boolean cancelDrop;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    private BlockPos startPos = BlockPos.containing(0, 0, 0);

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityTypes.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(Vec3.ZERO);
        setOldPosAndRot();
        this.startPos = blockPosition();
    }

    /** Takes the block at pos out of the level and returns it as a falling entity there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        // Always leaves air in this stub; Minecraft leaves the block's fluid, such as the water of
        // a waterlogged block.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() { return blockState; }
    public BlockPos getStartPos() { return startPos; }
    public void setStartPos(BlockPos pos) { this.startPos = pos; }
    public void disableDrop() { cancelDrop = true; }

    public void setHurtsEntities(float perDistance, int max) {
        hurtEntities = true;
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        time++;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level() instanceof ServerLevel server) {
            BlockPos pos = blockPosition();
            if (onGround()) {
                land(server, pos);
            } else if (time > 100 && (pos.getY() <= level().getMinY() || pos.getY() > level().getMaxY()) || time > 600) {
                if (dropItem) spawnAtLocation(server, new net.minecraft.world.item.ItemStack(blockState.getBlock().asItem()));
                discard();
            }
        }
    }

    private void land(ServerLevel level, BlockPos pos) {
        discard();
        if (cancelDrop) return;
        BlockState there = level.getBlockState(pos);
        // Only air or fluid counts as room here; Minecraft also places into other replaceable
        // blocks and checks that the block can survive there.
        if (there.isAir() || !level.getFluidState(pos).isEmpty()) {
            // blockData is never written to a block entity in this stub, unlike Minecraft.
            level.setBlock(pos, blockState, 3);
        } else if (dropItem) {
            spawnAtLocation(level, new net.minecraft.world.item.ItemStack(blockState.getBlock().asItem()));
        }
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        if (!hurtEntities || !(level() instanceof ServerLevel server)) return false;
        int fall = (int) Math.ceil(distance - 1.0);
        if (fall <= 0) return false;
        float damage = Math.min((float) Math.floor(fall * fallDamagePerDistance), fallDamageMax);
        // Every entity in the box is hurt here; Minecraft skips non-living, creative and spectator
        // entities.
        for (Entity entity : server.getEntities(this, getBoundingBox())) {
            entity.hurtServer(server, damageSources().fallingBlock(this), damage);
        }
        return true;
    }
}
