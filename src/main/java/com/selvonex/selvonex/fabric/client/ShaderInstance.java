/*
 * Holds a shader's name and vertex format plus named float uniforms. Callers set values through
 * getUniform, and BufferUploader reads them through value when it packs its material buffer.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Legacy shader handle holding float uniform values that BufferUploader reads. */
public final class ShaderInstance {
    public static final class Uniform {
        float value;

        public void set(float v) { this.value = v; }
    }

    public final Identifier name;
    public final VertexFormat format;
    final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(Object resources, Identifier name,
                          VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    public Uniform getUniform(String name) {
        // Creates the uniform on first request, so a later set is seen by value.
        return uniforms.computeIfAbsent(name, key -> new Uniform());
    }

    public float value(String name) {
        // A missing name reads as 0 and is not added to the map.
        return uniforms.getOrDefault(name, new Uniform()).value;
    }
}
