// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<ServerGamePacketListener> {
    public int getSlot() { return slot; }

    @Override public void handle(ServerGamePacketListener listener) { listener.handleSetCarriedItem(this); }
}
