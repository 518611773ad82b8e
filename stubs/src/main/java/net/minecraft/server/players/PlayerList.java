// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueOutput;

/** The online players, their saved data, stats and advancements. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    /**
     * Saved player data lives only in this map here, unlike the game, which reads and writes
     * player data files on disk.
     */
    private final Map<UUID, CompoundTag> savedData = new HashMap<>();
    /**
     * A fixed 8 in this stub; in the game the limit comes from the server's configuration.
     */
    private int maxPlayers = 8;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Puts a player that finished configuration into its level, with a play listener on the connection. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(listener, server);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        getPlayerStats(player);
        getPlayerAdvancements(player);
        // No saved data is loaded before the player joins its level here, unlike the game, which
        // restores the player's saved state.
        ServerLevel level = player.level();
        level.addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener,
                NetworkingImpl.sender(NetworkingImpl.Route.CLIENTBOUND_PLAY,
                        payload -> ServerPlayNetworking.send(player, payload), listener::disconnect),
                server);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public int getMaxPlayers() { return maxPlayers; }

    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }

    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    /**
     * Always an empty list in this stub, unlike the game, which matches players by their
     * connection's address.
     */
    public List<ServerPlayer> getPlayersWithAddress(String address) { return List.of(); }

    /** Saves and takes a player out of the list and its level. */
    public void remove(ServerPlayer player) {
        save(player);
        player.level().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        PlayerAdvancements done = advancements.get(player.getUUID());
        if (done != null) done.stopListening();
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) {
            playersByUUID.remove(player.getUUID());
            stats.remove(player.getUUID());
            advancements.remove(player.getUUID());
        }
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.connection != null) player.connection.disconnect(Component.literal("Server closed"));
            else remove(player);
        }
    }

    /** Writes a player's data into the saved-player table. */
    protected void save(ServerPlayer player) {
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        player.saveWithoutId(output);
        savedData.put(player.getUUID(), output.buildResult());
        ServerStatsCounter counter = stats.get(player.getUUID());
        if (counter != null) counter.save();
        PlayerAdvancements done = advancements.get(player.getUUID());
        if (done != null) done.save();
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    /** The saved data of a player that has played here before. */
    public Optional<CompoundTag> loadPlayerData(NameAndId player) {
        CompoundTag tag = savedData.get(player.id());
        return Optional.ofNullable(tag == null ? null : tag.copy());
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter(server,
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("stats").resolve(id + ".json").toFile()));
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements result = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(player));
        result.setPlayer(player);
        return result;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(packet);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public boolean isOp(NameAndId player) {
        return server.getProfilePermissions(player).hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Always the top level here; the game grants the server's configured operator level.
     */
    public void op(NameAndId player) { server.setOperator(player.id(), net.minecraft.server.permissions.PermissionLevel.OWNERS); }

    public void deop(NameAndId player) { server.setOperator(player.id(), null); }

    /**
     * Ticks each connection here; in the game the network layer ticks connections.
     */
    public void tick() {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.connection != null) player.connection.tick();
        }
    }
}
