// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.gamerules;

/** One game rule: its id and default value. */
public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String id() { return id; }
    public T defaultValue() { return defaultValue; }
    @Override public String toString() { return id; }
}
