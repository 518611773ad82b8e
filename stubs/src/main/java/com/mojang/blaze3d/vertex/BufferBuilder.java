// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.buffers.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import java.nio.ByteBuffer;

/**
 * Writes vertices into a byte storage in the layout of its format. Attributes the format does not
 * have are ignored. Vertex totals are counted so a frame's geometry can be measured.
 */
public class BufferBuilder implements VertexConsumer {
    private static long totalVertices;

    private final ByteBufferBuilder storage;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int vertexSize;
    private int vertexOffset = -1;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder storage, PrimitiveTopology topology, VertexFormat format) {
        this.storage = storage;
        this.topology = topology;
        this.format = format;
        this.vertexSize = format.getVertexSize();
    }

    public static long totalVertices() { return totalVertices; }

    public static void resetTotalVertices() { totalVertices = 0; }

    public PrimitiveTopology primitiveTopology() { return topology; }

    public VertexFormat format() { return format; }

    public int vertexCount() { return vertices; }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Unlike the game's builder, which throws when a new vertex starts before every element of
        // the format was set on the previous one, this stub has no such check, so unset attributes
        // keep whatever bytes already sit in the storage.
        if (!building) throw new IllegalStateException("Not building");
        vertexOffset = storage.reserve(vertexSize);
        vertices++;
        totalVertices++;
        int at = offset(VertexFormatElement.POSITION);
        if (at >= 0) storage.buffer().putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = offset(VertexFormatElement.COLOR);
        if (at >= 0) {
            ByteBuffer b = storage.buffer();
            b.put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = offset(VertexFormatElement.UV0);
        if (at >= 0) storage.buffer().putFloat(at, u).putFloat(at + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts(VertexFormatElement.UV1, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts(VertexFormatElement.UV2, u, v);
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        int at = offset(VertexFormatElement.UV3);
        if (at >= 0) storage.buffer().putFloat(at, u).putFloat(at + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = offset(VertexFormatElement.NORMAL);
        if (at >= 0) {
            storage.buffer().put(at, normalByte(x)).put(at + 1, normalByte(y)).put(at + 2, normalByte(z));
        }
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        int at = offset(VertexFormatElement.LINE_WIDTH);
        if (at >= 0) storage.buffer().putFloat(at, width);
        return this;
    }

    /** The mesh of everything added, or null when no vertex was added. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building");
        building = false;
        if (vertices == 0) return null;
        ByteBufferBuilder.Result result = storage.build();
        if (result == null) return null;
        int indices = topology.indexCount(vertices);
        return new MeshData(result, new MeshData.DrawState(format, vertices, indices, topology,
            IndexType.least(vertices)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    private VertexConsumer shorts(VertexFormatElement element, int u, int v) {
        int at = offset(element);
        if (at >= 0) storage.buffer().putShort(at, (short) u).putShort(at + 2, (short) v);
        return this;
    }

    private int offset(VertexFormatElement element) {
        if (vertexOffset < 0) throw new IllegalStateException("Set an attribute before addVertex");
        int inside = format.getOffset(element);
        return inside < 0 ? -1 : vertexOffset + inside;
    }

    private static byte normalByte(float value) {
        return (byte) ((int) (Math.clamp(value, -1.0F, 1.0F) * 127.0F) & 0xFF);
    }
}
