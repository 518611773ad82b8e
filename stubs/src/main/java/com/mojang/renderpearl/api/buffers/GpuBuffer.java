// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** A buffer "on the device": here a copy of the uploaded bytes in memory. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    /**
     * The bytes live in a heap ByteBuffer rather than device memory; reading from a duplicate
     * copies the source's remaining bytes without moving the caller's position.
     */
    public GpuBuffer(Supplier<String> label, int usage, ByteBuffer source) {
        this.label = label == null ? "" : label.get();
        this.usage = usage;
        ByteBuffer copy = ByteBuffer.allocate(source == null ? 0 : source.remaining());
        if (source != null) copy.put(source.duplicate());
        copy.flip();
        this.data = copy;
    }

    public GpuBuffer(Supplier<String> label, int usage, int size) {
        this.label = label == null ? "" : label.get();
        this.usage = usage;
        this.data = ByteBuffer.allocate(Math.max(0, size));
    }

    public String label() { return label; }
    public int usage() { return usage; }
    public long size() { return data.capacity(); }
    public ByteBuffer data() { return data.asReadOnlyBuffer(); }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, data.capacity());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > data.capacity())
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer of " + data.capacity());
        return new GpuBufferSlice(this, offset, length);
    }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
