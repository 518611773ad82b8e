// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Configuration-phase payloads on the server. */
public final class ServerConfigurationNetworking {
    private ServerConfigurationNetworking() {
    }

    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPacketHandler<?>> RECEIVERS =
            NetworkingImpl.receiverMap();

    /**
     * Registers the receiver of a client-to-server configuration payload type, which must already
     * be registered in {@link PayloadTypeRegistry#configurationC2S()}.
     *
     * @return false if that type already had a receiver
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                ConfigurationPacketHandler<T> handler) {
        if (!PayloadTypeRegistry.configurationC2S().contains(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type
                    + ": the payload type is not registered in PayloadTypeRegistry.configurationC2S()");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() {
        synchronized (RECEIVERS) {
            return Set.copyOf(RECEIVERS.keySet());
        }
    }

    /** Whether the connecting client announced it can receive payloads of that type. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload.Type<?> type) {
        return NetworkingImpl.clientConfigurationChannels(listener).contains(type);
    }

    /** The packet that carries a configuration payload to the client. */
    public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
        NetworkingImpl.checkRegistered(NetworkingImpl.Route.CLIENTBOUND_CONFIGURATION, payload);
        return new PayloadPacket(NetworkingImpl.Route.CLIENTBOUND_CONFIGURATION, payload);
    }

    public static void send(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        NetworkingImpl.checkRegistered(NetworkingImpl.Route.CLIENTBOUND_CONFIGURATION, payload);
        NetworkingImpl.transport().toClientConfiguration(listener, payload);
    }

    /**
     * Host side: hands a configuration payload from the client to its receiver.
     *
     * @return false if no receiver is registered for its type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(MinecraftServer server, ServerConfigurationPacketListenerImpl listener,
                                  CustomPacketPayload payload, PacketSender responseSender) {
        ConfigurationPacketHandler handler = RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new ContextImpl(server, listener, responseSender));
        return true;
    }

    private record ContextImpl(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener,
                               PacketSender responseSender) implements Context {
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerConfigurationPacketListenerImpl packetListener();

        PacketSender responseSender();
    }
}
