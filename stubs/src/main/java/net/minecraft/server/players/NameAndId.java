// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

/** A player's id and name, as the server's lists keep them. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
