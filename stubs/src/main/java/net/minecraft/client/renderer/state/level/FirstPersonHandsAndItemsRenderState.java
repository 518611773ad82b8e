// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.InteractionHand;

/** Heights (raise progress) of the first-person hands this and last tick, and the attacking hand. */
public class FirstPersonHandsAndItemsRenderState {
    public float mainHandHeight = 1.0F;
    public float oldMainHandHeight = 1.0F;
    public float offHandHeight = 1.0F;
    public float oldOffHandHeight = 1.0F;
    public float mainHandSwapScale = 1.0F;
    public float offHandSwapScale = 1.0F;
    public InteractionHand attackHand = InteractionHand.MAIN_HAND;
}
