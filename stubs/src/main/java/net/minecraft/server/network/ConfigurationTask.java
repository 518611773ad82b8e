// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** One step of the configuration phase; it starts by sending packets and ends when completed. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    Type type();

    record Type(String id) {
        @Override public String toString() { return id; }
    }
}
