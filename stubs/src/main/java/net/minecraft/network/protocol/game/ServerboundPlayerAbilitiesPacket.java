// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client started or stopped flying (a double tap of jump while it may fly). */
public record ServerboundPlayerAbilitiesPacket(boolean flying) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerAbilities(this); }
}
