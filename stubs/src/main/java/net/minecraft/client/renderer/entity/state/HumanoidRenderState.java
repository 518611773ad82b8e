// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity.state;

/** Render state of a humanoid: attack swing and posture. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public float attackTime;
    public boolean isCrouching;
    public boolean isFallFlying;
    public float speedValue = 1.0F;
}
