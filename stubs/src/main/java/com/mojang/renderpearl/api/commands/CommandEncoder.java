// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/** Opens render passes and performs (recorded, not executed) copies and clears. */
public class CommandEncoder {
    private final GpuDevice device;
    private RenderPass open;

    public CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture,
                                       Optional<Integer> clearColor) {
        return createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture,
                                       Optional<Integer> clearColor, GpuTextureView depthTexture,
                                       OptionalDouble clearDepth) {
        if (open != null && !open.isClosed())
            throw new IllegalStateException("Close the existing render pass before creating a new one");
        open = new RenderPass(device, label == null ? "" : label.get(), colorTexture, depthTexture);
        return open;
    }

    /**
     * Empty body: the texture is left as it was, unlike Blaze3D, where this fills the texture with
     * the colour.
     */
    public void clearColorTexture(GpuTexture texture, int argb) { }

    public void clearDepthTexture(GpuTexture texture, double depth) { }

    /**
     * Only the size check is done; the bytes are not copied into the slice's buffer, so
     * GpuBuffer.data() keeps its old contents, unlike Blaze3D, where the write lands in the
     * buffer.
     */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length())
            throw new IllegalArgumentException("Write of " + data.remaining() + " bytes into slice of " + slice.length());
    }
}
