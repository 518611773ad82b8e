// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The in-game overlay: named layers drawn in order, chat lines and the action bar message. */
public class Hud {
    /** One HUD layer. */
    @FunctionalInterface
    public interface Layer {
        void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta);
    }

    /** One action-bar message as shown: its text, the tick it was last set and the number of that setting. */
    public record OverlayShown(Component message, int lastTick, int lastSet) {
    }

    private final Map<Identifier, Layer> layers = new LinkedHashMap<>();
    private final List<Component> chat = new ArrayList<>();
    private final List<OverlayShown> overlayHistory = new ArrayList<>();
    private Component overlayMessage;
    private int overlayTicks;
    private int overlaySets;
    private int ticks;
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Adds a layer drawn after every layer added before it. */
    public void addLayer(Identifier id, Layer layer) {
        layers.remove(id);
        layers.put(id, layer);
    }

    public List<Identifier> layerIds() {
        return List.copyOf(layers.keySet());
    }

    public void addMessage(Component message) {
        chat.add(message);
    }

    public List<Component> chat() {
        return List.copyOf(chat);
    }

    /** Shows the message on the action bar; the same text set again on the next tick goes on as one message. */
    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        overlayTicks = 60;
        overlaySets++;
        OverlayShown last = overlayHistory.isEmpty() ? null : overlayHistory.getLast();
        if (last != null && ticks - last.lastTick() <= 1 && last.message().getString().equals(message.getString())) {
            overlayHistory.set(overlayHistory.size() - 1, new OverlayShown(last.message(), ticks, overlaySets));
        } else {
            overlayHistory.add(new OverlayShown(message, ticks, overlaySets));
        }
    }

    /** Every action-bar message shown so far, oldest first. */
    public List<OverlayShown> overlayHistory() {
        return List.copyOf(overlayHistory);
    }

    public Component overlayMessage() {
        return overlayTicks > 0 ? overlayMessage : null;
    }

    public void tick() {
        ticks++;
        if (overlayTicks > 0) overlayTicks--;
    }

    /** Chat shows this many of the newest lines. */
    public static final int CHAT_LINES = 10;

    /**
     * Draws the newest chat lines at the bottom left, the action bar message above the hotbar,
     * then every layer in order; nothing while the HUD is hidden.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta, Font font) {
        if (hidden) return;
        int bottom = graphics.guiHeight() - 40;
        List<Component> shown = chat.subList(Math.max(0, chat.size() - CHAT_LINES), chat.size());
        for (int i = 0; i < shown.size(); i++) {
            graphics.text(font, shown.get(i), 2, bottom - (shown.size() - i) * font.lineHeight, 0xFFFFFFFF, true);
        }
        Component overlay = overlayMessage();
        if (overlay != null) graphics.centeredText(font, overlay, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
        for (Layer layer : List.copyOf(layers.values())) layer.extractRenderState(graphics, delta);
    }
}
