// Stand-in for the host (Fabric's client configuration events around the game's listener); not the real library.
package host.launch;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;

/** The client's configuration listener with the events Fabric fires: complete before play, disconnect. */
final class ClientConfiguration extends net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl {
    private final Game game;
    private final Link connection;

    ClientConfiguration(Game game, Minecraft minecraft, Link connection, GameProfile profile) {
        super(minecraft, connection, profile);
        this.game = game;
        this.connection = connection;
    }

    @Override
    public void handleConfigurationFinished(ClientboundFinishConfigurationPacket packet) {
        ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(this, minecraft());
        if (getDisconnectReason() != null || connection.isDisconnected()) return;
        super.handleConfigurationFinished(packet);
        game.joined();
    }

    @Override
    public void onDisconnect(Component reason) {
        boolean first = getDisconnectReason() == null && !isFinished();
        super.onDisconnect(reason);
        if (first) game.left(false);
    }
}
