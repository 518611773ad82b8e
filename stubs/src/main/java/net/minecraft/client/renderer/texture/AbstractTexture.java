// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A texture object on the device. Its texels are never loaded; only its size is known. */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);

    protected void createTexture(String label, int width, int height) {
        close();
        texture = RenderSystem.getDevice().createTexture(label, GpuFormat.RGBA8_UNORM, width, height);
        textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    public GpuTexture getTexture() {
        if (texture == null) throw new IllegalStateException("Texture does not exist, can't get it before something initializes it");
        return texture;
    }

    public GpuTextureView getTextureView() {
        if (textureView == null) throw new IllegalStateException("Texture view does not exist, can't get it before something initializes it");
        return textureView;
    }

    public GpuSampler getSampler() {
        return sampler;
    }

    public void setFilter(boolean blur) {
        sampler = RenderSystem.getSamplerCache().getRepeat(blur ? FilterMode.LINEAR : FilterMode.NEAREST);
    }

    @Override
    public void close() {
        // The stub closes only the GpuTexture and merely drops the view, unlike the game's
        // AbstractTexture, which also closes its GpuTextureView.
        if (texture != null) texture.close();
        texture = null;
        textureView = null;
    }
}
