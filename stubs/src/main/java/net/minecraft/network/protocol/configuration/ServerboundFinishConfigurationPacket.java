// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.Packet;

/** The client's acknowledgement that configuration is over; the server then starts play. */
public record ServerboundFinishConfigurationPacket() implements Packet<ServerConfigurationPacketListener> {
    @Override public void handle(ServerConfigurationPacketListener listener) { listener.handleConfigurationFinished(this); }
    @Override public boolean isTerminal() { return true; }
}
