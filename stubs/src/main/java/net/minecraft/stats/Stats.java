// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

/** The statistic types. */
public final class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("minecraft:crafted");
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("minecraft:picked_up");
    public static final StatType<Item> ITEM_DROPPED = new StatType<>("minecraft:dropped");
    public static final StatType<String> CUSTOM = new StatType<>("minecraft:custom");

    private Stats() {}
}
