// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    private static final StringTag EMPTY = new StringTag("");

    public StringTag {
        java.util.Objects.requireNonNull(value, "Null string not allowed");
    }

    public static StringTag valueOf(String value) { return value.isEmpty() ? EMPTY : new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }

    @Override public StringTag copy() { return this; }

    @Override public Optional<String> asString() { return Optional.of(value); }

    /**
     * Always uses double quotes, while the game single-quotes text that contains double quotes.
     */
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
