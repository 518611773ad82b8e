// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

/** An open inventory screen's server side: its slots, the stack on the cursor, and syncing. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    private int stateId;
    private int fullSyncs;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public boolean isValidSlotIndex(int index) { return index == -1 || index == -999 || index >= 0 && index < slots.size(); }

    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    public int getStateId() { return stateId; }

    public int incrementStateId() { return stateId = (stateId + 1) & 0x7FFF; }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot and the carried stack to the client, so its view matches the server's. */
    public void sendAllDataToRemote() {
        fullSyncs++;
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        if (synchronizer != null) synchronizer.sendInitialData(this, getItems(), carried.copy());
    }

    /** How many full resyncs were sent. */
    public int fullSyncCount() { return fullSyncs; }

    /** Sends the slots that changed since the last sync. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                lastSlots.set(i, now.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
    }

    public void broadcastFullState() { sendAllDataToRemote(); }

    public abstract boolean stillValid(Player player);

    /** Shift-click: moves a slot's stack elsewhere; returns what was moved or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves a stack into the slots in [start, end), filling matching stacks first. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(backwards ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (pass == 0 ? here.isEmpty() || !ItemStack.isSameItemSameComponents(here, stack) : !here.isEmpty()) continue;
                int before = stack.getCount();
                slot.safeInsert(stack);
                moved |= stack.getCount() != before;
            }
        }
        return moved;
    }
}
