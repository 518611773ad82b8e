// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.buffers;

/** Width of the entries of an index buffer. */
public enum IndexType {
    SHORT(2),
    INT(4);

    public final int bytes;

    IndexType(int bytes) { this.bytes = bytes; }

    public static IndexType least(int vertexCount) {
        return vertexCount < 0xFFFF ? SHORT : INT;
    }
}
