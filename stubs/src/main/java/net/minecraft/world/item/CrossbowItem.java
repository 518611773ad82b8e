// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

import java.util.List;

/** Loaded by holding use for the charge time; a loaded crossbow fires on the next use. */
public class CrossbowItem extends ProjectileWeaponItem {
    public static final int DEFAULT_CHARGE_DURATION = 25;

    public CrossbowItem(Properties properties) { super(properties); }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.isEmpty();
    }

    public static void setCharged(ItemStack stack, List<ItemStack> projectiles) {
        stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(projectiles));
    }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            // Fires: the loaded projectiles leave the crossbow.
            stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            stack.hurtAndBreak(1, player, hand);
            return InteractionResult.CONSUME;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return DEFAULT_CHARGE_DURATION + 3; }

    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.CROSSBOW; }

    /** Loads one arrow when the charge time has passed. */
    @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        int held = getUseDuration(stack, entity) - remaining;
        if (held < DEFAULT_CHARGE_DURATION || isCharged(stack)) return false;
        setCharged(stack, List.of(new ItemStack(Items.ARROW)));
        return true;
    }

    @Override public int getDefaultProjectileRange() { return 8; }
}
