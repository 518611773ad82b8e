// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** Tells the client to open the written book held in the given hand. */
public record ClientboundOpenBookPacket(InteractionHand hand) implements Packet<ClientGamePacketListener> {
    public InteractionHand getHand() { return hand; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleOpenBook(this); }
}
