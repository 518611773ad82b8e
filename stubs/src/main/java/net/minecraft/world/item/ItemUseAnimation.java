// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

/** The arm pose while an item is held in use. */
public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    TRIDENT,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH,
    BUNDLE,
    SPEAR;
}
