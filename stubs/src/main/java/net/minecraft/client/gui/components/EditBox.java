// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. Typing inserts at the cursor (up to the maximum length); every change
 * of the value is reported to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the value (cut to the maximum length), puts the cursor at its end and reports the change. */
    public void setValue(String text) {
        // No filter is tested here: the game's box ignores a value its filter predicate rejects,
        // and this stub has no filter at all.
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        value = next;
        cursorPos = next.length();
        onValueChange(next);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
    }

    public void moveCursorTo(int pos) {
        setCursorPosition(pos);
    }

    public void moveCursorToStart() {
        setCursorPosition(0);
    }

    public void moveCursorToEnd() {
        setCursorPosition(value.length());
    }

    /** Inserts text at the cursor, dropping characters that would pass the maximum length. */
    public void insertText(String text) {
        if (!editable) return;
        // This test lets the section sign § through, which the game's allowed-character check
        // drops along with control characters and 127.
        String clean = text.chars().filter(c -> c >= ' ' && c != 127)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (room <= 0 || clean.isEmpty()) return;
        if (clean.length() > room) clean = clean.substring(0, room);
        value = value.substring(0, cursorPos) + clean + value.substring(cursorPos);
        cursorPos += clean.length();
        onValueChange(value);
    }

    /** Deletes count characters after the cursor (negative: before it). */
    public void deleteChars(int count) {
        if (!editable || value.isEmpty() || count == 0) return;
        int from = Math.clamp(count < 0 ? cursorPos + count : cursorPos, 0, value.length());
        int to = Math.clamp(count < 0 ? cursorPos : cursorPos + count, 0, value.length());
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these six keys do anything; the game's box also handles select all, copy, cut and
        // paste, Shift selection and Ctrl word moves and deletes.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart();
            case GLFW.GLFW_KEY_END -> moveCursorToEnd();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
        // The cursor goes to the character boundary nearest the click.
        int offset = (int) mouseX - getX() - 4;
        String shown = font.plainSubstrByWidth(value, Math.max(0, offset));
        setCursorPosition(shown.length());
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        graphics.fill(x, y, x + w, y + h, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
        int textY = y + (h - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, font.plainSubstrByWidth(hint.getString(), w - 8), x + 4, textY, 0xFF707070, false);
        } else {
            // The value is always shown from its first character with no cursor drawn; the game
            // scrolls it to keep the cursor visible and draws the cursor.
            String shown = font.plainSubstrByWidth(value, w - 8);
            graphics.text(font, shown, x + 4, textY, editable ? textColor : textColorUneditable, true);
        }
    }

    @Override
    public String toString() {
        return "EditBox[" + Objects.requireNonNullElse(getMessage(), Component.literal("")).getString() + "='" + value + "']";
    }
}
