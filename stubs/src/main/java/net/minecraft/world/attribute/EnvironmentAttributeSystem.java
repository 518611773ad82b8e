// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

/** A level's view of the environment attributes. */
public class EnvironmentAttributeSystem {
    private final Level level;

    public EnvironmentAttributeSystem(Level level) { this.level = level; }

    /** The attribute's value for the whole dimension at the current time. */
    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) { return attribute.compute(level); }

    /** The attribute's value at a position (here the same as the dimension's). */
    public <T> T getValue(EnvironmentAttribute<T> attribute, net.minecraft.world.phys.Vec3 position) { return attribute.compute(level); }
}
