// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (Minecraft can't be had here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * A font with a fixed advance per character ({@link #CHAR_WIDTH} pixels) and a line height of 9.
 * Nothing is drawn; widths, cuts and line wrapping are computed on plain text.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    public final int f_92710_ = lineHeight;

    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    /** The plain characters of a sequence, in order. */
    public static String plain(FormattedCharSequence sequence) {
        if (sequence == null) return "";
        StringBuilder out = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public static String plain(FormattedText text) {
        return text == null ? "" : text.getString();
    }

    public int width(String text) {
        return this.splitter.width(text);
    }

    public int m_92895_(String text) {
        return width(text);
    }

    public int width(FormattedText text) {
        return width(plain(text));
    }

    public int m_92852_(FormattedText text) {
        return width(text);
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public int m_92724_(FormattedCharSequence text) {
        return width(text);
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return this.splitter.plainHeadByWidth(text, maxWidth);
    }

    public String m_92834_(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return Component.m_237113_(plainSubstrByWidth(plain(text), maxWidth));
    }

    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        return substrByWidth(text, maxWidth);
    }

    /** Wraps the text into lines no wider than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : this.splitter.wrap(plain(text), maxWidth)) {
            lines.add(Component.m_237113_(line).m_7532_());
        }
        return lines;
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        return split(text, maxWidth);
    }

    public StringSplitter getSplitter() {
        return this.splitter;
    }

    public StringSplitter m_92865_() {
        return getSplitter();
    }

    /** Height of the text wrapped to the width: lines times the line height. */
    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(text, maxWidth).size() * this.lineHeight;
    }

    public int m_239133_(FormattedText text, int maxWidth) {
        return wordWrapHeight(text, maxWidth);
    }

    /** Draws nothing; returns the x after the text, as drawing would. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text, x, y, color, shadow, matrix, buffers, mode, background, light);
    }
}
