// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api;

/** Texel formats a texture or colour target can hold. */
public enum GpuFormat {
    RGBA8_UNORM(4),
    RGBA16_FLOAT(8),
    DEPTH32_FLOAT(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }

    public boolean hasDepth() {
        return this == DEPTH32_FLOAT;
    }
}
