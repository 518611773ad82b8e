// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.Packet;

/** Sent by the server once every configuration task has completed. */
public record ClientboundFinishConfigurationPacket() implements Packet<ClientConfigurationPacketListener> {
    @Override public void handle(ClientConfigurationPacketListener listener) { listener.handleConfigurationFinished(this); }
    @Override public boolean isTerminal() { return true; }
}
