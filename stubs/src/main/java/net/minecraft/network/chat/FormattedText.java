// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.FormattedText (Minecraft can't be had here).
package net.minecraft.network.chat;

/** Text that can be read out as a plain string. */
public interface FormattedText {
    String getString();

    /** Hands the text piece by piece, with each piece's style, to the consumer until it returns a value. */
    default <T> java.util.Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
        return consumer.m_7164_(style, getString());
    }

    /** Takes styled pieces of text; a present result stops the walk. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        java.util.Optional<T> m_7164_(Style style, String text);
    }

    /** The parts one after the other. */
    static FormattedText m_130773_(FormattedText... parts) {
        StringBuilder b = new StringBuilder();
        for (FormattedText p : parts) b.append(p.getString());
        String text = b.toString();
        return () -> text;
    }
}
