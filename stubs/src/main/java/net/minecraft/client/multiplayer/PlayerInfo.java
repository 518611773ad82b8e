// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

/** One entry of the client's player list: profile, skin, game mode, latency, listed flag. */
public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private boolean listed = true;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** The skin sent for this player, else the default skin chosen from the profile. */
    public PlayerSkin getSkin() {
        return skin != null ? skin : DefaultPlayerSkin.get(profile);
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public boolean isListed() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    @Override
    public String toString() {
        return "PlayerInfo[" + profile.name() + "]";
    }
}
