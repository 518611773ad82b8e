// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A texture's description (no texels are kept). */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private int width;
    private int height;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public void resize(int width, int height) { this.width = width; this.height = height; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
