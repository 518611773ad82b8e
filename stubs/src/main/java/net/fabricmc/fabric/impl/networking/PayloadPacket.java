// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.impl.networking;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The packet that carries one custom payload on a route. The transport unwraps it and hands the
 * payload to the receiving side's networking class, so it is never handled by a listener itself.
 */
public record PayloadPacket(NetworkingImpl.Route route, CustomPacketPayload payload) implements Packet<PacketListener> {
    @Override
    public void handle(PacketListener listener) {
        throw new IllegalStateException("Payload " + payload.type() + " (" + route
                + ") must be delivered through the networking transport, not handled by " + listener);
    }
}
