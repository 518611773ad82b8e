// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

import java.util.List;

/** A run of styled text as laid out for drawing (e.g. one wrapped line). */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("", Style.EMPTY);

    /** The plain characters of this sequence. */
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }

            @Override public Style style() { return style; }

            @Override public String toString() { return text; }
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        StringBuilder b = new StringBuilder();
        for (FormattedCharSequence part : parts) b.append(part.text());
        return forward(b.toString(), parts.isEmpty() ? Style.EMPTY : parts.get(0).style());
    }
}
