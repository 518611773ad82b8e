// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** Total ticks of each clock; all clocks advance by one each tick unless paused. */
public class ServerClockManager {
    private final Map<ResourceKey<WorldClock>, Long> ticks = new HashMap<>();
    private boolean paused;

    private static ResourceKey<WorldClock> key(Holder<WorldClock> clock) {
        return clock.unwrapKey().orElseThrow(() -> new IllegalArgumentException("Unregistered clock: " + clock));
    }

    public synchronized void setTotalTicks(Holder<WorldClock> clock, long value) { ticks.put(key(clock), value); }
    public synchronized long getOverworldTicks() { return ticks.getOrDefault(WorldClocks.OVERWORLD, 0L); }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isPaused() { return paused; }

    public synchronized void tick() {
        if (paused) return;
        ticks.merge(WorldClocks.OVERWORLD, 1L, Long::sum);
        for (Map.Entry<ResourceKey<WorldClock>, Long> e : ticks.entrySet()) {
            if (e.getKey() != WorldClocks.OVERWORLD) e.setValue(e.getValue() + 1);
        }
    }
}
