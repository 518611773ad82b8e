// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player as the client sees it: the local player or a copy of another player the server tracks. */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    /** This player's entry in the connection's player list, or null when not listed. */
    public PlayerInfo getPlayerInfo() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        return connection == null ? null : connection.getPlayerInfo(getGameProfile().id());
    }

    /** The skin from the player list entry, else the default skin for the profile. */
    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getGameProfile()) : info.getSkin();
    }
}
