// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's held movement keys that the server acts on: here only sneaking. */
public record ServerboundPlayerInputPacket(boolean shift) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerInput(this); }
}
