// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (Minecraft can't be had here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled characters ready to be drawn, handed out to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;
    FormattedCharSequence EMPTY = f_13691_;

    /** Hands every character to the sink; false if the sink stopped early. */
    boolean m_13731_(FormattedCharSink sink);

    default boolean accept(FormattedCharSink sink) {
        return m_13731_(sink);
    }

    /** The text, every character in one style. */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(index++, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** One sequence after the other. */
    static FormattedCharSequence m_13696_(FormattedCharSequence first, FormattedCharSequence second) {
        return sink -> first.m_13731_(sink) && second.m_13731_(sink);
    }
}
