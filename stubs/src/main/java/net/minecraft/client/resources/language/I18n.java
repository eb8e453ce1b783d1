// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.I18n (Minecraft can't be had here).
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

/** Translation through the current Language. */
public class I18n {
    private I18n() {
    }

    public static boolean exists(String key) {
        return Language.m_128107_().m_6722_(key);
    }

    public static boolean m_118936_(String key) {
        return exists(key);
    }

    /** The translated text (the key itself when unknown), formatted with the arguments. */
    public static String get(String key, Object... args) {
        String pattern = Language.m_128107_().getOrDefault(key);
        try {
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static String m_118938_(String key, Object... args) {
        return get(key, args);
    }
}
