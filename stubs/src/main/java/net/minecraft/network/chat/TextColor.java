// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.TextColor (Minecraft can't be had here).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour. */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb);
    }

    public static TextColor fromRgb(int rgb) {
        return m_131266_(rgb);
    }

    /** The colour of a colour code, null for a style code. */
    public static TextColor m_131270_(ChatFormatting format) {
        Integer rgb = format.m_126665_();
        return rgb == null ? null : new TextColor(rgb);
    }

    public int m_131265_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("#%06X", value);
    }
}
