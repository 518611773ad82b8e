// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Description of a draw pipeline: shaders, layouts, vertex bindings and fixed-function state. */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;
    private final boolean cull;
    private final Optional<DepthStencilState> depthStencilState;
    private final ColorTargetState colorTargetState;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.vertexBindings = Map.copyOf(b.vertexBindings);
        this.primitiveTopology = b.primitiveTopology;
        this.cull = b.cull;
        this.depthStencilState = Optional.ofNullable(b.depthStencilState);
        this.colorTargetState = b.colorTargetState;
    }

    public static Builder builder() { return new Builder(); }

    public Identifier getLocation() { return location; }
    public Identifier getVertexShader() { return vertexShader; }
    public Identifier getFragmentShader() { return fragmentShader; }
    public List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }
    public Map<Integer, VertexFormat> getVertexBindings() { return vertexBindings; }
    public VertexFormat getVertexFormat() { return vertexBindings.get(0); }
    public PrimitiveTopology getPrimitiveTopology() { return primitiveTopology; }
    public boolean isCull() { return cull; }
    public Optional<DepthStencilState> getDepthStencilState() { return depthStencilState; }
    public ColorTargetState getColorTargetState() { return colorTargetState; }

    @Override
    public String toString() { return "RenderPipeline[" + location + "]"; }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private ColorTargetState colorTargetState;

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(Identifier shader) { this.fragmentShader = shader; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { bindGroupLayouts.add(layout); return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexBindings.put(slot, format); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.primitiveTopology = topology; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = state; return this; }
        public Builder withoutDepthStencilState() { this.depthStencilState = null; return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Render pipeline needs a location");
            if (vertexShader == null || fragmentShader == null)
                throw new IllegalStateException("Render pipeline " + location + " needs both shaders");
            return new RenderPipeline(this);
        }
    }
}
