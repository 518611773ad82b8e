// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/** A way of drawing geometry: a pipeline plus the textures bound for it. */
public final class RenderType {
    private final String name;
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final int bufferSize;
    private final boolean sortOnUpload;

    public RenderType(String name, RenderPipeline pipeline, Map<String, Identifier> textures, int bufferSize,
                      boolean sortOnUpload) {
        this.name = name;
        this.pipeline = pipeline;
        this.textures = new LinkedHashMap<>(textures);
        this.bufferSize = bufferSize;
        this.sortOnUpload = sortOnUpload;
    }

    public String name() { return name; }
    public RenderPipeline pipeline() { return pipeline; }
    public VertexFormat format() { return pipeline.getVertexFormat(); }
    public PrimitiveTopology primitiveTopology() { return pipeline.getPrimitiveTopology(); }
    public Map<String, Identifier> textures() { return textures; }
    public int bufferSize() { return bufferSize; }
    public boolean sortOnUpload() { return sortOnUpload; }

    /** Resolves the textures and writes the current model-view transform for a draw. */
    public PreparedRenderType prepare() {
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
            .writeTransform(RenderSystem.getModelViewMatrixCopy(), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));
        List<PreparedRenderType.Texture> bound = new ArrayList<>();
        for (Map.Entry<String, Identifier> entry : textures.entrySet()) {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(entry.getValue());
            bound.add(new PreparedRenderType.Texture(entry.getKey(), texture.getTextureView(), texture.getSampler()));
        }
        return new PreparedRenderType(pipeline, transforms, List.copyOf(bound));
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + textures.values() + "]";
    }
}
