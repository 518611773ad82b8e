// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The client's screen slot and HUD. Opening a screen sizes and initialises it and frees the cursor. */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private Screen screen;
    private GuiGraphicsExtractor lastFrame;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Replaces the open screen (null closes it); the old screen is told it was removed. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            minecraft.mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        } else {
            minecraft.mouseHandler.grabMouse();
        }
    }

    public void tick() {
        hud.tick();
        if (screen != null) screen.tick();
    }

    /** Draws one frame: the HUD and player list (in a world), then the open screen over it. Returns what was drawn. */
    public GuiGraphicsExtractor extractRenderState(DeltaTracker delta, int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(
                minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        if (minecraft.level != null) {
            hud.extractRenderState(graphics, delta, minecraft.font);
            minecraft.playerTabOverlay.extractRenderState(graphics);
        }
        Screen current = screen;
        if (current != null) {
            float partial = delta.getGameTimeDeltaPartialTick(false);
            current.extractBackground(graphics, mouseX, mouseY, partial);
            current.extractRenderState(graphics, mouseX, mouseY, partial);
        }
        lastFrame = graphics;
        return graphics;
    }

    /** What the last frame drew, or null before the first frame. */
    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }
}
