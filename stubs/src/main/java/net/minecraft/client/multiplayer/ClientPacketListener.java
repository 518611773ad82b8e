// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.world.InteractionHand;

/**
 * The client's side of the play connection: the player list and the handlers for what the
 * server sends.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private Consumer<CustomPacketPayload> payloadHandler = payload -> { };
    private ClientLevel level;
    private InteractionHand lastOpenedBook;
    private Component disconnectReason;

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile) {
        this(minecraft, null, localGameProfile);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Sends a packet to the server (dropped when there is no connection). */
    public void send(Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** Adds (or returns the existing) player list entry for the profile. */
    public PlayerInfo addPlayer(GameProfile profile) {
        return playerInfoMap.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
    }

    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(playerInfoMap.values());
    }

    public Collection<UUID> getOnlinePlayerIds() {
        return List.copyOf(playerInfoMap.keySet());
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        List<PlayerInfo> listed = new ArrayList<>();
        for (PlayerInfo info : playerInfoMap.values()) if (info.isListed()) listed.add(info);
        return listed;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) if (info.getProfile().name().equals(name)) return info;
        return null;
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        // Packet handlers here run on whatever thread calls them, with no hop to the client thread
        // as in the game. Only the game mode, listed and latency actions are applied here, so
        // updates such as display names are ignored, while the game applies them.
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.newEntries()) addPlayer(entry.profile());
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
            PlayerInfo info = playerInfoMap.get(entry.profileId());
            if (info == null) continue;
            if (packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE)) info.setGameMode(entry.gameMode());
            if (packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED)) info.setListed(entry.listed());
            if (packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY)) info.setLatency(entry.latency());
        }
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        for (UUID id : packet.profileIds()) removePlayer(id);
    }

    @Override
    public void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet) {
        if (minecraft.player != null) minecraft.player.getInventory().setSelectedSlot(packet.slot());
    }

    /** The local player takes the abilities the server holds for it. */
    @Override
    public void handlePlayerAbilities(net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket packet) {
        if (minecraft.player == null) return;
        net.minecraft.world.entity.player.Abilities abilities = minecraft.player.getAbilities();
        abilities.invulnerable = packet.invulnerable();
        abilities.flying = packet.flying();
        abilities.mayfly = packet.mayfly();
        abilities.instabuild = packet.instabuild();
        abilities.setFlyingSpeed(packet.flyingSpeed());
        abilities.setWalkingSpeed(packet.walkingSpeed());
    }

    /** The server asked to show the book held in a hand; the stand-in has no book view, so it records the hand. */
    @Override
    public void handleOpenBook(ClientboundOpenBookPacket packet) {
        lastOpenedBook = packet.hand();
    }

    public InteractionHand lastOpenedBook() {
        return lastOpenedBook;
    }

    /** Where play payloads from the server go (the networking layer's receivers). */
    public void setPayloadHandler(Consumer<CustomPacketPayload> handler) {
        this.payloadHandler = handler;
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        payloadHandler.accept(packet.payload());
    }

    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        if (connection != null && !connection.isDisconnected()) connection.disconnect(packet.reason());
        onDisconnect(packet.reason());
    }

    @Override
    public void onDisconnect(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        minecraft.disconnect(reason);
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }

    @Override
    public boolean isAcceptingMessages() {
        return disconnectReason == null;
    }
}
