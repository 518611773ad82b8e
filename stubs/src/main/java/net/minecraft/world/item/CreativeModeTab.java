// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** A tab of the creative inventory: a title, an icon and the items it lists. */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private ItemStack icon;

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.title;
        this.iconGenerator = builder.icon;
        this.displayItemsGenerator = builder.displayItems;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() {
        if (icon == null) icon = iconGenerator.get();
        return icon;
    }

    /** Runs the tab's generator and keeps what it lists. */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear();
        displayItemsGenerator.accept(parameters, new Output() {
            @Override public void accept(ItemStack stack, TabVisibility visibility) {
                // Only empty stacks are refused here; the game also throws on a stack whose count
                // is not exactly one and on a stack already listed for the parent tab.
                if (stack.isEmpty()) throw new IllegalArgumentException("Tab lists an empty stack");
                // The visibility argument is ignored, so search-tab-only stacks land in this list
                // too, where the game keeps separate parent-tab and search-tab lists.
                displayItems.add(stack);
            }
        });
    }

    public List<ItemStack> getDisplayItems() { return Collections.unmodifiableList(displayItems); }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : displayItems) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    @Override public String toString() { return "CreativeModeTab[" + displayName.getString() + "]"; }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY;
    }

    /** What a tab's generator is given: the enabled features and whether operator items show. */
    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Receives the items a tab lists. */
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(Item item) { accept(new ItemStack(item)); }

        default void accept(Item item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }

        default void acceptAll(java.util.Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItems = (parameters, output) -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItems = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
