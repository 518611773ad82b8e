/*
 * Hands out BufferBuilders that all write into one ByteBufferBuilder owned by a single shared
 * instance. Every builder returned by begin therefore shares that one storage.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/** Shared factory for buffer builders backed by a single storage buffer. */
public final class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    /**
     * The storage's initial capacity is 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private final ByteBufferBuilder storage = new ByteBufferBuilder(4 * 1024 * 1024);

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(PrimitiveTopology mode, VertexFormat format) {
        return new BufferBuilder(storage, mode, format);
    }
}
