// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity's model, turned to its body angle, then its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public List<RenderLayer<S, M>> layers() {
        return layers;
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        float body = lerpDegrees(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float head = lerpDegrees(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        state.bodyRot = body;
        // The head's yaw is kept relative to the body, in -180..180.
        state.yRot = wrapDegrees(head - body);
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTicks : 0.0F;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        state.isUpsideDown = isEntityUpsideDown(entity);
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    private static float lerpDegrees(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }

    /** Whether the entity is drawn head down (the base never does). */
    protected boolean isEntityUpsideDown(T entity) {
        return false;
    }

    /** Turns the model to its body angle, and flips it over when it is upside down. */
    protected void setupRotations(S state, PoseStack pose, float bodyRot, float scale) {
        // Only the body turn and the upside-down flip are applied, whereas the game also tips a
        // dying entity over by its deathTime here, so dying entities stay upright in this stub.
        pose.rotate(Axis.YP.rotationDegrees(180.0F - bodyRot));
        if (state.isUpsideDown) {
            pose.translate(0.0F, (state.boundingBoxHeight + 0.1F) / scale, 0.0F);
            pose.rotate(Axis.ZP.rotationDegrees(180.0F));
        }
    }

    protected RenderType getRenderType(S state) {
        return model.renderType(getTextureLocation(state));
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        if (state.scale != 1.0F) pose.scale(state.scale, state.scale, state.scale);
        setupRotations(state, pose, state.bodyRot, state.scale);
        // Models are built y-down with their feet 24 pixels below the origin.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, EntityModel.MODEL_Y_OFFSET, 0.0F);
        if (!state.isInvisible) {
            // The overlay is always NO_OVERLAY, so the hasRedOverlay flag set during extraction
            // never tints the model red as the game does for hurt or dying entities. An invisible
            // entity is skipped outright here, whereas the game can still draw it translucent for
            // some viewers.
            collector.submitModel(model, state, pose, getRenderType(state), state.lightCoords,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, null, state.outlineColor);
        }
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
