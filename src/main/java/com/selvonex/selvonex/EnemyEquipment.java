package com.selvonex.selvonex;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** What a freshly spawned awakened enemy carries besides the food EnemyManager gives it. */
public final class EnemyEquipment {
    private EnemyEquipment() {}

    /**
     * The brain strikes with the main hand when it closes in, so that hand gets a sword. The off
     * hand stays empty: the brain moves cooked beef from the inventory into it to eat.
     */
    public static void equip(PoweredEnemy p) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
    }
}
