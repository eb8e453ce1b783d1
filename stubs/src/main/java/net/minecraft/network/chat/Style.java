// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style (Minecraft can't be had here).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Immutable text style: colour, flags, click and hover events, font. Unset values are null. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null);
    public static final Style EMPTY = f_131099_;

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    /**
     * This stub has no insertion value, which Minecraft's Style carries for shift-clicked text, so
     * it is never kept or written.
     */
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public TextColor m_131135_() {
        return color;
    }

    public ClickEvent m_131182_() {
        return clickEvent;
    }

    public HoverEvent m_131186_() {
        return hoverEvent;
    }

    public ResourceLocation m_131192_() {
        return font;
    }

    Boolean bold() {
        return bold;
    }

    Boolean italic() {
        return italic;
    }

    Boolean underlined() {
        return underlined;
    }

    Boolean strikethrough() {
        return strikethrough;
    }

    Boolean obfuscated() {
        return obfuscated;
    }

    Style with(Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style m_131148_(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style withColor(TextColor c) {
        return m_131148_(c);
    }

    public Style m_178520_(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    /**
     * This goes through m_131157_, so a style code sets its flag, RESET clears everything and null
     * throws. Minecraft instead sets the colour from the code, which clears it for a non-colour
     * code or null.
     */
    public Style m_131140_(ChatFormatting f) {
        return m_131157_(f);
    }

    public Style withColor(ChatFormatting f) {
        return m_131140_(f);
    }

    public Style m_131136_(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style m_131155_(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style m_131162_(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(Boolean value) {
        return m_131162_(value);
    }

    public Style m_131142_(ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent e) {
        return m_131142_(e);
    }

    public Style m_131144_(HoverEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, font);
    }

    public Style withHoverEvent(HoverEvent e) {
        return m_131144_(e);
    }

    public Style m_131150_(ResourceLocation f) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, f);
    }

    public Style withFont(ResourceLocation f) {
        return m_131150_(f);
    }

    /** Applies a format code: a colour sets the colour, a style code sets its flag, RESET clears all. */
    public Style m_131157_(ChatFormatting f) {
        switch (f) {
            case RESET: return EMPTY;
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case UNDERLINE: return m_131162_(true);
            case STRIKETHROUGH:
                return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent, font);
            case OBFUSCATED:
                return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent, font);
            default: return m_131148_(TextColor.m_131270_(f));
        }
    }

    public Style m_131152_(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.m_131157_(f);
        return s;
    }

    /** This style with the other's values filling what this leaves unset. */
    public Style m_131146_(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Style s)) return false;
        return Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
    }
}
