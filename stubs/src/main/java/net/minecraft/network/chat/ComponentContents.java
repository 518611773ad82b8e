// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.function.Function;

/** What a component says by itself, before its siblings. */
public interface ComponentContents {
    String text();

    ComponentContents EMPTY = new Literal("");

    record Literal(String value) implements ComponentContents {
        @Override public String text() { return value; }
    }

    /** A language key with arguments, resolved against the en_us table. */
    record Translatable(String key, String fallback, Object[] args) implements ComponentContents {
        @Override public String text() { return TranslationTable.format(TranslationTable.get(key, fallback), args); }

        @Override public boolean equals(Object o) {
            return o instanceof Translatable t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
        }

        @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

        @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
    }

    /** The name of the key bound to a key mapping (e.g. "key.use"). */
    record Keybind(String name) implements ComponentContents {
        /** Set by the client: mapping name to the bound key's display name. */
        public static volatile Function<String, String> nameResolver = name -> TranslationTable.get(name, name);

        @Override public String text() { return nameResolver.apply(name); }
    }
}
