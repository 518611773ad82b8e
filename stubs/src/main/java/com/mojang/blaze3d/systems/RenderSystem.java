// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.IndexType;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** Global render state: the device, the model-view stack, shared index buffers and samplers. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static Thread renderThread;

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return DEVICE.precompilePipeline(pipeline);
    }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }

    public static Matrix4f getProjectionMatrix() { return PROJECTION; }

    public static void setProjectionMatrix(Matrix4f projection) { PROJECTION.set(projection); }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }

    /** Binds the uniforms every pipeline may read (projection); the values are written, not used. */
    public static void bindDefaultUniforms(RenderPass pass) {
        // Direct, as JOML writes matrices through the buffer's address.
        ByteBuffer data = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
        PROJECTION.get(data);
        GpuBuffer projection = DEVICE.createBuffer(() -> "Projection", GpuBuffer.USAGE_UNIFORM, data);
        pass.setUniform("Projection", projection.slice());
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() {
        // With no render thread recorded yet, this stub answers true on any thread; the game's
        // RenderSystem compares the current thread with the recorded one, giving false before
        // initRenderThread.
        return renderThread == null || renderThread == Thread.currentThread();
    }

    /** Shared index buffer that lists vertices in order (quads as two triangles), grown on demand. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private IndexType type = IndexType.SHORT;
        private int indexCount;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public boolean hasStorage(int indices) { return indices <= indexCount; }

        public GpuBuffer getBuffer(int indices) {
            if (buffer == null || !hasStorage(indices)) {
                int vertices = topology == PrimitiveTopology.QUADS ? (indices + 5) / 6 * 4 : indices;
                type = IndexType.least(vertices);
                ByteBuffer data = ByteBuffer.allocate(Math.max(1, indices) * type.bytes).order(ByteOrder.nativeOrder());
                int[] quad = {0, 1, 2, 2, 3, 0};
                for (int i = 0; i < indices; i++) {
                    // Quads are split into two triangles; every other topology indexes vertices in order.
                    int index = topology == PrimitiveTopology.QUADS ? i / 6 * 4 + quad[i % 6] : i;
                    if (type == IndexType.SHORT) data.putShort((short) index); else data.putInt(index);
                }
                data.flip();
                if (buffer != null) buffer.close();
                buffer = DEVICE.createBuffer(() -> "Auto storage index buffer for " + topology, GpuBuffer.USAGE_INDEX, data);
                indexCount = indices;
            }
            return buffer;
        }

        public IndexType type() { return type; }
    }
}
