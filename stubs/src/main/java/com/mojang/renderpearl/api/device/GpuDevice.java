// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The graphics device. Nothing reaches a GPU: buffers keep their bytes in memory, pipelines are
 * "compiled" by wrapping them, and render passes count what they draw.
 */
public class GpuDevice {
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new HashMap<>();
    private long buffersCreated;
    private long drawCalls;
    private long indicesDrawn;

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        buffersCreated++;
        return new GpuBuffer(label, usage, data);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        buffersCreated++;
        return new GpuBuffer(label, usage, size);
    }

    public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
        return new GpuTexture(label, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    /**
     * Nothing is compiled: the description is wrapped and cached per pipeline, and RenderPipeline
     * does not override equals, so the same instance gets the same wrapper.
     */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    public void recordDraw(int indices, int instances) {
        drawCalls++;
        indicesDrawn += (long) indices * Math.max(1, instances);
    }

    public long buffersCreated() { return buffersCreated; }
    public long drawCalls() { return drawCalls; }
    public long indicesDrawn() { return indicesDrawn; }

    public void resetCounters() {
        buffersCreated = 0;
        drawCalls = 0;
        indicesDrawn = 0;
    }

    /**
     * A fixed string, whatever the host graphics hardware.
     */
    public String getImplementationInformation() { return "stand-in device (no GPU)"; }
}
