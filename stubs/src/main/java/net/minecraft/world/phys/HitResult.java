// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.phys;

/** Where a ray cast ended and what it hit. */
public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }
    public abstract Type getType();
}
