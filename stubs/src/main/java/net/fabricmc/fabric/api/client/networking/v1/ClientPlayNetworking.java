// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Play-phase payloads on the client: receivers for what the server sends, and sending to it. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = NetworkingImpl.receiverMap();

    /**
     * Registers the receiver of a server-to-client payload type, which must already be registered
     * in {@link PayloadTypeRegistry#playS2C()}.
     *
     * @return false if that type already had a receiver
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().contains(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type
                    + ": the payload type is not registered in PayloadTypeRegistry.playS2C()");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The types this client can receive (what it announces to the server). */
    public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() {
        synchronized (RECEIVERS) {
            return Set.copyOf(RECEIVERS.keySet());
        }
    }

    /** Whether the server announced it can receive payloads of that type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return NetworkingImpl.serverCanReceivePlay(type);
    }

    public static Packet<?> createC2SPacket(CustomPacketPayload payload) {
        NetworkingImpl.checkRegistered(NetworkingImpl.Route.SERVERBOUND_PLAY, payload);
        return new PayloadPacket(NetworkingImpl.Route.SERVERBOUND_PLAY, payload);
    }

    /** Sends a payload to the server. */
    public static void send(CustomPacketPayload payload) {
        NetworkingImpl.checkRegistered(NetworkingImpl.Route.SERVERBOUND_PLAY, payload);
        NetworkingImpl.transport().toServerPlay(payload);
    }

    /**
     * Host side: hands a payload that arrived from the server to its receiver.
     *
     * @return false if no receiver is registered for its type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(Minecraft client, LocalPlayer player, CustomPacketPayload payload,
                                  PacketSender responseSender) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new ContextImpl(client, player, responseSender));
        return true;
    }

    private record ContextImpl(Minecraft client, LocalPlayer player, PacketSender responseSender) implements Context {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
