// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;

/**
 * Draws one kind of entity in two steps: extractRenderState copies what is needed out of the
 * entity, then submit hands the drawing to the frame's collector.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTicks) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTicks);
        return state;
    }

    /** Copies position (interpolated), age, size, light, visibility and shadow into the state. */
    public void extractRenderState(T entity, S state, float partialTicks) {
        state.entityType = entity.getType();
        state.x = entity.xo + (entity.getX() - entity.xo) * partialTicks;
        state.y = entity.yo + (entity.getY() - entity.yo) * partialTicks;
        state.z = entity.zo + (entity.getZ() - entity.zo) * partialTicks;
        state.ageInTicks = entity.tickCount + partialTicks;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        state.passengerOffset = null;
        state.lightCoords = getPackedLightCoords(entity, partialTicks);
        state.shadowRadius = shadowRadius;
        state.shadowStrength = shadowStrength;
        state.outlineColor = EntityRenderState.NO_OUTLINE;
    }

    protected int getPackedLightCoords(T entity, float partialTicks) {
        return LightCoordsUtil.getLightCoords(entity.level(), BlockPos.containing(entity.getPosition(partialTicks)));
    }

    /** The base draws nothing of its own; subclasses submit their geometry. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** Whether the entity's box (grown by half a block) is inside the camera's view. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5D, 0.5D, 0.5D));
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }
}
