// Stand-in for the host (Mod Menu), written from the mod's calls; not the real library.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Makes a mod's configuration screen, given the screen to return to. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
