// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;

/**
 * The client's side of the configuration phase, before play. When the server finishes the phase
 * it acknowledges and becomes the play listener; a disconnect ends the connection with a reason.
 */
public class ClientConfigurationPacketListenerImpl implements ClientConfigurationPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private Consumer<CustomPacketPayload> payloadHandler = payload -> { };
    private ClientPacketListener playListener;
    private Component disconnectReason;

    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, GameProfile localGameProfile) {
        this(minecraft, null, localGameProfile);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    /** Where configuration payloads from the server go (the networking layer's receivers). */
    public void setPayloadHandler(Consumer<CustomPacketPayload> handler) {
        this.payloadHandler = handler;
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        payloadHandler.accept(packet.payload());
    }

    /** The server ended configuration: acknowledge it and switch to play. */
    @Override
    public void handleConfigurationFinished(ClientboundFinishConfigurationPacket packet) {
        ClientPacketListener play = finishConfiguration();
        if (connection != null) {
            connection.setListener(play);
            connection.send(new ServerboundFinishConfigurationPacket());
        }
    }

    public boolean isFinished() {
        return playListener != null;
    }

    /** Ends the phase: creates the play listener and hands it to the client. */
    public ClientPacketListener finishConfiguration() {
        if (playListener == null) {
            playListener = new ClientPacketListener(minecraft, connection, localGameProfile);
            minecraft.setConnection(playListener);
        }
        return playListener;
    }

    /** The server (or the client itself) dropped the connection with this reason. */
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
        return disconnectReason == null && playListener == null;
    }
}
