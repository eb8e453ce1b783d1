// Stand-in for Minecraft 1.20.1's net.minecraft.client.StringSplitter (Minecraft can't be had here).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Measures and wraps plain text with a fixed width per character. */
public class StringSplitter {
    private final int charWidth;

    /**
     * Every code point counts as charWidth, unlike Minecraft, whose splitter asks a width provider
     * per character and style.
     */
    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public int width(String text) {
        if (text == null) return 0;
        return text.codePointCount(0, text.length()) * this.charWidth;
    }

    public String plainHeadByWidth(String text, int maxWidth) {
        if (text == null) return "";
        int chars = Math.max(0, maxWidth / this.charWidth);
        int count = text.codePointCount(0, text.length());
        if (chars >= count) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Breaks at line feeds, then at spaces where possible, so no line is wider than the width. */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / this.charWidth);
        for (String paragraph : (text == null ? "" : text).split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > perLine) {
                int cut = rest.offsetByCodePoints(0, perLine);
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
            }
            lines.add(rest);
        }
        return lines;
    }

    /**
     * The style is ignored and each line comes back as unstyled literal text.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth)) {
            out.add(Component.m_237113_(line));
        }
        return out;
    }

    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        return splitLines(text, maxWidth, style);
    }
}
