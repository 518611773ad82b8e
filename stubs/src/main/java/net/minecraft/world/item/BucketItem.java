// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A bucket: empty ones pick up a liquid, full ones pour theirs out. */
public class BucketItem extends Item {
    /** The liquid block this bucket holds, or null for an empty bucket. */
    private final Identifier content;

    public BucketItem(Identifier content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Identifier getContent() { return content; }

    /** Pours the liquid into the block next to the clicked face, or fills an empty bucket from a liquid block there. */
    @Override public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos target = context.getClickedPos().relative(context.getClickedFace());
        Player player = context.getPlayer();
        boolean creative = player != null && player.isCreative();
        if (content != null) {
            if (!level.getBlockState(target).isAir()) return InteractionResult.FAIL;
            BlockState liquid = BuiltInRegistries.BLOCK.getValue(content).defaultBlockState();
            if (!level.setBlock(target, liquid, 11)) return InteractionResult.FAIL;
            if (!creative && player != null) player.setItemInHand(context.getHand(), new ItemStack(Items.BUCKET));
            return InteractionResult.SUCCESS;
        }
        BlockState there = level.getBlockState(context.getClickedPos());
        Identifier id = BuiltInRegistries.BLOCK.getKey(there.getBlock());
        Item filled = "water".equals(id.getPath()) ? Items.WATER_BUCKET : "lava".equals(id.getPath()) ? Items.LAVA_BUCKET : null;
        if (filled == null) return InteractionResult.PASS;
        level.setBlock(context.getClickedPos(), BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("air")).defaultBlockState(), 11);
        if (!creative && player != null) {
            context.getItemInHand().shrink(1);
            if (context.getItemInHand().isEmpty()) player.setItemInHand(context.getHand(), new ItemStack(filled));
            else player.getInventory().add(new ItemStack(filled));
        }
        return InteractionResult.SUCCESS;
    }
}
