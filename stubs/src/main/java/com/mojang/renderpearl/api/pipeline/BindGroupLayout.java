// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

/** Named uniforms a pipeline binds, in order. */
public final class BindGroupLayout {
    public record Entry(String name, UniformType type) {}

    private final List<Entry> entries;

    private BindGroupLayout(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public static Builder builder() { return new Builder(); }

    public List<Entry> entries() { return entries; }

    public boolean has(String name) {
        return entries.stream().anyMatch(e -> e.name().equals(name));
    }

    @Override
    public String toString() { return "BindGroupLayout" + entries; }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            entries.add(new Entry(name, type));
            return this;
        }

        public Builder withSampler(String name) {
            return withUniform(name, UniformType.SAMPLER);
        }

        public BindGroupLayout build() { return new BindGroupLayout(entries); }
    }
}
