/*
 * Moves a falling block's drawn position to the point that LithicVisuals.renderPosition resolves
 * for it, and leaves the vanilla path untouched when that returns null. extractRenderState offsets
 * the render state, drops the shadow and relights the block at the new spot. shouldRender culls
 * against the entity's box moved to that same spot. Both methods query renderPosition with the
 * same partial tick, so what is drawn and what is culled stay in step.
 */
package com.selvonex.selvonex.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.FallingBlockRenderer;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws falling blocks at the position resolved by {@link LithicVisuals#renderPosition} when one exists,
 * with no shadow and with the light sampled at that position.
 */
public final class LithicFallingBlockRenderer extends FallingBlockRenderer {
    public LithicFallingBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void extractRenderState(FallingBlockEntity entity, FallingBlockRenderState state, float partial) {
        super.extractRenderState(entity, state, partial);
        Vec3 at = LithicVisuals.renderPosition(entity, partial);
        if (at != null) {
            // The offset is taken from the interpolated position, so an entity interpolated at y
            // 64.0 and resolved at y 66.0 gets an offset of (0, 2, 0).
            state.passengerOffset = at.subtract(entity.getPosition(partial));
            state.shadowRadius = 0.0F;
            // Light is sampled half a block above the resolved point, so a point at y 65.9 is
            // checked at 66.4 and BlockPos.containing picks the cell at y 66.
            Vec3 debrisCentre = at.add(0.0D, 0.5D, 0.0D);
            state.lightCoords = LightCoordsUtil.getLightCoords(entity.level(),
                    BlockPos.containing(debrisCentre));
        }
    }

    @Override
    public boolean shouldRender(FallingBlockEntity entity, Frustum camera, double x, double y, double z,
                                float partial) {
        Vec3 at = LithicVisuals.renderPosition(entity, partial);
        // With no resolved position, vanilla culling decides.
        if (at == null) {
            return super.shouldRender(entity, camera, x, y, z, partial);
        }
        // The box follows position() rather than the interpolated position, so the shift is
        // measured from position(). It is then grown by 0.5 on every side before the frustum test.
        return camera.isVisible(entity.getBoundingBox().move(at.subtract(entity.position())).inflate(0.5D));
    }
}
