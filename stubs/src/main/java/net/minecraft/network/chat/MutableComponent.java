// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent (Minecraft can't be had here).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A component whose style and siblings can be changed in place (each change returns this). */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style;

    public MutableComponent(ComponentContents contents, Style style) {
        this.contents = contents;
        this.style = style == null ? Style.f_131099_ : style;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    public MutableComponent m_6270_(Style s) {
        this.style = s == null ? Style.f_131099_ : s;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(Component sibling) {
        return m_7220_(sibling);
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent append(String text) {
        return m_130946_(text);
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return m_6270_(change.apply(style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return m_130938_(change);
    }

    /** Lays the given style over this one: its set values win, this style fills what it leaves unset. */
    public MutableComponent m_130948_(Style s) {
        return m_6270_(s.m_131146_(style));
    }

    public MutableComponent withStyle(Style s) {
        return m_130948_(s);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return m_130940_(format);
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        return m_6270_(style.m_131152_(formats));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return m_130944_(formats);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent c && c.contents.equals(contents)
                && c.style.equals(style) && c.siblings.equals(siblings));
    }

    @Override
    public int hashCode() {
        return (contents.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode();
    }

    /**
     * Gives the plain text here, while Minecraft's toString is a debug form listing the contents,
     * style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
