// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language (Minecraft can't be had here).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * The English texts: read once from the mod's lang file (assets/dmzsparking/lang/en_us.json on the
 * classpath) when it is there; keys it lacks stay as they are.
 */
public class Language {
    /**
     * Only the mod's own English file is read, not vanilla's en_us.json, so vanilla keys come back
     * unchanged; vanilla also swaps in the player's chosen language, which never happens here.
     */
    private static final String FILE = "assets/dmzsparking/lang/en_us.json";
    private static volatile Language instance;

    private final Map<String, String> texts;

    protected Language(Map<String, String> texts) {
        this.texts = Collections.unmodifiableMap(texts);
    }

    public static Language m_128107_() {
        Language here = instance;
        if (here == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                here = instance;
            }
        }
        return here;
    }

    public static Language getInstance() {
        return m_128107_();
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try (InputStream in = loader == null ? null : loader.getResourceAsStream(FILE)) {
            if (in == null) return out;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception unreadable) {
            System.err.println("[Language] could not read " + FILE + ": " + unreadable);
        }
        return out;
    }

    public boolean m_6722_(String key) {
        return texts.containsKey(key);
    }

    public boolean has(String key) {
        return m_6722_(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String text = texts.get(key);
        return text != null ? text : fallback;
    }

    public FormattedCharSequence m_5536_(FormattedText text) {
        // Flattens the text under the empty style, dropping the per-part styles vanilla keeps.
        return FormattedCharSequence.m_13714_(text.getString(), Style.f_131099_);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return m_5536_(text);
    }
}
