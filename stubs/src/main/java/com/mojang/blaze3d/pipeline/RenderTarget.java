// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A colour (and optional depth) target of a given size; no pixels are stored. */
public class RenderTarget {
    public int width;
    public int height;
    private final String label;
    private final boolean useDepth;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
        createBuffers(width, height);
    }

    public void resize(int width, int height) {
        // A same-size call returns here and keeps the current textures; the game's
        // RenderTarget.resize destroys and recreates its buffers on every call.
        if (width == this.width && height == this.height) return;
        destroyBuffers();
        createBuffers(width, height);
    }

    public void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(label + " / Color", GpuFormat.RGBA8_UNORM, width, height);
        colorTextureView = new GpuTextureView(colorTexture);
        if (useDepth) {
            depthTexture = new GpuTexture(label + " / Depth", GpuFormat.DEPTH32_FLOAT, width, height);
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
        depthTextureView = null;
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
    public boolean useDepth() { return useDepth; }
}
