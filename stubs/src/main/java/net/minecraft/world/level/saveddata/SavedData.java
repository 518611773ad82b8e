// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.saveddata;

/** Data saved with a dimension; it is written again only when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
