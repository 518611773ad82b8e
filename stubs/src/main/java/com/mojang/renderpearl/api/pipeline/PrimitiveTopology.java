// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

/** How vertices are assembled into primitives, with the index count each layout needs. */
public enum PrimitiveTopology {
    LINES(2, 2, 2),
    DEBUG_LINES(2, 2, 2),
    TRIANGLES(3, 3, 3),
    TRIANGLE_STRIP(3, 1, 1),
    TRIANGLE_FAN(3, 1, 1),
    QUADS(4, 4, 6);

    public final int primitiveLength;
    public final int primitiveStride;
    /** Indices drawn per primitive (a quad is drawn as two triangles). */
    public final int indicesPerPrimitive;

    PrimitiveTopology(int primitiveLength, int primitiveStride, int indicesPerPrimitive) {
        this.primitiveLength = primitiveLength;
        this.primitiveStride = primitiveStride;
        this.indicesPerPrimitive = indicesPerPrimitive;
    }

    public int indexCount(int vertices) {
        return switch (this) {
            case QUADS -> vertices / 4 * 6;
            case TRIANGLE_STRIP, TRIANGLE_FAN -> Math.max(0, vertices - 2) * 3;
            default -> vertices;
        };
    }
}
