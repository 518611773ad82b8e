// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Play-phase payloads on the server: receivers for what clients send, and sending to a player. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = NetworkingImpl.receiverMap();

    /**
     * Registers the receiver of a client-to-server payload type, which must already be registered
     * in {@link PayloadTypeRegistry#playC2S()}.
     *
     * @return false if that type already had a receiver (the old one stays)
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().contains(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type
                    + ": the payload type is not registered in PayloadTypeRegistry.playC2S()");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() {
        synchronized (RECEIVERS) {
            return Set.copyOf(RECEIVERS.keySet());
        }
    }

    /** Whether the player's client announced it can receive payloads of that type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return NetworkingImpl.clientPlayChannels(player.getUUID()).contains(type);
    }

    /** The packet that carries the payload to a client. */
    public static Packet<?> createS2CPacket(CustomPacketPayload payload) {
        NetworkingImpl.checkRegistered(NetworkingImpl.Route.CLIENTBOUND_PLAY, payload);
        return new PayloadPacket(NetworkingImpl.Route.CLIENTBOUND_PLAY, payload);
    }

    /** Sends a payload to the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkingImpl.checkRegistered(NetworkingImpl.Route.CLIENTBOUND_PLAY, payload);
        NetworkingImpl.transport().toClientPlay(player, payload);
    }

    /**
     * Host side: hands a payload that arrived from the player's client to its receiver.
     *
     * @return false if no receiver is registered for its type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(MinecraftServer server, ServerPlayer player, CustomPacketPayload payload,
                                  PacketSender responseSender) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new ContextImpl(server, player, responseSender));
        return true;
    }

    private record ContextImpl(MinecraftServer server, ServerPlayer player, PacketSender responseSender)
            implements Context {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver learns about the payload it got. */
    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
