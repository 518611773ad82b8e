// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.permissions;

/** What a player or command source may do. */
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);
}
