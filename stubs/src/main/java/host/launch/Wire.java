// Stand-in for the host (Fabric's payload transport over the connection); not the real library.
package host.launch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.fabricmc.fabric.impl.networking.NetworkingImpl.Route;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Carries payloads between the two ends: a sent payload is written with its registered codec into
 * a Netty buffer, travels as bytes, and is read back on the receiving end's thread and handed to
 * that side's receiver.
 */
final class Wire implements NetworkingImpl.Transport {
    /** A payload as it travels: its route, type and encoded body. */
    record Encoded(Route route, CustomPacketPayload.Type<?> type, ByteBuf body) implements Packet<PacketListener> {
        @Override
        public void handle(PacketListener listener) {
            throw new IllegalStateException("Encoded payload " + type + " is delivered by the wire, not by " + listener);
        }
    }

    private final Game game;

    Wire(Game game) {
        this.game = game;
    }

    @Override
    public void toClientPlay(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null) player.connection.send(new PayloadPacket(Route.CLIENTBOUND_PLAY, payload));
    }

    @Override
    public void toServerPlay(CustomPacketPayload payload) {
        game.clientEnd().send(new PayloadPacket(Route.SERVERBOUND_PLAY, payload));
    }

    @Override
    public void toClientConfiguration(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        listener.send(new PayloadPacket(Route.CLIENTBOUND_CONFIGURATION, payload));
    }

    @Override
    public void toServerConfiguration(CustomPacketPayload payload) {
        game.clientEnd().send(new PayloadPacket(Route.SERVERBOUND_CONFIGURATION, payload));
    }

    private static FriendlyByteBuf buffer(Game game, Route route, ByteBuf bytes) {
        // Play payloads are encoded and decoded against the server's registries on both ends in
        // this stub, while in the game each end builds its buffer on its own connection's registry
        // access.
        return route == Route.CLIENTBOUND_PLAY || route == Route.SERVERBOUND_PLAY
                ? new RegistryFriendlyByteBuf(bytes, game.server().registryAccess()) : new FriendlyByteBuf(bytes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Encoded encode(Game game, PayloadPacket packet) {
        ByteBuf bytes = Unpooled.buffer();
        ((PayloadTypeRegistry) packet.route().registry()).encode(buffer(game, packet.route(), bytes), packet.payload());
        return new Encoded(packet.route(), packet.payload().type(), bytes);
    }

    /** On the receiving end's thread: decodes the payload and hands it to that side's receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void deliver(Game game, Link at, Encoded encoded) {
        FriendlyByteBuf in = buffer(game, encoded.route(), encoded.body().duplicate());
        CustomPacketPayload payload = (CustomPacketPayload) ((PayloadTypeRegistry) encoded.route().registry()).decode(encoded.type(), in);
        if (in.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + encoded.type() + " left " + in.readableBytes() + " bytes unread");
        }
        boolean received = switch (encoded.route()) {
            case CLIENTBOUND_CONFIGURATION -> at.modded && ClientConfigurationNetworking.receive(game.client(), payload,
                    NetworkingImpl.sender(Route.SERVERBOUND_CONFIGURATION, ClientConfigurationNetworking::send, at::disconnect));
            case CLIENTBOUND_PLAY -> at.modded && ClientPlayNetworking.receive(game.client(), game.client().player, payload,
                    NetworkingImpl.sender(Route.SERVERBOUND_PLAY, ClientPlayNetworking::send, at::disconnect));
            case SERVERBOUND_CONFIGURATION -> {
                ServerConfigurationPacketListenerImpl listener = (ServerConfigurationPacketListenerImpl) at.getPacketListener();
                yield ServerConfigurationNetworking.receive(game.server(), listener, payload, NetworkingImpl.sender(
                        Route.CLIENTBOUND_CONFIGURATION, p -> ServerConfigurationNetworking.send(listener, p), listener::disconnect));
            }
            case SERVERBOUND_PLAY -> {
                ServerGamePacketListenerImpl listener = (ServerGamePacketListenerImpl) at.getPacketListener();
                yield ServerPlayNetworking.receive(game.server(), listener.player, payload, NetworkingImpl.sender(
                        Route.CLIENTBOUND_PLAY, p -> ServerPlayNetworking.send(listener.player, p), listener::disconnect));
            }
        };
        if (!received && at.modded) System.err.println("[launch] no receiver for " + encoded.type() + " (" + encoded.route() + ")");
    }
}
