// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

/** What the server handles during play. */
public interface ServerGamePacketListener extends ServerCommonPacketListener {
    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handlePlayerInput(ServerboundPlayerInputPacket packet);

    void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleAcceptPlayerLoad(ServerboundPlayerLoadedPacket packet);
}
