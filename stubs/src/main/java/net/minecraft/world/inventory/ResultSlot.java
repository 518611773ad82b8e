// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The output slot of a crafting grid: items can be taken from it but not put in. */
public class ResultSlot extends Slot {
    private final Container craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, Container craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    @Override public ItemStack remove(int amount) {
        if (hasItem()) removeCount += Math.min(amount, getItem().getCount());
        return super.remove(amount);
    }

    /** Taking the result uses up one item from each filled grid slot. */
    @Override public void onTake(Player taker, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            if (!craftSlots.getItem(i).isEmpty()) craftSlots.removeItem(i, 1);
        }
        removeCount = 0;
        super.onTake(taker, stack);
    }

    public Player getPlayer() { return player; }

    public int removedCount() { return removeCount; }
}
