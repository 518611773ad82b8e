// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out one vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder storage) {
        return new BufferSource(storage);
    }

    /**
     * Collects vertices per render type; endBatch builds each batch into a mesh and counts it
     * (nothing reaches a GPU).
     */
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder sharedStorage;
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        private final Map<RenderType, ByteBufferBuilder> storages = new LinkedHashMap<>();
        private long verticesDrawn;
        private int batchesDrawn;

        protected BufferSource(ByteBufferBuilder sharedStorage) {
            this.sharedStorage = sharedStorage;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, key -> {
                // Each render type gets its own storage sized by its bufferSize, and sharedStorage
                // is never written to. In the game, types without a fixed buffer share one
                // builder.
                ByteBufferBuilder storage = storages.computeIfAbsent(key, k -> new ByteBufferBuilder(k.bufferSize()));
                return new BufferBuilder(storage, key.primitiveTopology(), key.format());
            });
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            if (builder == null) return;
            try (MeshData mesh = builder.build()) {
                if (mesh != null) {
                    verticesDrawn += mesh.drawState().vertexCount();
                    batchesDrawn++;
                }
            }
        }

        public void endBatch() {
            for (RenderType type : builders.keySet().toArray(new RenderType[0])) endBatch(type);
        }

        /**
         * This ends every open batch, where the game ends only the batch last started in the
         * shared buffer.
         */
        public void endLastBatch() {
            endBatch();
        }

        public long verticesDrawn() { return verticesDrawn; }

        public int batchesDrawn() { return batchesDrawn; }

        public ByteBufferBuilder sharedStorage() { return sharedStorage; }
    }
}
