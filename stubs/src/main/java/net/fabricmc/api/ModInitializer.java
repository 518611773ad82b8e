// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.api;

/** The common entrypoint ("main"): the loader calls it once on both sides. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
