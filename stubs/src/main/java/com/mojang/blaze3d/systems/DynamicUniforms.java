// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/** Writes per-draw transform blocks (model-view matrix and colour modulator) into small buffers. */
public class DynamicUniforms {
    /** 16 floats of matrix and 4 of colour. */
    public static final int TRANSFORM_SIZE = 80;
    private int written;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator) {
        // Direct, as JOML writes matrices through the buffer's address.
        ByteBuffer data = ByteBuffer.allocateDirect(TRANSFORM_SIZE).order(ByteOrder.nativeOrder());
        modelView.get(0, data);
        data.position(64);
        data.putFloat(colorModulator.x()).putFloat(colorModulator.y())
            .putFloat(colorModulator.z()).putFloat(colorModulator.w());
        data.position(0);
        written++;
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms", GpuBuffer.USAGE_UNIFORM, data);
        return buffer.slice();
    }

    public int writtenThisFrame() { return written; }

    public void reset() { written = 0; }
}
