// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that has an item form. */
public interface ItemLike {
    Item asItem();
}
