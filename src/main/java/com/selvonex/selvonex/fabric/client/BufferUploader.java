/*
 * Draws one finished mesh onto the main render target using whatever state LegacyRenderSystem
 * holds at the moment of the call. drawWithShader builds a Key from that state plus the mesh's
 * format and topology. It then looks up or creates a pipeline for that Key and opens a single
 * render pass. The pass binds the transform, the vertices and generated sequential indices, and
 * optionally a material uniform buffer or a Sampler0 texture. Because the state is read at draw
 * time, the LegacyRenderSystem setters must be called before drawWithShader.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/** Draws meshes with the legacy render state through cached render pipelines. */
public final class BufferUploader {
    /**
     * Holds every state field that changes the built pipeline. A ShaderInstance is reduced to its
     * name before it goes in, so two instances with the same name share one pipeline.
     */
    private record Key(Object shader, VertexFormat format, PrimitiveTopology mode,
                       boolean depth, boolean writeDepth, boolean cull, boolean blend,
                       boolean additive, GpuFormat colorFormat) {}

    /**
     * Gets one entry per distinct Key and is not cleared anywhere in this class. Its size also
     * numbers the location of each new pipeline.
     */
    private static final Map<Key, RenderPipeline> PIPELINES = new HashMap<>();
    /**
     * Layout for the 16-byte PowerMaterial block that materialBuffer fills. pipeline() adds it
     * only when the Key's shader is an Identifier.
     */
    private static final BindGroupLayout MATERIAL = BindGroupLayout.builder()
        .withUniform("PowerMaterial", UniformType.UNIFORM_BUFFER).build();

    public static void drawWithShader(MeshData mesh) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        Object shaderId = LegacyRenderSystem.shader;
        MeshData.DrawState state = mesh.drawState();
        // A ShaderInstance contributes its Identifier name, so its pipeline takes the identifier
        // branch in pipeline() and gets the MATERIAL layout.
        Key key = new Key(shaderId instanceof ShaderInstance shader ? shader.name : shaderId,
            state.format(), state.primitiveTopology(), LegacyRenderSystem.depth,
            LegacyRenderSystem.writeDepth, LegacyRenderSystem.cull, LegacyRenderSystem.blend,
            LegacyRenderSystem.additive, target.getColorTexture().getFormat());
        RenderPipeline pipeline = PIPELINES.computeIfAbsent(key, BufferUploader::pipeline);
        GpuDevice device = RenderSystem.getDevice();
        CompiledRenderPipeline compiled = RenderSystem.getCompiledPipeline(pipeline);
        // A texture is looked up only for shaders that are neither a ShaderInstance nor the
        // position_color string. Those two draw without a Sampler0 binding.
        AbstractTexture texture = shaderId instanceof ShaderInstance
            || "position_color".equals(shaderId)
            ? null : minecraft.getTextureManager().getTexture(LegacyRenderSystem.texture);
        // The index buffer comes from a shared sequential buffer for the topology, sized to
        // indexCount, rather than from the mesh.
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem
            .getSequentialBuffer(state.primitiveTopology());
        GpuBuffer index = indices.getBuffer(state.indexCount());
        // Writes the model-view matrix and a copy of the current shader color into a per-draw
        // transform slice, which is bound as DynamicTransforms.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(), new Vector4f(LegacyRenderSystem.color));

        // Try-with-resources closes the material buffer, the uploaded vertices and the mesh after
        // the pass ends. A null material is allowed, because null resources are skipped when
        // closing.
        try (MeshData data = mesh;
             GpuBuffer vertices = device.createBuffer(() -> "Powers of Reference effect vertices", 32,
                 data.vertexBuffer());
             GpuBuffer material = materialBuffer(shaderId)) {
            CommandEncoder encoder = device.createCommandEncoder();
            // Targets the main render target's color and depth views and passes empty clear
            // options for both.
            try (RenderPass pass = encoder.createRenderPass(() -> "Powers of Reference animated material",
                target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
                pass.setPipeline(compiled);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                pass.setVertexBuffer(0, vertices.slice());
                pass.setIndexBuffer(index, indices.type());
                // The material and texture bindings are optional here and line up with the layouts
                // pipeline() added for the same Key.
                if (material != null) pass.setUniform("PowerMaterial", material);
                if (texture != null) pass.setUniform("Sampler0", texture.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.drawIndexed(state.indexCount(), 1, 0, 0, 0);
            }
        }
    }

    /**
     * Returns null for anything that is not a ShaderInstance. Otherwise it packs ThermalTime,
     * Energy, MaterialMode and SkyTime as four native-order floats, 16 bytes in all, and uploads
     * them. Names that were never set read as 0 through ShaderInstance.value.
     */
    private static GpuBuffer materialBuffer(Object shaderId) {
        if (!(shaderId instanceof ShaderInstance shader)) return null;
        // The staging bytes come from LWJGL's thread-local stack and are released when this block
        // exits.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = stack.malloc(16).order(ByteOrder.nativeOrder());
            data.putFloat(shader.value("ThermalTime")).putFloat(shader.value("Energy"))
                .putFloat(shader.value("MaterialMode")).putFloat(shader.value("SkyTime")).flip();
            return RenderSystem.getDevice().createBuffer(
                () -> "Powers material uniforms", 128, data);
        }
    }

    /**
     * Example: "position_color" becomes selvonex:core/legacy_position_color. An
     * Identifier ns:x becomes ns:core/x.
     */
    private static RenderPipeline pipeline(Key key) {
        Identifier shader = key.shader instanceof Identifier id
            ? Identifier.fromNamespaceAndPath(id.getNamespace(), "core/" + id.getPath())
            : Identifier.fromNamespaceAndPath("selvonex", "core/legacy_" + key.shader);
        // Locations are numbered by the cache size before insertion: the first pipeline is
        // selvonex:pipeline/0 and the next is pipeline/1.
        RenderPipeline.Builder builder = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("selvonex",
                "pipeline/" + PIPELINES.size()))
            .withVertexShader(shader).withFragmentShader(shader)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexBinding(0, key.format).withPrimitiveTopology(key.mode)
            .withCull(key.cull)
            .withDepthStencilState(new DepthStencilState(key.depth
                ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, key.writeDepth))
            .withColorTargetState(new ColorTargetState(key.blend
                ? Optional.of(key.additive ? BlendFunction.LIGHTNING : BlendFunction.TRANSLUCENT)
                : Optional.empty(), key.colorFormat, 15));
        // Identifier shaders get MATERIAL, string shaders other than position_color get SAMPLER0,
        // and position_color gets neither.
        if (key.shader instanceof Identifier) {
            builder.withBindGroupLayout(MATERIAL);
        } else if (!"position_color".equals(key.shader)) {
            builder.withBindGroupLayout(BindGroupLayouts.SAMPLER0);
        }
        // The registered pipeline is compiled later by drawWithShader through
        // RenderSystem.getCompiledPipeline.
        return RenderPipelines.register(builder.build());
    }
}
