/*
 * Defines the getBuffer(RenderType) contract that renderers write vertices through, with
 * BufferSource as an immediate implementation. BufferSource keeps one byte store and BufferBuilder
 * per render type. endBatch turns each builder into a mesh and draws it in its own render pass on
 * the main render target, using the render type's prepared pipeline, transforms and textures.
 * Afterwards every store is closed and the map is emptied, so later getBuffer calls start new
 * batches.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Source of vertex consumers keyed by render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Buffer source that draws its batches directly when endBatch is called. */
    final class BufferSource implements MultiBufferSource, AutoCloseable {
        /**
         * Pairs the storage with its builder so the storage can be closed once the builder's mesh
         * is drawn or turns out empty.
         */
        private record Batch(ByteBufferBuilder storage, BufferBuilder builder) {}

        /**
         * Insertion order keeps the draws in the order render types were first requested.
         */
        private final Map<RenderType, Batch> batches = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return batches.computeIfAbsent(type, key -> {
                // Each render type gets its own store, created with a 65,536-byte capacity.
                ByteBufferBuilder store = new ByteBufferBuilder(65_536);
                return new Batch(store, new BufferBuilder(store,
                    key.primitiveTopology(), key.format()));
            }).builder;
        }

        public void endBatch() {
            Minecraft minecraft = Minecraft.getInstance();
            RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
            GpuDevice device = RenderSystem.getDevice();
            for (var entry : batches.entrySet()) {
                Batch batch = entry.getValue();
                MeshData mesh = batch.builder.build();
                // An empty build yields null, and its storage is still closed before the loop
                // moves on.
                if (mesh == null) {
                    batch.storage.close();
                    continue;
                }
                MeshData.DrawState state = mesh.drawState();
                // prepare supplies the pipeline, the dynamic transforms and the texture bindings
                // for this render type.
                PreparedRenderType prepared = entry.getKey().prepare();
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem
                    .getSequentialBuffer(state.primitiveTopology());
                GpuBuffer index = indices.getBuffer(state.indexCount());
                CompiledRenderPipeline compiled = RenderSystem.getCompiledPipeline(prepared.pipeline());
                // The pass, the vertex buffer and the mesh close in reverse order at the end of
                // each iteration. The finally block then closes the storage even if drawing
                // throws.
                try (mesh; GpuBuffer vertices = device.createBuffer(
                    () -> "Powers articulated skin vertices", 32, mesh.vertexBuffer());
                     RenderPass pass = device.createCommandEncoder().createRenderPass(
                         () -> "Powers articulated skin", target.getColorTextureView(),
                         Optional.empty(), target.getDepthTextureView(),
                         OptionalDouble.empty())) {
                    pass.setPipeline(compiled);
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
                    pass.setVertexBuffer(0, vertices.slice());
                    pass.setIndexBuffer(index, indices.type());
                    // Binds each texture the render type declares under its own uniform name and
                    // sampler.
                    for (PreparedRenderType.Texture texture : prepared.textures()) {
                        pass.setUniform(texture.name(), texture.textureView(),
                            texture.sampler());
                    }
                    pass.drawIndexed(state.indexCount(), 1, 0, 0, 0);
                } finally {
                    batch.storage.close();
                }
            }
            // Because every storage has been closed, clearing forces getBuffer to build fresh
            // batches.
            batches.clear();
        }

        @Override
        public void close() {
            // Using the source in try-with-resources therefore draws whatever was recorded.
            endBatch();
        }
    }
}
