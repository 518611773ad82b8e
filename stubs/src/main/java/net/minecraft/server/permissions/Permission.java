// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.permissions;

/** A named right, held by anyone at or above the given operator level. */
public record Permission(String name, PermissionLevel level) {
}
