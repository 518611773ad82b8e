// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientCommonPacketListener> {
    @Override public void handle(ClientCommonPacketListener listener) { listener.handleCustomPayload(this); }
}
