// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.stats;

/** One statistic: a type and the value it counts for. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }

    @Override
    public String toString() { return type.getName() + ":" + value; }
}
