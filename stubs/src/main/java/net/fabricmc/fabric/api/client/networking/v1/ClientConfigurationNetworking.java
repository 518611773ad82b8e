// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Configuration-phase payloads on the client. */
public final class ClientConfigurationNetworking {
    private ClientConfigurationNetworking() {
    }

    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS =
            NetworkingImpl.receiverMap();

    /**
     * Registers the receiver of a server-to-client configuration payload type, which must already
     * be registered in {@link PayloadTypeRegistry#configurationS2C()}.
     *
     * @return false if that type already had a receiver
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                ConfigurationPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.configurationS2C().contains(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type
                    + ": the payload type is not registered in PayloadTypeRegistry.configurationS2C()");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The types this client can receive while configuring (what it announces to the server). */
    public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() {
        synchronized (RECEIVERS) {
            return Set.copyOf(RECEIVERS.keySet());
        }
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return NetworkingImpl.serverCanReceiveConfiguration(type);
    }

    public static void send(CustomPacketPayload payload) {
        NetworkingImpl.checkRegistered(NetworkingImpl.Route.SERVERBOUND_CONFIGURATION, payload);
        NetworkingImpl.transport().toServerConfiguration(payload);
    }

    /**
     * Host side: hands a configuration payload from the server to its receiver.
     *
     * @return false if no receiver is registered for its type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(Minecraft client, CustomPacketPayload payload, PacketSender responseSender) {
        ConfigurationPayloadHandler handler = RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new ContextImpl(client, responseSender));
        return true;
    }

    private record ContextImpl(Minecraft client, PacketSender responseSender) implements Context {
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        PacketSender responseSender();
    }
}
