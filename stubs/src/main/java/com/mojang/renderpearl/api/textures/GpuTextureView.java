// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.textures;

/** A view of one texture's mip range. */
public record GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) implements AutoCloseable {
    public GpuTextureView(GpuTexture texture) { this(texture, 0, 1); }

    public int getWidth(int mip) { return texture.getWidth(baseMipLevel + mip); }
    public int getHeight(int mip) { return texture.getHeight(baseMipLevel + mip); }

    @Override
    public void close() { }
}
