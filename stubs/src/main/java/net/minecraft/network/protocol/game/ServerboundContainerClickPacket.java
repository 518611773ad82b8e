// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A click in an open container: which menu, which slot, which button. */
public record ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, boolean shift)
        implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleContainerClick(this); }
}
