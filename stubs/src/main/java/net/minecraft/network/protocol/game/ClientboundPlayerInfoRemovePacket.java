// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

/** Removes the listed profiles from the client's player list. */
public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerInfoRemovePacket {
        profileIds = List.copyOf(profileIds);
    }

    @Override public void handle(ClientGamePacketListener listener) { listener.handlePlayerInfoRemove(this); }
}
