/*
 * Carries power settings between client and server as two custom payloads: a Request from the
 * client and a Snapshot from the server, each with a gzip-compressed string body produced by write
 * and consumed by read. handle rate-limits each player through LAST_REQUEST, which is keyed by
 * UUID. It answers view requests with a snapshot, and lets players who pass canEdit apply changes
 * or reload. After a change it refreshes passives and resends a snapshot to every online player.
 * Event handlers clear that map at server start and on logout, load settings at start, register
 * the /powers commands and stop enemy systems on shutdown.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonParser;
import com.selvonex.selvonex.client.PowerSettingsClient;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.RegisterCommandsEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.entity.player.PlayerEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerAboutToStartEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.server.ServerStoppingEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;
import com.selvonex.selvonex.fabric.compat.neoforge.network.registration.PayloadRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;

@EventBusSubscriber(modid = "selvonex")
public final class PowerSettingsNetwork {
    /**
     * Client-to-server payload. Operation 0 asks for a snapshot, 1 applies the JSON object in
     * changes against the given revision, and 2 reloads settings; handle drops any other value
     * after its permission check.
     */
    public record Request(int revision, int operation,
                          String changes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "settings_request"));
        /**
         * Writer and reader must keep the same field order (revision, operation, compressed
         * changes), or the two sides stop agreeing on the wire format.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.revision);
            buffer.writeVarInt(value.operation);
            write(buffer, value.changes);
        }, buffer -> new Request(buffer.readVarInt(), buffer.readVarInt(), read(buffer)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client view of the settings: editable tells the client whether this player may
     * save, and open whether to show the screen. The codec caps message at 1024 characters.
     */
    public record Snapshot(int revision, boolean editable, boolean open, String message,
                           String values) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("selvonex", "settings_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.revision);
            buffer.writeBoolean(value.editable);
            buffer.writeBoolean(value.open);
            buffer.writeUtf(value.message, 1024);
            write(buffer, value.values);
        }, buffer -> new Snapshot(buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(1024), read(buffer)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Game time of each player's last accepted request, which handle uses to drop requests that
     * arrive within 5 ticks of it; entries are removed on logout and cleared at server start.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    /**
     * Compressed output above 30000 bytes throws, matching read's 30000-byte cap, so an oversized
     * update fails on the sending side before a packet the receiver would reject is built.
     */
    private static void write(FriendlyByteBuf buffer, String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            byte[] data = bytes.toByteArray();
            if (data.length > 30000) {
                throw new IllegalArgumentException("Settings update too large");
            }
            buffer.writeByteArray(data);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Inflates at most 262145 bytes, so one byte past the 262144 limit detects oversize without
     * decompressing the whole stream. For example, 262145 bytes throws and 262144 passes. A
     * corrupt gzip body surfaces as IllegalArgumentException.
     */
    private static String read(FriendlyByteBuf buffer) {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(buffer.readByteArray(30000)))) {
            byte[] data = gzip.readNBytes(262145);
            if (data.length > 262144) {
                throw new IllegalArgumentException("Settings too large");
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * True for players with gamemaster command permission, or for the owner of a singleplayer
     * world.
     */
    public static boolean canEdit(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || player.level().getServer().isSingleplayerOwner(new NameAndId(player.getGameProfile()));
    }

    public static void send(ServerPlayer player, boolean open, String message) {
        // The values travel as the toString form of networkValues, alongside the current revision
        // so the client can send it back with changes.
        PacketDistributor.sendToPlayer(player, new Snapshot(PowerSettings.revision(), canEdit(player), open,
                message, PowerSettings.networkValues().toString()));
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork defers handling to the server's work queue, and senders that are not a
        // ServerPlayer are ignored.
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) handle(player, payload);
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (payload, context) ->
                context.enqueueWork(() -> PowerSettingsClient.receive(payload)));
        registrar.playToClient(ExhaustionStatePacket.TYPE, ExhaustionStatePacket.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> PowerSettingsClient.meter(payload)));
    }

    public static void handle(ServerPlayer player, Request payload) {
        long now = player.level().getGameTime();
        // Default far in the past without overflowing the subtraction
        if (now - LAST_REQUEST.getOrDefault(player.getUUID(), -4611686018427387904L) < 5) return;
        // The timestamp is stored before the operation checks, so denied or invalid requests also
        // start the cooldown. For example, an accepted request at tick 100 means one at tick 103
        // is ignored (3 < 5) and one at tick 105 is handled.
        LAST_REQUEST.put(player.getUUID(), now);
        // Viewing needs no permission; the reply reports through editable whether this player may
        // save.
        if (payload.operation == 0) {
            send(player, true, "");
            return;
        }
        if (!canEdit(player)) {
            send(player, true, "Only server operators can save settings.");
            return;
        }
        // Unknown operations are dropped silently, and only after the editor check.
        if (payload.operation != 1 && payload.operation != 2) return;
        try {
            if (payload.operation == 1) {
                // Malformed JSON or a non-object body throws into the catch below, which reports
                // the exception message only to the requester.
                PowerSettings.apply(payload.revision, JsonParser.parseString(payload.changes).getAsJsonObject());
            } else {
                PowerSettings.load();
            }
            for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
                PowerPassives.refresh(other);
                // Only the requester's snapshot has open set and carries the success text; others
                // receive open false with an empty message.
                send(other, other == player, other == player ? "Settings saved." : "");
            }
        } catch (Exception ex) {
            send(player, true, "Could not save: " + ex.getMessage());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_REQUEST.remove(event.getEntity().getUUID());
    }

    /**
     * Any IOException from loading is rethrown unchecked, so the failure propagates out of the
     * start event.
     */
    @SubscribeEvent
    public static void start(ServerAboutToStartEvent event) {
        LAST_REQUEST.clear();
        try {
            PowerSettings.load();
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        EnemyCommands.register(event.getDispatcher());
        // "/powers settings" opens the screen for the calling player; getPlayerOrException throws
        // for non-player sources. "/powers reload" needs gamemaster permission.
        event.getDispatcher().register(Commands.literal("powers")
            .then(Commands.literal("settings").executes(c -> {
                send(c.getSource().getPlayerOrException(), true, "");
                return 1;
            }))
            .then(Commands.literal("reload").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(c -> {
                    try {
                        PowerSettings.load();
                        for (ServerPlayer p : EnemyActors.all(c.getSource().getServer())) {
                            PowerPassives.refresh(p);
                            // open false pushes the new values without opening the screen for
                            // anyone.
                            send(p, false, "");
                        }
                        c.getSource().sendSuccess(() -> Component.literal("Power settings reloaded."), true);
                        return 1;
                    } catch (IOException ex) {
                        c.getSource().sendFailure(Component.literal(ex.getMessage()));
                        return 0;
                    }
                })));
    }

    /**
     * Shuts down theft state before the enemy manager on server stop.
     */
    @SubscribeEvent
    public static void stopEnemies(ServerStoppingEvent event) {
        PropertyTheft.stopServer(event.getServer());
        EnemyManager.stop(event.getServer());
    }
}
