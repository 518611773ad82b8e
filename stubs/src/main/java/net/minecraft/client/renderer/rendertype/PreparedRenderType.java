// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

/** A render type resolved for drawing: its pipeline, transform uniforms and bound textures. */
public record PreparedRenderType(RenderPipeline pipeline, GpuBufferSlice dynamicTransforms, List<Texture> textures) {
    /** A texture bound under a sampler uniform name. */
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {}
}
