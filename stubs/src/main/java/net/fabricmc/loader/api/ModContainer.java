// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
