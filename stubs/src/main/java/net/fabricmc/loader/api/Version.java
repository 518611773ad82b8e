// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.loader.api;

/** A mod version as written in its metadata. */
public interface Version extends Comparable<Version> {
    String getFriendlyString();

    @Override
    default int compareTo(Version other) {
        return getFriendlyString().compareTo(other.getFriendlyString());
    }
}
