// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.attribute;

import java.util.function.Function;

import net.minecraft.world.level.Level;

/** A value of the environment (like the sun's angle) computed from a level's state. */
public final class EnvironmentAttribute<T> {
    private final String name;
    private final T defaultValue;
    private final Function<Level, T> dimensionValue;

    public EnvironmentAttribute(String name, T defaultValue, Function<Level, T> dimensionValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.dimensionValue = dimensionValue;
    }

    public String name() { return name; }
    public T defaultValue() { return defaultValue; }

    T compute(Level level) {
        if (level == null) return defaultValue;
        T value = dimensionValue.apply(level);
        return value == null ? defaultValue : value;
    }

    @Override
    public String toString() { return "EnvironmentAttribute[" + name + "]"; }
}
