// Stand-in for the host (Mod Menu), written from the mod's calls; not the real library.
package com.terraformersmc.modmenu.api;

/** The "modmenu" entrypoint: a mod offers its configuration screen to the mod list. */
public interface ModMenuApi {
    /** The factory of the mod's configuration screen; by default the mod has none (the factory makes null). */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
