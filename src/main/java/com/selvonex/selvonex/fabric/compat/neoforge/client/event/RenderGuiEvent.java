/*
 * Post holds only the GUI graphics extractor; the partial tick is not stored but read from the
 * Minecraft instance's delta tracker on each call.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class RenderGuiEvent {
    public record Post(GuiGraphicsExtractor guiGraphics) {
        public GuiGraphicsExtractor getGuiGraphics() {
            return guiGraphics;
        }

        public DeltaTracker getPartialTick() {
            return Minecraft.getInstance().getDeltaTracker();
        }
    }
}
