// Stand-in for the host (the in-memory connection of the integrated game); not the real game.
package host.launch;

import io.netty.channel.ChannelFutureListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * One end of the in-memory connection. Payload packets leave encoded with their codec (see
 * {@link Wire}); whatever arrives, and a disconnect, is handled on this end's own thread.
 */
final class Link extends Connection {
    Executor owner = Runnable::run;
    Game game;
    /** Whether the client at this end has the mod (and so answers the mod's channels). */
    boolean modded = true;
    /** Play payloads that arrived while this end was still configuring; delivered once it plays. */
    private final List<Wire.Encoded> beforePlay = new ArrayList<>();

    Link(PacketFlow receiving) {
        super(receiving);
    }

    @Override
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        super.send(packet instanceof PayloadPacket payload ? Wire.encode(game, payload) : packet, listener, flush);
    }

    @Override
    public void receive(Packet<?> packet) {
        owner.execute(() -> {
            if (isDisconnected()) return;
            if (packet instanceof Wire.Encoded encoded && isPlay(encoded) && (!playing(getPacketListener()) || !beforePlay.isEmpty())) beforePlay.add(encoded);
            else if (packet instanceof Wire.Encoded encoded) Wire.deliver(game, this, encoded);
            else super.receive(packet);
        });
    }

    /**
     * Once this end plays, the play payloads that came early are delivered in order, after the
     * switch to play has finished (the player is placed), on this end's thread.
     */
    @Override
    public void setListener(PacketListener listener) {
        super.setListener(listener);
        if (!playing(listener) || beforePlay.isEmpty()) return;
        Executor later = getReceiving() == PacketFlow.SERVERBOUND ? game.server()::tell : game.client()::tell;
        later.execute(() -> {
            while (!beforePlay.isEmpty() && !isDisconnected()) Wire.deliver(game, this, beforePlay.removeFirst());
            beforePlay.clear();
        });
    }

    private static boolean isPlay(Wire.Encoded encoded) {
        return encoded.route() == NetworkingImpl.Route.SERVERBOUND_PLAY || encoded.route() == NetworkingImpl.Route.CLIENTBOUND_PLAY;
    }

    private static boolean playing(PacketListener listener) {
        return listener instanceof ServerGamePacketListenerImpl || listener instanceof ClientPacketListener;
    }

    @Override
    public void disconnect(Component reason) {
        owner.execute(() -> {
            if (isDisconnected()) return;
            if (getReceiving() == PacketFlow.CLIENTBOUND && getPacketListener() instanceof ClientPacketListener) game.left(true);
            super.disconnect(reason);
        });
    }
}
