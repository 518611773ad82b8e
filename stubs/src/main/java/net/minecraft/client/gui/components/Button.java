// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A clickable button: a left click, Enter or Space while focused runs its action. */
public class Button extends AbstractWidget {
    /** What a button does when pressed. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds the text read out for a button from its label. */
    @FunctionalInterface
    public interface CreateNarration {
        Component createNarrationMessage(Component label);
    }

    public static final CreateNarration DEFAULT_NARRATION = label -> label;
    /** The font the plain button look measures its label with. */
    private static final Font LABEL_FONT = new Font();

    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    public Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Runs the action. */
    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // The game also plays the button click sound here before running the action; this stub
            // plays none.
            onPress();
            return true;
        }
        return false;
    }

    public Component narration() {
        return createNarration.createNarrationMessage(getMessage());
    }

    /** The plain button look: a frame and the centred label. */
    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // Flat colour fills stand in for the game's button sprites, which pick a normal,
        // highlighted or disabled texture.
        graphics.fill(x, y, x + w, y + h, !active ? 0xFF2A2A2A : isHoveredOrFocused() ? 0xFF7A7A7A : 0xFF5A5A5A);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, !active ? 0xFF3A3A3A : 0xFF6F6F6F);
        String label = getMessage().getString();
        int textWidth = LABEL_FONT.width(label);
        // The label is always drawn whole and centred, so one wider than the button runs past its
        // edges; the game clips such a label and scrolls it back and forth.
        graphics.text(LABEL_FONT, label, x + (w - textWidth) / 2, y + (h - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration createNarration = DEFAULT_NARRATION;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder createNarration(CreateNarration createNarration) {
            this.createNarration = createNarration;
            return this;
        }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress, createNarration);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
