/*
 * Client half of the handshake. It answers a matching Challenge with its own version and
 * disconnects on a mismatch. When configuration ends it disconnects if no matching challenge has
 * arrived.
 */
package com.selvonex.selvonex.fabric;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;

/** Client-side handshake handling. */
public final class PowerProtocolClient {
    /**
     * volatile so a write made in one callback is visible to another callback running on a
     * different thread.
     */
    private static volatile boolean confirmed;

    private PowerProtocolClient() {
    }

    public static void initializeClient() {
        // Reset at each configuration start and on disconnect, so a previous connection's
        // confirmation never carries over.
        ClientConfigurationConnectionEvents.START.register((listener, client) -> confirmed = false);
        ClientConfigurationNetworking.registerGlobalReceiver(PowerProtocol.Challenge.TYPE, (payload, context) -> {
            if (!PowerProtocol.compatible(payload.version())) {
                context.responseSender().disconnect(PowerProtocol.mismatchMessage(payload.version()));
                return;
            }
            confirmed = true;
            context.responseSender().sendPacket(new PowerProtocol.Response(PowerProtocol.VERSION));
        });
        ClientConfigurationConnectionEvents.COMPLETE.register((listener, client) -> {
            if (!confirmed) {
                // A server without the mod never sends a Challenge, so confirmed stays false and
                // the client ends the connection locally with this message.
                listener.handleDisconnect(new ClientboundDisconnectPacket(
                        Component.literal("Powers of Reference " + PowerProtocol.VERSION
                                + " must also be installed on the server.")));
            }
        });
        ClientConfigurationConnectionEvents.DISCONNECT.register((listener, client) -> confirmed = false);
    }
}
