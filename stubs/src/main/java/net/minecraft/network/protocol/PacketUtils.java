// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.RunningOnDifferentThreadException;
import net.minecraft.server.level.ServerLevel;

/** Packets that act on the world are handled on the server thread. */
public final class PacketUtils {
    private PacketUtils() {}

    /**
     * Returns on the server thread. Elsewhere the packet is queued for that thread and its
     * handling here stops with {@link RunningOnDifferentThreadException}.
     */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        if (level.getServer().isSameThread()) return;
        level.getServer().execute(() -> packet.handle(listener));
        throw RunningOnDifferentThreadException.RUNNING_ON_DIFFERENT_THREAD;
    }
}
