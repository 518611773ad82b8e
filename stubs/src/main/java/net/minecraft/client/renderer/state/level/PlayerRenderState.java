// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The local player's frame state: its avatar (null when none is drawn) and first-person hands. */
public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
    public final FirstPersonHandsAndItemsRenderState firstPersonHandsAndItems = new FirstPersonHandsAndItemsRenderState();
}
