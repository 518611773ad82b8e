// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Growable byte storage that builders append to. build() hands out the bytes written since the
 * last build; once every handed-out result is closed the storage is reused from the start.
 */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int resultStart;
    private int openResults;

    public ByteBufferBuilder(int initialCapacity) {
        this.buffer = ByteBuffer.allocate(Math.max(16, initialCapacity)).order(ByteOrder.nativeOrder());
    }

    /** Reserves bytes at the end and returns their absolute offset. */
    public int reserve(int bytes) {
        checkOpen();
        int offset = writeOffset;
        int needed = offset + bytes;
        if (needed > buffer.capacity()) {
            int capacity = buffer.capacity();
            while (capacity < needed) capacity = capacity + Math.max(capacity / 2, 2 * 1024 * 1024);
            ByteBuffer grown = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, writeOffset);
            buffer = grown;
        }
        writeOffset = needed;
        return offset;
    }

    public ByteBuffer buffer() {
        checkOpen();
        return buffer;
    }

    public int writeOffset() { return writeOffset; }

    /** The bytes written since the last build, or null when nothing was written. */
    public Result build() {
        checkOpen();
        if (writeOffset == resultStart) return null;
        ByteBuffer slice = buffer.slice(resultStart, writeOffset - resultStart).order(ByteOrder.nativeOrder());
        resultStart = writeOffset;
        openResults++;
        return new Result(slice);
    }

    public void clear() {
        checkOpen();
        if (openResults > 0) throw new IllegalStateException("Clearing storage with " + openResults + " open results");
        writeOffset = 0;
        resultStart = 0;
    }

    /** Drops everything written since the last build. */
    public void discard() {
        writeOffset = resultStart;
    }

    public boolean isClosed() { return buffer == null; }

    private void checkOpen() {
        if (buffer == null) throw new IllegalStateException("Buffer storage has been closed");
    }

    private void released() {
        openResults--;
        if (openResults == 0 && writeOffset == resultStart && buffer != null) {
            writeOffset = 0;
            resultStart = 0;
        }
    }

    @Override
    public void close() {
        buffer = null;
        writeOffset = 0;
        resultStart = 0;
    }

    /** A range of built bytes; closing it lets the storage be reused. */
    public final class Result implements AutoCloseable {
        private final ByteBuffer data;
        private boolean closed;

        Result(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer byteBuffer() {
            if (closed) throw new IllegalStateException("Buffer result has been closed");
            return data;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            released();
        }
    }
}
