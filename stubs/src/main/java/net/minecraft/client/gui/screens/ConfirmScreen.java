// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks a yes/no question; the answer goes to the callback (Escape answers no). */
public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;
    private List<String> lines = List.of();

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        // The stub labels the buttons with literal English "Yes" and "No"; the game's own short
        // constructor uses its translated yes/no texts instead.
        this(callback, title, message, Component.literal("Yes"), Component.literal("No"));
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    protected void init() {
        lines = font.wrap(message.getString(), Math.max(50, width - 50));
        int y = Math.min(height - 30, 90 + lines.size() * font.lineHeight);
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        int y = 90;
        for (String line : lines) {
            graphics.centeredText(font, line, width / 2, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
