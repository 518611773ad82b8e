// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.buffers;

/** A byte range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > this.length)
            throw new IllegalArgumentException("Sub-slice outside slice");
        return new GpuBufferSlice(buffer, this.offset + offset, length);
    }
}
