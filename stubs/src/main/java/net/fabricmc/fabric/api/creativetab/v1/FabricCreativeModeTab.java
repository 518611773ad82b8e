// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

/** Makes creative-inventory tabs for mods; the tab is registered by the caller like any registry entry. */
public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {
    }

    /** A builder for a new tab (title, icon and listed items are set on it). */
    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder();
    }
}
