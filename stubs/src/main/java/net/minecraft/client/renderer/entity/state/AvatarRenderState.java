// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;

/** Render state of a player-like avatar: entity id, swing and the shown skin layers. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public float swingAnimation;
    public boolean slim;
    public boolean isSpectator;
    public Identifier skinTexture;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
}
