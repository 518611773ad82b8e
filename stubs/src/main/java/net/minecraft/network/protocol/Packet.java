// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message of one protocol, handled by the receiving side's listener. */
public interface Packet<T extends PacketListener> {
    void handle(T listener);

    default boolean isTerminal() { return false; }
}
