/*
 * Server side of a version handshake run during the configuration phase. On configure, a client
 * that cannot receive the Challenge payload is disconnected; otherwise a VersionTask is queued,
 * which marks the connection as pending and sends the server's version. The Response handler runs
 * on the server thread and completes the task only for a pending connection whose reported version
 * matches exactly; any other response disconnects. Pending entries are dropped on disconnect and
 * cleared when the server stops. initializeServer registers both payload types and every handler,
 * so the handshake works only after it has run.
 */
package com.selvonex.selvonex.fabric;

import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.FabricServerConfigurationPacketListenerImpl;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Fail-fast handshake for the jar's complete client API. The server waits for a client
 * acknowledgement before releasing the vanilla Play transition.
 */
public final class PowerProtocol {
    /**
     * Sent in both directions and compared by exact string equality, so any difference, even a
     * suffix, counts as a mismatch.
     */
    public static final String VERSION = "2.24.0";
    /**
     * Identifies the queued task so the Response handler can complete it by type.
     */
    private static final ConfigurationTask.Type TASK =
            new ConfigurationTask.Type("selvonex:protocol");
    /**
     * Matched by listener identity rather than equals, and wrapped as synchronized so concurrent
     * add and remove calls are serialized.
     */
    private static final Set<ServerConfigurationPacketListenerImpl> PENDING =
            java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new IdentityHashMap<>()));

    private PowerProtocol() {
    }

    public static boolean compatible(String version) {
        return VERSION.equals(version);
    }

    public static Component missingModMessage() {
        return Component.literal("This server requires Powers of Reference " + VERSION
                + " for Fabric 26.3 on the client.");
    }

    public static Component mismatchMessage(String remote) {
        return Component.literal("Powers of Reference protocol mismatch: this installation requires "
                + VERSION + "; the other side has " + remote + ". Install matching mod versions on client and server.");
    }

    public static void initializeServer() {
        PayloadTypeRegistry.clientboundConfiguration().register(Challenge.TYPE, Challenge.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(Response.TYPE, Response.CODEC);
        // The handler moves to the server thread before it reads PENDING and acts on the listener.
        ServerConfigurationNetworking.registerGlobalReceiver(Response.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    ServerConfigurationPacketListenerImpl listener = context.packetListener();
                    // A response without a live challenge is refused, for example a second
                    // response after the first one removed the entry.
                    if (!PENDING.remove(listener)) {
                        listener.disconnect(Component.literal("Unexpected Powers of Reference protocol response."));
                    } else if (!compatible(payload.version())) {
                        listener.disconnect(mismatchMessage(payload.version()));
                    } else {
                        ((FabricServerConfigurationPacketListenerImpl) listener).completeTask(TASK);
                    }
                }));
        ServerConfigurationConnectionEvents.CONFIGURE.register((listener, server) -> {
            // canSend is false when the client has not registered the Challenge payload, which is
            // how a client without the mod is detected.
            if (!ServerConfigurationNetworking.canSend(listener, Challenge.TYPE)) {
                listener.disconnect(missingModMessage());
                return;
            }
            ((FabricServerConfigurationPacketListenerImpl) listener).addTask(new VersionTask(listener));
        });
        // Removing the entry on disconnect keeps the set from holding closed connections.
        ServerConfigurationConnectionEvents.DISCONNECT.register((listener, server) -> PENDING.remove(listener));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());
    }

    private record VersionTask(ServerConfigurationPacketListenerImpl listener) implements ConfigurationTask {
        @Override
        public Type type() {
            return TASK;
        }

        @Override
        public void start(Consumer<Packet<?>> sender) {
            // The connection is marked pending before the challenge is sent, so a reply is never
            // handled before it is recorded.
            PENDING.add(listener);
            sender.accept(ServerConfigurationNetworking.createClientboundPacket(new Challenge(VERSION)));
        }
    }

    public record Challenge(String version) implements CustomPacketPayload {
        public static final Type<Challenge> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("selvonex", "protocol_challenge"));
        /**
         * Versions are written and read with a 64-character cap, so a longer string fails to
         * encode or decode.
         */
        public static final StreamCodec<FriendlyByteBuf, Challenge> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeUtf(payload.version(), 64),
                buffer -> new Challenge(buffer.readUtf(64)));

        @Override
        public Type<Challenge> type() {
            return TYPE;
        }
    }

    public record Response(String version) implements CustomPacketPayload {
        public static final Type<Response> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("selvonex", "protocol_response"));
        public static final StreamCodec<FriendlyByteBuf, Response> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeUtf(payload.version(), 64),
                buffer -> new Response(buffer.readUtf(64)));

        @Override
        public Type<Response> type() {
            return TYPE;
        }
    }
}
