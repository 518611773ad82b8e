// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world;

import java.util.Locale;

/** The game difficulty. */
public enum Difficulty {
    PEACEFUL(0),
    EASY(1),
    NORMAL(2),
    HARD(3);

    private final int id;

    Difficulty(int id) { this.id = id; }

    public int getId() { return id; }

    public String getKey() { return name().toLowerCase(Locale.ROOT); }

    public static Difficulty byId(int id) { return values()[Math.floorMod(id, values().length)]; }

    public static Difficulty byName(String name) {
        for (Difficulty d : values()) if (d.getKey().equals(name)) return d;
        return null;
    }
}
