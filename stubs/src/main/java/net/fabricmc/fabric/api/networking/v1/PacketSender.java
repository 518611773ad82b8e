// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends packets back over one connection, or closes it. */
public interface PacketSender {
    /** Wraps a payload in the packet that carries it in this sender's direction. */
    Packet<?> createPacket(CustomPacketPayload payload);

    void sendPacket(Packet<?> packet);

    default void sendPacket(CustomPacketPayload payload) {
        sendPacket(createPacket(payload));
    }

    /** Closes the connection, showing the reason to the client. */
    void disconnect(Component reason);
}
