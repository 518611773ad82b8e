// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Lights a fire on the clicked face, costing one durability. */
public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos target = context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(target).isAir()) return InteractionResult.FAIL;
        Identifier fire = Identifier.withDefaultNamespace("fire");
        if (!BuiltInRegistries.BLOCK.containsKey(fire)) return InteractionResult.FAIL;
        level.setBlock(target, BuiltInRegistries.BLOCK.getValue(fire).defaultBlockState(), 11);
        if (context.getPlayer() != null) context.getItemInHand().hurtAndBreak(1, context.getPlayer(), context.getHand());
        return InteractionResult.SUCCESS;
    }
}
