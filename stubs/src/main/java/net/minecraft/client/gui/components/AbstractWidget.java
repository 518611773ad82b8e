// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A rectangular control with a label, an optional tooltip, and active/visible flags. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    private int x;
    private int y;
    private int widgetWidth;
    private int widgetHeight;
    private Component message;
    private Tooltip tooltip;
    private boolean hovered;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.widgetWidth = width;
        this.widgetHeight = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return widgetWidth; }

    public int getHeight() { return widgetHeight; }

    public int getRight() { return x + widgetWidth; }

    public int getBottom() { return y + widgetHeight; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setWidth(int width) { this.widgetWidth = width; }

    public void setHeight(int height) { this.widgetHeight = height; }

    public void setSize(int width, int height) {
        this.widgetWidth = width;
        this.widgetHeight = height;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public Tooltip getTooltip() { return tooltip; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isActive() { return visible && active; }

    public boolean isHovered() { return hovered; }

    public boolean isHoveredOrFocused() { return hovered || focused; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Unlike the game, which also requires the widget to be active, an inactive but visible
        // widget counts as under the mouse here.
        return visible && mouseX >= x && mouseY >= y && mouseX < x + widgetWidth && mouseY < y + widgetHeight;
    }

    /** Updates the hover state, then draws the widget's contents if it is visible. */
    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        hovered = isMouseOver(mouseX, mouseY);
        // The tooltip set on the widget is never shown by this stub, whereas the game refreshes it
        // for the frame after drawing.
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** A left click inside an active widget is passed to {@link #onClick}. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive() || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (message == null ? "" : message.getString()) + " @" + x + "," + y
                + " " + widgetWidth + "x" + widgetHeight + (active ? "" : " inactive") + "]";
    }
}
