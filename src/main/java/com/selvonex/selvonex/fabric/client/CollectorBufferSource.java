/*
 * Records vertices in memory instead of writing them to GPU buffers, so code written against
 * MultiBufferSource can feed a SubmitNodeCollector. getBuffer hands out one Recorded consumer per
 * render type. submit replays each type's vertices into a custom-geometry submission and then
 * drops every batch. Vertices added after submit go into fresh batches for the next submit.
 */
package com.selvonex.selvonex.fabric.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.ARGB;

/** Records vertices per render type and submits them to a collector as custom geometry. */
public final class CollectorBufferSource implements MultiBufferSource {
    private final SubmitNodeCollector collector;
    /**
     * LinkedHashMap keeps submissions in the order render types were first requested.
     */
    private final Map<RenderType, Recorded> batches = new LinkedHashMap<>();

    public CollectorBufferSource(SubmitNodeCollector collector) {
        this.collector = collector;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Repeated calls with the same type return the same recorder, so its vertices pile up in
        // one batch.
        return batches.computeIfAbsent(type, key -> new Recorded());
    }

    public void submit() {
        for (var entry : batches.entrySet()) {
            // Copies the list so the deferred lambda sees a fixed set of vertices, even if a
            // consumer handed out earlier keeps adding to it.
            List<Vertex> vertices = List.copyOf(entry.getValue().vertices);
            collector.submitCustomGeometry(new PoseStack(), entry.getKey(), (pose, buffer) -> {
                for (Vertex v : vertices) {
                    // Every attribute is replayed for each vertex, whether or not the render
                    // type's format uses it.
                    buffer.addVertex(v.x, v.y, v.z).setColor(v.color)
                        .setUv(v.u, v.v).setUv1(v.ou, v.ov).setUv2(v.lu, v.lv)
                        .setUv3(v.u3, v.v3)
                        .setNormal(v.nx, v.ny, v.nz)
                        .setLineWidth(v.width);
                }
            });
        }
        // Clearing the map means the next getBuffer call starts an empty recorder for each type.
        batches.clear();
    }

    private static final class Vertex {
        /**
         * Width 1 and opaque white apply when a caller never sets them; all other attributes
         * default to zero.
         */
        float x, y, z, u, v, u3, v3, nx, ny, nz, width = 1.0F;
        int color = 0xFFFFFFFF, ou, ov, lu, lv;
        Vertex(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }

    private static final class Recorded implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        /**
         * Setters change the vertex most recently added, so addVertex must come before any setter
         * for that vertex.
         */
        Vertex v;

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            v = new Vertex(x, y, z); vertices.add(v); return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs the components into one int in alpha, red, green, blue order.
            v.color = ARGB.color(a, r, g, b); return this;
        }
        @Override public VertexConsumer setColor(int argb) { v.color = argb; return this; }
        @Override public VertexConsumer setUv(float u, float w) { v.u = u; v.v = w; return this; }
        @Override public VertexConsumer setUv1(int u, int w) { v.ou = u; v.ov = w; return this; }
        @Override public VertexConsumer setUv2(int u, int w) { v.lu = u; v.lv = w; return this; }
        @Override public VertexConsumer setUv3(float u, float w) { v.u3 = u; v.v3 = w; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { v.nx = x; v.ny = y; v.nz = z; return this; }
        @Override public VertexConsumer setLineWidth(float width) { v.width = width; return this; }
    }
}
