// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.world.phys.Vec3;

/** The six block face directions, numbered 0..5 as down, up, north, south, west, east. */
public enum Direction {
    DOWN(0, 1, "down", 0, -1, 0),
    UP(1, 0, "up", 0, 1, 0),
    NORTH(2, 3, "north", 0, 0, -1),
    SOUTH(3, 2, "south", 0, 0, 1),
    WEST(4, 5, "west", -1, 0, 0),
    EAST(5, 4, "east", 1, 0, 0);

    private final int data3d;
    private final int opposite;
    private final String name;
    private final Vec3i normal;

    Direction(int data3d, int opposite, String name, int sx, int sy, int sz) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.name = name;
        this.normal = new Vec3i(sx, sy, sz);
    }

    /**
     * Negative values differ from the game, which takes the absolute remainder: -1 gives EAST here
     * (floorMod 5) but UP there.
     */
    public static Direction from3DDataValue(int value) { return values()[Math.floorMod(value, 6)]; }
    /** The face whose normal is closest to the given vector. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        // A zero vector gives DOWN here because a dot product of 0 beats negative infinity; the
        // game starts from the smallest positive float and answers NORTH.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getApproximateNearest(Vec3 v) { return getApproximateNearest(v.x, v.y, v.z); }

    public int get3DDataValue() { return data3d; }
    public Direction getOpposite() { return values()[opposite]; }
    public String getName() { return name; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getStep() { return normal; }
    public Vec3 getUnitVec3() { return new Vec3(getStepX(), getStepY(), getStepZ()); }
    public org.joml.Vector3f step() { return new org.joml.Vector3f(getStepX(), getStepY(), getStepZ()); }
    @Override public String toString() { return name; }

    /** The three axes. */
    public enum Axis {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public String getName() { return name; }
    }

    /** Horizontal or vertical directions, iterable. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        public boolean test(Direction d) { return faces.contains(d); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
