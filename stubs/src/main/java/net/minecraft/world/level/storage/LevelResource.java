// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.storage;

/** A path inside a world's save folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATA = new LevelResource("data");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
