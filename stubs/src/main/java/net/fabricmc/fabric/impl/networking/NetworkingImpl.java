// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.impl.networking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Shared state of the networking stand-in: the receivers each side registered, the channels each
 * side announced to the other, and the transport that carries sent payloads. The launcher installs
 * a {@link Transport} that encodes a payload with its registered codec, decodes it on the other
 * side and hands it to the {@code receive} method of that side's networking class. Until then,
 * every sent payload is recorded in {@link #OUTBOX}.
 */
public final class NetworkingImpl {
    private NetworkingImpl() {
    }

    /** Where a payload goes. */
    public enum Route {
        CLIENTBOUND_PLAY(true), SERVERBOUND_PLAY(false), CLIENTBOUND_CONFIGURATION(true), SERVERBOUND_CONFIGURATION(false);

        public final boolean clientbound;

        Route(boolean clientbound) {
            this.clientbound = clientbound;
        }

        public PayloadTypeRegistry<?> registry() {
            return switch (this) {
                case CLIENTBOUND_PLAY -> PayloadTypeRegistry.playS2C();
                case SERVERBOUND_PLAY -> PayloadTypeRegistry.playC2S();
                case CLIENTBOUND_CONFIGURATION -> PayloadTypeRegistry.configurationS2C();
                case SERVERBOUND_CONFIGURATION -> PayloadTypeRegistry.configurationC2S();
            };
        }
    }

    /** Carries sent payloads to the other side; installed by the launcher. */
    public interface Transport {
        void toClientPlay(ServerPlayer player, CustomPacketPayload payload);

        void toServerPlay(CustomPacketPayload payload);

        void toClientConfiguration(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload);

        void toServerConfiguration(CustomPacketPayload payload);
    }

    /** A payload recorded by the default transport; target is the player or listener, or null toward the server. */
    public record Sent(Route route, Object target, CustomPacketPayload payload) {
    }

    public static final List<Sent> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    private static final Transport RECORDING = new Transport() {
        @Override
        public void toClientPlay(ServerPlayer player, CustomPacketPayload payload) {
            OUTBOX.add(new Sent(Route.CLIENTBOUND_PLAY, player, payload));
        }

        @Override
        public void toServerPlay(CustomPacketPayload payload) {
            OUTBOX.add(new Sent(Route.SERVERBOUND_PLAY, null, payload));
        }

        @Override
        public void toClientConfiguration(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
            OUTBOX.add(new Sent(Route.CLIENTBOUND_CONFIGURATION, listener, payload));
        }

        @Override
        public void toServerConfiguration(CustomPacketPayload payload) {
            OUTBOX.add(new Sent(Route.SERVERBOUND_CONFIGURATION, null, payload));
        }
    };

    private static volatile Transport transport = RECORDING;

    public static Transport transport() {
        return transport;
    }

    /** Installs the transport; null restores the recording one. */
    public static void setTransport(Transport newTransport) {
        transport = newTransport == null ? RECORDING : newTransport;
    }

    /** Throws unless the payload's type is registered for the route. */
    public static void checkRegistered(Route route, CustomPacketPayload payload) {
        if (!route.registry().contains(payload.type())) {
            throw new IllegalArgumentException("Payload type " + payload.type() + " is not registered for "
                    + route.registry().name());
        }
    }

    /** A receiver map in registration order. */
    public static <H> Map<CustomPacketPayload.Type<?>, H> receiverMap() {
        return Collections.synchronizedMap(new LinkedHashMap<>());
    }

    // ---- channels announced by the other side (what canSend answers from) ----

    private static final Map<UUID, Set<CustomPacketPayload.Type<?>>> CLIENT_PLAY_CHANNELS =
            Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<ServerConfigurationPacketListenerImpl, Set<CustomPacketPayload.Type<?>>> CLIENT_CONFIGURATION_CHANNELS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<CustomPacketPayload.Type<?>> SERVER_PLAY_CHANNELS = Collections.synchronizedSet(new HashSet<>());
    private static final Set<CustomPacketPayload.Type<?>> SERVER_CONFIGURATION_CHANNELS = Collections.synchronizedSet(new HashSet<>());

    /** Records the play channels the client of this player can receive. */
    public static void setClientPlayChannels(UUID player, Set<CustomPacketPayload.Type<?>> channels) {
        CLIENT_PLAY_CHANNELS.put(player, Set.copyOf(channels));
    }

    public static Set<CustomPacketPayload.Type<?>> clientPlayChannels(UUID player) {
        return CLIENT_PLAY_CHANNELS.getOrDefault(player, Set.of());
    }

    public static void forgetClient(UUID player) {
        CLIENT_PLAY_CHANNELS.remove(player);
    }

    /** Records the configuration channels the connecting client can receive. */
    public static void setClientConfigurationChannels(ServerConfigurationPacketListenerImpl listener,
                                                      Set<CustomPacketPayload.Type<?>> channels) {
        CLIENT_CONFIGURATION_CHANNELS.put(listener, Set.copyOf(channels));
    }

    public static Set<CustomPacketPayload.Type<?>> clientConfigurationChannels(ServerConfigurationPacketListenerImpl listener) {
        return CLIENT_CONFIGURATION_CHANNELS.getOrDefault(listener, Set.of());
    }

    /** Records the channels the server the client is connected to can receive. */
    public static void setServerChannels(Set<CustomPacketPayload.Type<?>> play, Set<CustomPacketPayload.Type<?>> configuration) {
        synchronized (SERVER_PLAY_CHANNELS) {
            SERVER_PLAY_CHANNELS.clear();
            SERVER_PLAY_CHANNELS.addAll(play);
        }
        synchronized (SERVER_CONFIGURATION_CHANNELS) {
            SERVER_CONFIGURATION_CHANNELS.clear();
            SERVER_CONFIGURATION_CHANNELS.addAll(configuration);
        }
    }

    public static boolean serverCanReceivePlay(CustomPacketPayload.Type<?> type) {
        return SERVER_PLAY_CHANNELS.contains(type);
    }

    public static boolean serverCanReceiveConfiguration(CustomPacketPayload.Type<?> type) {
        return SERVER_CONFIGURATION_CHANNELS.contains(type);
    }

    /** A sender whose packets and disconnects are handled by the given functions. */
    public static PacketSender sender(Route route, java.util.function.Consumer<CustomPacketPayload> send,
                                      java.util.function.Consumer<net.minecraft.network.chat.Component> disconnect) {
        return new PacketSender() {
            @Override
            public net.minecraft.network.protocol.Packet<?> createPacket(CustomPacketPayload payload) {
                checkRegistered(route, payload);
                return new PayloadPacket(route, payload);
            }

            @Override
            public void sendPacket(net.minecraft.network.protocol.Packet<?> packet) {
                if (!(packet instanceof PayloadPacket carried)) {
                    throw new IllegalArgumentException("Only payload packets travel through this sender: " + packet);
                }
                send.accept(carried.payload());
            }

            @Override
            public void disconnect(net.minecraft.network.chat.Component reason) {
                disconnect.accept(reason);
            }
        };
    }
}
