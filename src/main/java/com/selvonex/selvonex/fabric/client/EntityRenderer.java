/*
 * Adapts the extract-then-submit entity rendering flow to a render(entity, yaw, partial, pose,
 * buffers, light) method. extractRenderState stores the entity, its yaw and the partial tick in a
 * State. submit replays them into render through a CollectorBufferSource and flushes it to the
 * collector before the superclass submit runs. Subclasses override render and getTextureLocation,
 * and the five-argument shouldRender controls culling.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Entity renderer that passes collector submission to a buffer-source render method. */
public abstract class EntityRenderer<T extends Entity>
        extends net.minecraft.client.renderer.entity.EntityRenderer<T, EntityRenderer.State<T>> {

    public static final class State<T extends Entity> extends EntityRenderState {
        /**
         * Holds a reference to the live entity, while yaw and partial are values copied at
         * extraction time.
         */
        T entity;
        float yaw;
        float partial;
    }

    protected EntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State<T> createRenderState() {
        return new State<>();
    }

    @Override
    public void extractRenderState(T entity, State<T> state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.entity = entity;
        state.yaw = entity.getYRot();
        state.partial = partialTicks;
    }

    @Override
    public void submit(State<T> state, PoseStack pose, SubmitNodeCollector submitNodeCollector,
                       CameraRenderState cameraRenderState) {
        // A new collector-backed source is made on each submit, so recorded batches never carry
        // over between calls.
        CollectorBufferSource buffers = new CollectorBufferSource(submitNodeCollector);
        render(state.entity, state.yaw, state.partial, pose, buffers,
            state.lightCoords);
        // Must run after render so that everything render wrote reaches the collector.
        buffers.submit();
        super.submit(state, pose, submitNodeCollector, cameraRenderState);
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY,
                                double camZ) {
        // Passes a partial tick of 1.0 to the superclass check.
        return super.shouldRender(entity, frustum, camX, camY, camZ, 1.0F);
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY,
                                double camZ, float partialTickTime) {
        // Routes the engine's call to the five-argument version and drops partialTickTime, so
        // subclasses that override that version still decide culling.
        return shouldRender(entity, frustum, camX, camY, camZ);
    }

    /**
     * Draws nothing by default; light is the packed light value taken from the render state.
     */
    public void render(T entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
    }

    public abstract Identifier getTextureLocation(T entity);
}
