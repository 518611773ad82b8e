// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity.state;

/** Render state of a living entity: body and head angles, walk cycle, scale. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isUpsideDown;
    public boolean isBaby;
    public boolean hasRedOverlay;
}
