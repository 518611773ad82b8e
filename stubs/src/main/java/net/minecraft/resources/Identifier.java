// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Objects;

/** A namespaced id, written "namespace:path". */
public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // Bad characters raise IllegalArgumentException in this stub, while the real class throws
        // its own exception type; tryParse and read catch what this stub throws.
        if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of id: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of id: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }

    /** Reads "namespace:path"; a bare path takes the default namespace. Throws on bad characters. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(NAMESPACE_SEPARATOR);
        if (colon < 0) return new Identifier(DEFAULT_NAMESPACE, text);
        String ns = text.substring(0, colon);
        return new Identifier(ns.isEmpty() ? DEFAULT_NAMESPACE : ns, text.substring(colon + 1));
    }

    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static DataResult<Identifier> read(String text) {
        try {
            return DataResult.success(parse(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error("Not a valid id: " + text + " " + e.getMessage());
        }
    }

    public static boolean isValidNamespace(String namespace) {
        if (namespace.isEmpty()) return false;
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public Identifier withPath(String newPath) { return new Identifier(namespace, newPath); }

    public Identifier withPrefix(String prefix) { return new Identifier(namespace, prefix + path); }

    public Identifier withSuffix(String suffix) { return new Identifier(namespace, path + suffix); }

    public String toLanguageKey(String type) { return type + "." + namespace + "." + path.replace('/', '.'); }

    public String toDebugFileName() { return toString().replace('/', '_').replace(':', '_'); }

    @Override public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override public int hashCode() { return Objects.hash(namespace, path); }

    @Override public int compareTo(Identifier other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override public String toString() { return namespace + ":" + path; }
}
