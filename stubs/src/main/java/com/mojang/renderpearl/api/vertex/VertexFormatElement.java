// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.vertex;

/** One attribute of a vertex and its size in bytes. */
public enum VertexFormatElement {
    POSITION(12),
    COLOR(4),
    UV0(8),
    UV1(4),
    UV2(4),
    UV3(8),
    NORMAL(4),
    LINE_WIDTH(4);

    private final int byteSize;

    VertexFormatElement(int byteSize) { this.byteSize = byteSize; }

    public int byteSize() { return byteSize; }
}
