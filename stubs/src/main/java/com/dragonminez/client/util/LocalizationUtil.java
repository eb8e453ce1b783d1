// Stand-in for DragonMineZ's com.dragonminez.client.util.LocalizationUtil (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import net.minecraft.network.chat.Component;

/** A translation key as a translatable text, or a plain text made readable when it is no key. */
public class LocalizationUtil {
    public static boolean looksLikeKey(String text) {
        return text != null && !text.isEmpty() && text.indexOf(' ') < 0 && text.indexOf('.') > 0;
    }

    public static Component localizedOrReadable(String text) {
        if (text == null) return Component.m_237113_("");
        if (looksLikeKey(text)) return Component.m_237115_(text);
        return Component.m_237113_(readable(text));
    }

    /** "some_quest_name" becomes "Some Quest Name". */
    public static String readable(String text) {
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        for (char c : text.toCharArray()) {
            if (c == '_' || c == '-') {
                out.append(' ');
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }
}
