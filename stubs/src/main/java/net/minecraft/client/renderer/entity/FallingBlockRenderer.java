// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.FallingBlockEntity;

/** Draws a falling block as its block; the stand-in records the block but draws no geometry. */
public class FallingBlockRenderer extends EntityRenderer<FallingBlockEntity, FallingBlockRenderState> {
    public FallingBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
    }

    @Override
    public FallingBlockRenderState createRenderState() {
        return new FallingBlockRenderState();
    }

    @Override
    public void extractRenderState(FallingBlockEntity entity, FallingBlockRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.blockState = entity.getBlockState();
        state.startPos = BlockPos.containing(entity.getX(), entity.getBoundingBox().maxY, entity.getZ());
    }

    @Override
    public boolean shouldRender(FallingBlockEntity entity, Frustum frustum, double camX, double camY, double camZ,
                                float partialTicks) {
        return super.shouldRender(entity, frustum, camX, camY, camZ, partialTicks);
    }

    @Override
    public void submit(FallingBlockRenderState state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Block models are not built by the stand-in, so there is no block geometry to submit.
        super.submit(state, pose, collector, camera);
    }
}
