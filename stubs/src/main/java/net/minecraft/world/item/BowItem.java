// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Drawn by holding use; the draw time sets the shot's power. */
public class BowItem extends ProjectileWeaponItem {
    public static final int MAX_DRAW_DURATION = 20;

    public BowItem(Properties properties) { super(properties); }

    /** Draw power for a number of ticks held, from 0 to 1. */
    public static float getPowerForTime(int ticks) {
        float f = ticks / (float) MAX_DRAW_DURATION;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

    /** A release shoots when the bow was drawn far enough. */
    @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        float power = getPowerForTime(getUseDuration(stack, entity) - remaining);
        if (power < 0.1F) return false;
        stack.hurtAndBreak(1, entity, entity.getUsedItemHand());
        return true;
    }

    @Override public int getDefaultProjectileRange() { return 15; }
}
