// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.player;

/** The two player arm shapes. */
public enum PlayerModelType {
    SLIM("slim"), WIDE("wide");

    private final String id;

    PlayerModelType(String id) { this.id = id; }

    public String id() { return id; }

    public static PlayerModelType byName(String name) { return "slim".equals(name) ? SLIM : WIDE; }
}
