// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a connection. It is a Netty handler: packets read from its channel go to its listener.
 * Packets sent go to the peer connection when one is linked (an in-memory pair, as in the
 * integrated game), else they are written to the channel; every sent packet is also recorded.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private Channel channel;
    private PacketListener packetListener;
    private Connection peer;
    private Component disconnectedReason;
    private boolean disconnected;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<Packet<?>> received = new ArrayList<>();

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }

    /** Links two in-memory ends, so what one sends the other receives. */
    public static void link(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    public Connection getPeer() { return peer; }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.channel = context.channel();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) throws Exception {
        super.handlerAdded(context);
        if (channel == null) channel = context.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        disconnect(Component.literal("End of stream"));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        receive(packet);
    }

    /** Hands a packet that arrived on this end to the listener. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(Packet<?> packet) {
        received.add(packet);
        if (packetListener != null && packetListener.isAcceptingMessages() && !disconnected) {
            try {
                ((Packet) packet).handle(packetListener);
            } catch (net.minecraft.server.RunningOnDifferentThreadException queued) {
                // Handled again on the server thread.
            }
        }
    }

    public void setListener(PacketListener listener) { this.packetListener = listener; }

    public PacketListener getPacketListener() { return packetListener; }

    public void send(Packet<?> packet) { send(packet, null); }

    public void send(Packet<?> packet, ChannelFutureListener listener) { send(packet, listener, true); }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (disconnected) return;
        sent.add(packet);
        if (peer != null) {
            peer.receive(packet);
        } else if (channel != null && channel.isOpen()) {
            var future = flush ? channel.writeAndFlush(packet) : channel.write(packet);
            if (listener != null) future.addListener(listener);
        }
    }

    public void flushChannel() { if (channel != null) channel.flush(); }

    /** Every packet sent through this end, oldest first. */
    public List<Packet<?>> getSentPackets() { return sent; }

    public List<Packet<?>> getReceivedPackets() { return received; }

    public Channel channel() { return channel; }

    public SocketAddress getRemoteAddress() {
        if (channel != null && channel.remoteAddress() != null) return channel.remoteAddress();
        return new InetSocketAddress("127.0.0.1", 0);
    }

    public String getLoggableAddress(boolean logIps) { return logIps ? String.valueOf(getRemoteAddress()) : "IP hidden"; }

    public boolean isConnected() { return !disconnected && (peer != null || (channel != null && channel.isOpen())); }

    public boolean isMemoryConnection() { return peer != null; }

    public void disconnect(Component reason) {
        if (disconnected) return;
        disconnected = true;
        disconnectedReason = reason;
        if (channel != null && channel.isOpen()) channel.close();
        if (packetListener != null) packetListener.onDisconnect(reason);
        Connection other = peer;
        if (other != null && !other.disconnected) other.disconnect(reason);
    }

    public Component getDisconnectedReason() { return disconnectedReason; }

    public boolean isDisconnected() { return disconnected; }
}
