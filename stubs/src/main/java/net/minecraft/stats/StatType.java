// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

/** A family of statistics over values of T (items used, blocks mined, ...); one Stat per value. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(String name) { this.name = name; }

    public String getName() { return name; }

    public synchronized Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    public boolean contains(T value) { return map.containsKey(value); }

    @Override
    public String toString() { return "StatType[" + name + "]"; }
}
