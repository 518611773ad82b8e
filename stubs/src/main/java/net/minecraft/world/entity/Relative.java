// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** Parts of a teleport that are relative to the current state instead of absolute. */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    public static final Set<Relative> ALL = EnumSet.allOf(Relative.class);
    public static final Set<Relative> ROTATION = EnumSet.of(X_ROT, Y_ROT);
    public static final Set<Relative> DELTA = EnumSet.of(DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA);

    public static Set<Relative> union(Set<Relative> a, Set<Relative> b) {
        EnumSet<Relative> result = a.isEmpty() ? EnumSet.noneOf(Relative.class) : EnumSet.copyOf(a);
        result.addAll(b);
        return result;
    }
}
