// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Collects what the GUI draws in one frame: text, filled rectangles, items and the tooltip.
 * Nothing is rasterised; the records let a frame be read back as text.
 */
public class GuiGraphicsExtractor {
    /** Text drawn at a position. */
    public record DrawnText(int x, int y, String text, int color, boolean shadow) { }

    /** A filled rectangle, corners normalised so x1 <= x2 and y1 <= y2. */
    public record DrawnRect(int x1, int y1, int x2, int y2, int color) { }

    /** An item icon drawn at a position. */
    public record DrawnItem(int x, int y, ItemStack stack) { }

    /** The tooltip requested for the frame. */
    public record DrawnTooltip(int x, int y, List<String> lines) { }

    private final int guiWidth;
    private final int guiHeight;
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnRect> rects = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private DrawnTooltip tooltip;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        rects.add(new DrawnRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) texts.add(new DrawnText(x, y, text, color, shadow));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, text.text(), x, y, color, shadow);
    }

    /** Draws the text with its centre at x. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) items.add(new DrawnItem(x, y, stack));
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        tooltip = new DrawnTooltip(x, y, List.of(String.valueOf(stack)));
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltip = new DrawnTooltip(x, y, lines.stream().map(FormattedCharSequence::text).toList());
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = new DrawnTooltip(x, y, font.wrap(text.getString(), 200));
    }

    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    public List<DrawnRect> rects() {
        return List.copyOf(rects);
    }

    public List<DrawnItem> items() {
        return List.copyOf(items);
    }

    public DrawnTooltip tooltip() {
        return tooltip;
    }

    /**
     * The frame's text read top to bottom, left to right: texts whose y values are within 4 px
     * share a line, joined with two spaces. The tooltip, if any, follows as "[tooltip] " lines.
     */
    public List<String> lines() {
        List<DrawnText> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparingInt(DrawnText::y).thenComparingInt(DrawnText::x));
        List<String> out = new ArrayList<>();
        List<DrawnText> row = new ArrayList<>();
        for (DrawnText text : sorted) {
            if (!row.isEmpty() && text.y() - row.getFirst().y() > 4) {
                out.add(join(row));
                row.clear();
            }
            row.add(text);
        }
        if (!row.isEmpty()) out.add(join(row));
        out.removeIf(String::isEmpty);
        if (tooltip != null) {
            for (String line : tooltip.lines()) out.add("[tooltip] " + line);
        }
        return out;
    }

    private static String join(List<DrawnText> row) {
        List<DrawnText> byX = new ArrayList<>(row);
        byX.sort(Comparator.comparingInt(DrawnText::x));
        StringBuilder out = new StringBuilder();
        for (DrawnText text : byX) {
            if (text.text().isBlank()) continue;
            if (!out.isEmpty()) out.append("  ");
            out.append(text.text());
        }
        return out.toString();
    }

    /** Drops everything recorded, ready for the next frame. */
    public void clear() {
        texts.clear();
        rects.clear();
        items.clear();
        tooltip = null;
    }
}
