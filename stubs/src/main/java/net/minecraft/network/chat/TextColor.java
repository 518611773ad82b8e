// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour, optionally named after a chat formatting. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor other && value == other.value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return serialize(); }
}
