// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** The one-slot container holding a crafting result. */
public class ResultContainer extends SimpleContainer {
    public ResultContainer() { super(1); }
}
