// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block state property with a finite set of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public abstract List<T> getPossibleValues();
    public String getName(T value) { return String.valueOf(value); }
    @Override public String toString() { return "Property{" + name + "=" + getPossibleValues() + "}"; }
}
