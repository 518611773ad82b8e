// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.common;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientCommonPacketListener> {
    @Override public void handle(ClientCommonPacketListener listener) { listener.handleDisconnect(this); }
    @Override public boolean isTerminal() { return true; }
}
