// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/** What the client handles during play (the packets the mod sends or intercepts). */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
    void handleOpenBook(ClientboundOpenBookPacket packet);

    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);

    void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet);

    void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);
}
