/*
 * Gets a BufferBuilder through the Tesselator, begins it with the given draw mode and vertex
 * format, and returns it ready to receive vertices.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class ForgeBuffers {
    private ForgeBuffers() {}

    public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(mode, format);
        return builder;
    }
}
