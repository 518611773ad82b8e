// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's word that it has loaded the world and the player may be acted on. */
public record ServerboundPlayerLoadedPacket() implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleAcceptPlayerLoad(this); }
}
