// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

/** What a client listener handles in every phase after login. */
public interface ClientCommonPacketListener extends PacketListener {
    @Override default PacketFlow flow() { return PacketFlow.CLIENTBOUND; }

    void handleDisconnect(ClientboundDisconnectPacket packet);

    void handleCustomPayload(ClientboundCustomPayloadPacket packet);
}
