// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.TranslatableContents (Minecraft can't be had here).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * A translation key with arguments. Its text is the language's text for the key (the fallback,
 * else the key, when the language lacks it) with %s / %n$s filled by the arguments.
 */
public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String m_237508_() {
        return key;
    }

    public String m_264577_() {
        return fallback;
    }

    public Object[] m_237523_() {
        return args;
    }

    @Override
    public String text() {
        Language language = Language.m_128107_();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        return fill(pattern, args);
    }

    private static String argText(Object arg) {
        if (arg instanceof Component c) return c.getString();
        return String.valueOf(arg);
    }

    /** Fills %s (in order), %n$s (by number) and %% in a pattern. Unusable patterns come back as they are. */
    static String fill(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                // A missing argument becomes empty text here, while Minecraft shows the whole
                // pattern unfilled.
                out.append(next < args.length ? argText(args[next]) : "");
                next++;
                i += 2;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int n = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(n >= 0 && n < args.length ? argText(args[n]) : "");
                    i = j + 2;
                } else {
                    out.append(c);
                    i++;
                }
            } else {
                // A letter other than s after % is kept as text while the rest is still filled,
                // but Minecraft shows the whole pattern unfilled for it.
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
