// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod's metadata file declares. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
