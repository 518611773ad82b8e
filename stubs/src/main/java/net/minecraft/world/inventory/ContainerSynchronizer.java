// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

import java.util.List;

/** Sends a menu's contents to the client that shows it. */
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    default void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
    }
}
