// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Something a screen draws each frame. */
@FunctionalInterface
public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
