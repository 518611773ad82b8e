// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.networking.v1.FabricServerConfigurationPacketListenerImpl;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.impl.networking.ConfigurationTasks;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server end during configuration: runs the queued configuration tasks one by one, tells the
 * client when all are done, and on the client's acknowledgement puts the player into the game.
 */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl
        implements ServerConfigurationPacketListener, FabricServerConfigurationPacketListenerImpl {
    private final GameProfile gameProfile;
    private ClientInformation clientInformation;
    private boolean finishedTasks;
    private boolean inPlay;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.gameProfile = cookie.gameProfile();
        this.clientInformation = cookie.clientInformation();
        connection.setListener(this);
    }

    @Override
    protected GameProfile playerProfile() { return gameProfile; }

    public GameProfile getOwner() { return gameProfile; }

    public void setClientInformation(ClientInformation information) { this.clientInformation = information; }

    /** Lets mods queue their tasks, then runs the tasks; the finish packet follows the last. */
    public void startConfiguration() {
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(this, server);
        if (!connection.isConnected()) return;
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(this, server);
        if (!connection.isConnected()) return;
        ConfigurationTasks.begin(this, this::send, this::finishTasks);
    }

    private void finishTasks() {
        finishedTasks = true;
        send(new ClientboundFinishConfigurationPacket());
    }

    public boolean hasFinishedTasks() { return finishedTasks; }

    public boolean isInPlay() { return inPlay; }

    @Override
    public void handleConfigurationFinished(ServerboundFinishConfigurationPacket packet) {
        if (!finishedTasks || inPlay) {
            disconnect(Component.literal("Unexpected configuration finish"));
            return;
        }
        inPlay = true;
        ConfigurationTasks.forget(this);
        // Always a new player in the overworld here; the game builds the player and puts it back
        // where its saved data says.
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, gameProfile, clientInformation);
        server.getPlayerList().placeNewPlayer(connection, player, createCookie(clientInformation));
    }

    @Override
    public void onDisconnect(Component reason) {
        if (!inPlay) {
            ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(this, server);
            ConfigurationTasks.forget(this);
        }
    }
}
