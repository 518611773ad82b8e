// Stand-in for the host (Fabric loader), written from the mod's calls; not the real loader.
package net.fabricmc.api;

/** The physical side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
