// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A block placement: the block goes into the clicked block when that one can be replaced (air),
 * else into the neighbour on the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
        // Only air counts as replaceable in this stub, here and in canPlace, while Minecraft asks
        // the block whether it can be replaced, so grass or water qualify there.
        this.replaceClicked = level.getBlockState(hit.getBlockPos()).isAir();
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }

    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).isAir(); }

    public boolean replacingClickedOnBlock() { return replaceClicked; }

    public Direction getNearestLookingDirection() {
        Player player = getPlayer();
        if (player == null) return Direction.DOWN;
        float pitch = player.getXRot();
        if (pitch > 45.0F) return Direction.DOWN;
        if (pitch < -45.0F) return Direction.UP;
        return getHorizontalDirection();
    }

    public Direction getHorizontalDirection() {
        Player player = getPlayer();
        // With no player, yaw 0 gives SOUTH here, while Minecraft's UseOnContext gives NORTH.
        float yaw = player == null ? 0.0F : player.getYRot();
        int quarter = Math.floorMod(Math.round(yaw / 90.0F), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
}
