// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

/** Receives the packets of one side of a connection. */
public interface PacketListener {
    PacketFlow flow();

    void onDisconnect(Component reason);

    default boolean isAcceptingMessages() { return true; }
}
