// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** What a renderer needs of an entity for one frame, copied out of the entity. */
public class EntityRenderState {
    public static final int NO_OUTLINE = 0;

    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public Vec3 passengerOffset;
    public int lightCoords = 0xF000F0;
    public int outlineColor = NO_OUTLINE;
    public float shadowRadius;
    public float shadowStrength;

    public boolean appearsGlowing() {
        return outlineColor != NO_OUTLINE;
    }
}
