// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container extends Iterable<ItemStack> {
    int DEFAULT_DISTANCE_BUFFER = 4;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Takes up to count items out of a slot and returns them. */
    ItemStack removeItem(int slot, int count);

    /** Empties a slot and returns what it held. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() { return 99; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    void setChanged();

    default boolean stillValid(Player player) { return true; }

    default void startOpen(Player player) {
    }

    default void stopOpen(Player player) {
    }

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    void clearContent();

    default int countItem(Item item) {
        int total = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.getItem() == item) total += stack.getCount();
        }
        return total;
    }

    default boolean hasAnyMatching(java.util.function.Predicate<ItemStack> predicate) {
        for (int i = 0; i < getContainerSize(); i++) if (predicate.test(getItem(i))) return true;
        return false;
    }

    @Override default java.util.Iterator<ItemStack> iterator() {
        return new java.util.Iterator<>() {
            private int next;

            @Override public boolean hasNext() { return next < getContainerSize(); }

            @Override public ItemStack next() {
                if (!hasNext()) throw new java.util.NoSuchElementException();
                return getItem(next++);
            }
        };
    }
}
