// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (host program; not served by any registry).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A one-line text box. Typing appends at the end, Backspace removes the last character; the text never grows past
 * the maximum length, and the responder hears every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength));
        }
    }

    public void setValue(String text) {
        String v = text == null ? "" : text;
        change(v.length() > maxLength ? v.substring(0, maxLength) : v);
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Host: types text at the end, as far as the maximum length allows. */
    public void insertText(String text) {
        // Typed text is always appended at the end in this stub; the game's EditBox inserts it at
        // its cursor, replacing any selection.
        String joined = value + text;
        change(joined.length() > maxLength ? joined.substring(0, maxLength) : joined);
    }

    private void change(String v) {
        if (!v.equals(value)) {
            value = v;
            if (responder != null) {
                responder.accept(v);
            }
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        if (event.key() == 259) { // backspace
            if (!value.isEmpty()) {
                // Backspace removes the last character here; the game's EditBox deletes the
                // character before its cursor.
                change(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, hint.getString(), x + 4, y + (height - 8) / 2, 0xFF707070);
        } else {
            // Only the start of the text that fits is drawn; the game's EditBox scrolls to keep
            // its cursor visible.
            g.text(font, font.plainSubstrByWidth(value, width - 8), x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
        }
    }
}
