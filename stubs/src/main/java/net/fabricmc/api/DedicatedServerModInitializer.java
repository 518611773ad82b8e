// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.api;

/** The dedicated-server entrypoint ("server"). */
@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
