// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.phys;

/** An immutable 2D vector of floats. */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0, 0);
    public final float x;
    public final float y;
    public Vec2(float x, float y) { this.x = x; this.y = y; }
    public float length() { return (float) Math.sqrt(x * x + y * y); }
    public Vec2 normalized() { float l = length(); return l < 1.0E-4F ? ZERO : new Vec2(x / l, y / l); }
    @Override public boolean equals(Object o) { return o instanceof Vec2 v && v.x == x && v.y == y; }
    @Override public int hashCode() { return Float.hashCode(x) * 31 + Float.hashCode(y); }
    @Override public String toString() { return "(" + x + ", " + y + ")"; }
}
