// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A text field: value, max length, filter, responder, editable, bordered, colours and hint are kept.
 * Typed characters are added at the end; Backspace removes the last one.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() {
        return this.value;
    }

    public String getValue() {
        return m_94155_();
    }

    /** Sets the value when the filter allows it (cut to the max length); the responder hears it. */
    public void m_94144_(String text) {
        if (!this.filter.test(text)) return;
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        if (this.responder != null) this.responder.accept(this.value);
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            if (this.responder != null) this.responder.accept(this.value);
        }
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return this.bordered;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    /** Whether typed input goes here: visible, focused and editable. */
    public boolean m_94204_() {
        return this.f_93624_ && m_93696_() && this.editable;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return this.hint;
    }

    public void m_94120_() {
        this.frame++;
    }

    /** Adds the text at the end, as far as filter and max length allow. */
    public void insertText(String text) {
        if (!this.editable) return;
        // Text always goes on the end here. In Minecraft it replaces the selection at the cursor
        // and is first filtered for characters chat does not allow.
        String next = this.value + text;
        if (next.length() > this.maxLength) next = next.substring(0, this.maxLength);
        m_94144_(next);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Minecraft also requires the box to be visible and rejects the section sign through its
        // allowed-chat-character check. This stub checks only focus, editability and the control
        // range.
        if (!m_93696_() || !this.editable || codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !this.editable) return false;
        // Only Backspace (GLFW key 259) is handled, and it drops the last character. Minecraft
        // deletes before the cursor and also handles Delete, the arrows, Home, End and the Control
        // shortcuts.
        if (keyCode == 259 && !this.value.isEmpty()) {
            m_94144_(this.value.substring(0, this.value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.f_93624_) return false;
        boolean inside = m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }

    /** Prints the value (through the formatter when set), or the hint when empty. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the text is drawn in this stub, with no border, background, cursor or selection as
        // Minecraft draws them.
        int x = this.isBordered() ? m_252754_() + 4 : m_252754_();
        int y = this.isBordered() ? m_252907_() + (this.f_93619_ - 8) / 2 : m_252907_();
        int color = this.editable ? this.textColor : 0x707070;
        if (!this.value.isEmpty()) {
            if (this.formatter != null) {
                graphics.m_280649_(this.font, this.formatter.apply(this.value, 0), x, y, color, true);
            } else {
                graphics.m_280056_(this.font, this.value, x, y, color, true);
            }
        } else if (this.hint != null && !m_93696_()) {
            graphics.m_280614_(this.font, this.hint, x, y, color, true);
        }
    }
}
