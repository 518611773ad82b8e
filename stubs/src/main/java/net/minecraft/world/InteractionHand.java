// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world;

/** Which hand holds or uses an item. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND;
}
