// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

/** The settings a client reports about itself. */
public record ClientInformation(String language, int viewDistance, ChatVisiblity chatVisibility, boolean chatColors,
        int modelCustomisation, HumanoidArm mainHand, boolean textFilteringEnabled, boolean allowsListing,
        ParticleStatus particleStatus) {
    public static final int MAX_LANGUAGE_LENGTH = 16;

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, ChatVisiblity.FULL, true, 0, HumanoidArm.RIGHT, false, false, ParticleStatus.ALL);
    }
}
