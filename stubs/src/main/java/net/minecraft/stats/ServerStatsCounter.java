// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.stats;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/** A player's statistics on the server, kept per player and marked dirty when changed. */
public class ServerStatsCounter extends StatsCounter {
    private final MinecraftServer server;
    private final File file;
    private final Set<Stat<?>> dirty = new HashSet<>();

    public ServerStatsCounter(MinecraftServer server, File file) {
        this.server = server;
        this.file = file;
    }

    @Override
    public void setValue(Object player, Stat<?> stat, int value) {
        super.setValue(player, stat, value);
        dirty.add(stat);
    }

    public Set<Stat<?>> getDirty() {
        Set<Stat<?>> copy = new HashSet<>(dirty);
        dirty.clear();
        return copy;
    }

    public File file() { return file; }

    public MinecraftServer server() { return server; }

    public void save() {
    }
}
