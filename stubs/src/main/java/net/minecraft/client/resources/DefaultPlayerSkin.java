// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins; a player without a skin of their own gets one chosen from their UUID. */
public final class DefaultPlayerSkin {
    private static final List<String> NAMES = List.of("alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri");
    private static final List<PlayerSkin> SKINS = build();

    private DefaultPlayerSkin() {
    }

    private static List<PlayerSkin> build() {
        List<PlayerSkin> skins = new java.util.ArrayList<>();
        for (String name : NAMES) {
            skins.add(skin(name, PlayerModelType.SLIM));
            skins.add(skin(name, PlayerModelType.WIDE));
        }
        return List.copyOf(skins);
    }

    private static PlayerSkin skin(String name, PlayerModelType model) {
        PlayerSkin.Texture body = PlayerSkin.Texture.of(Identifier.withDefaultNamespace("entity/player/" + model.id() + "/" + name));
        return new PlayerSkin(body, null, null, model, true);
    }

    public static PlayerSkin getDefaultSkin() {
        return SKINS.get(13);
    }

    public static PlayerSkin get(UUID id) {
        return SKINS.get(Math.floorMod(id.hashCode(), SKINS.size()));
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.id());
    }
}
