// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

/** The registries argument types may look names up in while commands are built. */
public interface CommandBuildContext {
    RegistryAccess registryAccess();

    static CommandBuildContext simple(RegistryAccess access) {
        return () -> access;
    }
}
