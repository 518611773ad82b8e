// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Ordered list of vertex attributes with their byte offsets. */
public final class VertexFormat {
    private final String name;
    private final List<VertexFormatElement> elements;
    private final Map<VertexFormatElement, Integer> offsets = new EnumMap<>(VertexFormatElement.class);
    private final int vertexSize;

    private VertexFormat(String name, List<VertexFormatElement> elements) {
        this.name = name;
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
        int offset = 0;
        for (VertexFormatElement e : elements) {
            offsets.put(e, offset);
            offset += e.byteSize();
        }
        this.vertexSize = offset;
    }

    public static Builder builder() { return new Builder(); }

    public List<VertexFormatElement> getElements() { return elements; }
    public boolean contains(VertexFormatElement element) { return offsets.containsKey(element); }
    /** Byte offset of the element inside a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) { return offsets.getOrDefault(element, -1); }
    public int getVertexSize() { return vertexSize; }

    @Override
    public String toString() { return "VertexFormat[" + name + " " + elements + "]"; }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private String name = "custom";

        public Builder add(VertexFormatElement element) {
            if (elements.contains(element)) throw new IllegalStateException("Duplicate element " + element);
            elements.add(element);
            return this;
        }

        public Builder named(String name) { this.name = name; return this; }

        public VertexFormat build() { return new VertexFormat(name, elements); }
    }
}
