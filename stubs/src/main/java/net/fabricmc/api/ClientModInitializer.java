// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.api;

/** The client entrypoint ("client"): the loader calls it once on the client after the common one. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
