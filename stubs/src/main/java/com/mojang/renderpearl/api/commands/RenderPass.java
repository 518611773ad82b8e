// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.IndexType;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;

/** A render pass: keeps the bound state and counts the draws made through it. */
public class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final String label;
    private final GpuTextureView colorTarget;
    private final GpuTextureView depthTarget;
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private final GpuBufferSlice[] vertexBuffers = new GpuBufferSlice[4];
    private CompiledRenderPipeline pipeline;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    private int drawCalls;
    private boolean closed;

    public RenderPass(GpuDevice device, String label, GpuTextureView colorTarget, GpuTextureView depthTarget) {
        this.device = device;
        this.label = label;
        this.colorTarget = colorTarget;
        this.depthTarget = depthTarget;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) { checkOpen(); this.pipeline = pipeline; }

    public void setUniform(String name, GpuBuffer buffer) { checkOpen(); uniforms.put(name, buffer); }

    public void setUniform(String name, GpuBufferSlice slice) { checkOpen(); uniforms.put(name, slice); }

    /**
     * The sampler argument is ignored and only the texture view is stored.
     */
    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        checkOpen();
        uniforms.put(name, texture);
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        setUniform(name, texture, sampler);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) { checkOpen(); vertexBuffers[slot] = slice; }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        checkOpen();
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        checkOpen();
        if (pipeline == null) throw new IllegalStateException("No pipeline set on render pass " + label);
        if (indexBuffer == null) throw new IllegalStateException("No index buffer set on render pass " + label);
        drawCalls++;
        // Nothing is drawn; the call only raises the pass and device counters.
        device.recordDraw(indexCount, instanceCount);
    }

    /**
     * firstVertex is ignored and the draw is counted as a single instance.
     */
    public void draw(int firstVertex, int vertexCount) {
        checkOpen();
        if (pipeline == null) throw new IllegalStateException("No pipeline set on render pass " + label);
        drawCalls++;
        device.recordDraw(vertexCount, 1);
    }

    public Object uniform(String name) { return uniforms.get(name); }
    public int drawCalls() { return drawCalls; }
    public String label() { return label; }
    public GpuTextureView colorTarget() { return colorTarget; }
    public GpuTextureView depthTarget() { return depthTarget; }
    public boolean isClosed() { return closed; }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Render pass " + label + " is closed");
    }

    @Override
    public void close() { closed = true; }
}
