// Stand-in for the host (Blaze3D), written from the mod's calls; not the real library.
package com.mojang.blaze3d.platform;

/** The game window: size in pixels, GUI scale and focus. No real window is opened. */
public final class Window {
    private int width;
    private int height;
    private int guiScale = 1;
    private boolean focused = true;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public int getGuiScaledWidth() { return Math.max(1, width / guiScale); }

    public int getGuiScaledHeight() { return Math.max(1, height / guiScale); }

    public int getGuiScale() { return guiScale; }

    public void setGuiScale(int scale) { guiScale = Math.max(1, scale); }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }
}
