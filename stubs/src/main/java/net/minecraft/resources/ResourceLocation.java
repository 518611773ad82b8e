// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.resources;

import java.util.Objects;

/** The older name of a namespaced id; converts to and from Identifier. */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final Identifier id;

    private ResourceLocation(Identifier id) { this.id = id; }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(Identifier.fromNamespaceAndPath(namespace, path));
    }

    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation(Identifier.withDefaultNamespace(path)); }

    public static ResourceLocation parse(String text) { return new ResourceLocation(Identifier.parse(text)); }

    public static ResourceLocation of(Identifier id) { return new ResourceLocation(id); }

    public Identifier toIdentifier() { return id; }

    public String getNamespace() { return id.getNamespace(); }

    public String getPath() { return id.getPath(); }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation other && id.equals(other.id); }

    @Override public int hashCode() { return Objects.hashCode(id); }

    /**
     * The order is whatever Identifier's compareTo gives, whereas the game's ResourceLocation
     * compares paths first and namespaces only when the paths are equal.
     */
    @Override public int compareTo(ResourceLocation other) { return id.compareTo(other.id); }

    @Override public String toString() { return id.toString(); }
}
