// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.buffers.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

/** Built vertices and how to draw them. */
public class MeshData implements AutoCloseable {
    /** Format, vertex and index counts, topology and index width of a mesh. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount,
                            PrimitiveTopology primitiveTopology, IndexType indexType) {
    }

    private final ByteBufferBuilder.Result vertices;
    private final DrawState drawState;
    private boolean closed;

    public MeshData(ByteBufferBuilder.Result vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public DrawState drawState() { return drawState; }

    public ByteBuffer vertexBuffer() {
        if (closed) throw new IllegalStateException("Mesh data has been closed");
        return vertices.byteBuffer();
    }

    /** The mesh has no index data of its own; draws use a shared sequential index buffer. */
    public ByteBuffer indexBuffer() { return null; }

    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        vertices.close();
    }
}
