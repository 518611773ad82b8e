// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.permissions;

/** Holds every permission at or below one operator level. */
public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet {
    public static final LevelBasedPermissionSet ALL = new LevelBasedPermissionSet(PermissionLevel.ALL);
    public static final LevelBasedPermissionSet MODERATOR = new LevelBasedPermissionSet(PermissionLevel.MODERATORS);
    public static final LevelBasedPermissionSet GAMEMASTER = new LevelBasedPermissionSet(PermissionLevel.GAMEMASTERS);
    public static final LevelBasedPermissionSet ADMIN = new LevelBasedPermissionSet(PermissionLevel.ADMINS);
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(PermissionLevel.OWNERS);

    public static LevelBasedPermissionSet forLevel(PermissionLevel level) {
        return switch (level) {
            case ALL -> ALL;
            case MODERATORS -> MODERATOR;
            case GAMEMASTERS -> GAMEMASTER;
            case ADMINS -> ADMIN;
            case OWNERS -> OWNER;
        };
    }

    @Override
    public boolean hasPermission(Permission permission) { return level.isEqualOrHigherThan(permission.level()); }
}
