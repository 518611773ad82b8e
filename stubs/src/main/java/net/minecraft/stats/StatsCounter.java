// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** Counts statistics. */
public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new HashMap<>();

    public void increment(Object player, Stat<?> stat, int amount) {
        setValue(player, stat, getValue(stat) + amount);
    }

    public void setValue(Object player, Stat<?> stat, int value) { stats.put(stat, value); }

    public int getValue(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    public <T> int getValue(StatType<T> type, T value) { return type.contains(value) ? getValue(type.get(value)) : 0; }
}
