// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

import java.util.List;

/** A piece of chat text: contents, a style, and sibling components appended after it. */
public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: contents, then each sibling's text. */
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) b.append(sibling.getString());
        return b.toString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    /** A mutable copy with the same contents, style and siblings. */
    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents(), getStyle());
        getSiblings().forEach(c::append);
        return c;
    }

    /** A mutable copy of the contents alone, unstyled and without siblings. */
    default MutableComponent plainCopy() { return new MutableComponent(getContents(), Style.EMPTY); }

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(new ComponentContents.Literal(text), Style.EMPTY); }

    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, null, args), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, fallback, args), Style.EMPTY);
    }

    static MutableComponent keybind(String name) { return new MutableComponent(new ComponentContents.Keybind(name), Style.EMPTY); }

    static MutableComponent empty() { return new MutableComponent(ComponentContents.EMPTY, Style.EMPTY); }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}
