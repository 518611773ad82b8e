// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client's copy of another player: moved only by what the server sends. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Remote players are not simulated on the client; their position comes from the server. */
    @Override
    public void aiStep() {
    }
}
