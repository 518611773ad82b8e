// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;

/** The server end of a connection after login: sends packets, disconnects, keeps the latency. */
public abstract class ServerCommonPacketListenerImpl implements ServerCommonPacketListener {
    protected final MinecraftServer server;
    public final Connection connection;
    /**
     * Fixed at the cookie's value in this stub, unlike the game, which updates latency from the
     * client's keep-alive replies.
     */
    private final int latency;
    private final boolean transferred;
    private final List<ServerboundCustomPayloadPacket> customPayloads = new ArrayList<>();

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.latency = cookie.latency();
        this.transferred = cookie.transferred();
    }

    protected abstract GameProfile playerProfile();

    public void send(Packet<?> packet) { connection.send(packet); }

    public void send(Packet<?> packet, io.netty.channel.ChannelFutureListener listener) { connection.send(packet, listener); }

    /** Tells the client why and closes the connection. */
    public void disconnect(Component reason) {
        connection.send(new ClientboundDisconnectPacket(reason));
        connection.disconnect(reason);
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) { customPayloads.add(packet); }

    public List<ServerboundCustomPayloadPacket> receivedCustomPayloads() { return customPayloads; }

    public int latency() { return latency; }

    public boolean isTransferred() { return transferred; }

    public MinecraftServer getServer() { return server; }

    public CommonListenerCookie createCookie(net.minecraft.server.level.ClientInformation information) {
        return new CommonListenerCookie(playerProfile(), latency, information, transferred);
    }

    @Override
    public boolean isAcceptingMessages() { return connection.isConnected(); }
}
