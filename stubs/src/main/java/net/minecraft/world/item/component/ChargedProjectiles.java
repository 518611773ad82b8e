// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

import java.util.List;

/** The projectiles loaded into a crossbow. */
public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) { this.items = items; }

    public static ChargedProjectiles of(List<ItemStack> items) {
        return items.isEmpty() ? EMPTY : new ChargedProjectiles(items.stream().map(ItemStack::copy).toList());
    }

    public List<ItemStack> getItems() { return items.stream().map(ItemStack::copy).toList(); }

    public boolean isEmpty() { return items.isEmpty(); }

    @Override public String toString() { return "ChargedProjectiles" + items; }
}
