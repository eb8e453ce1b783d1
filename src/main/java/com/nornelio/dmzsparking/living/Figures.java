package com.nornelio.dmzsparking.living;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The named figures, read from data/dmzsparking/living/figures.json.
 *
 * <p>A missing or broken file logs an error and the system runs with no figures.</p>
 */
public final class Figures {

    /**
     * The leading slash makes the lookup start from the class-path root rather than this class's
     * package.
     */
    private static final String FILE = "/data/dmzsparking/living/figures.json";

    /**
     * One named figure: its appearance plus the resource of its own body ({@code null} when
     * the figure has none). {@code hairBase} is true unless the file says false,
     * {@code tailFree} only when the file says true; {@code tailColor} is {@code null}
     * without a tail colour entry.
     */
    public record Figure(SaiyanLook look,
                         ResourceLocation body,
                         boolean hairBase,
                         boolean tailFree,
                         String tailColor) {}

    private static Map<String, Figure> figures;

    private Figures() {}

    /** The figures keyed by name (e.g. {@code fasha}); immutable. Never null. */
    public static synchronized Map<String, Figure> all() {
        // The file is read at most once. A failed read is kept as an empty map until restart, and
        // both outcomes are immutable.
        if (figures == null) {
            figures = read();
        }
        return figures;
    }

    /** One figure by name, or {@code null}. */
    public static Figure get(String name) {
        return all().get(name);
    }

    /** Reads figures.json; an empty map when the file is missing or broken. */
    private static Map<String, Figure> read() {
        Map<String, Figure> out = new LinkedHashMap<>();
        try (InputStream in = Figures.class.getResourceAsStream(FILE)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Living] {} is missing from this build - no named figures.", FILE);
                return Collections.emptyMap();
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // An entry that is not an object, or has a value of the wrong type, throws. That drops
            // the whole file, not just the one entry.
            root.entrySet().forEach(e -> {
                JsonObject o = e.getValue().getAsJsonObject();
                // A figure without a hair code gets "" in the name slot of its look.
                String code = o.has("haarcode") ? o.get("haarcode").getAsString() : "";
                // The body type is always the default; the file cannot set it.
                SaiyanLook look = new SaiyanLook(
                        o.has("haar") ? o.get("haar").getAsInt() : SaiyanLook.DEFAULT.hairId(),
                        colour(o, "haarfarbe", SaiyanLook.DEFAULT.hairColor()),
                        colour(o, "haut", SaiyanLook.DEFAULT.skinColor()),
                        SaiyanLook.DEFAULT.bodyType(),
                        o.has("frau") && o.get("frau").getAsBoolean(),
                        o.has("ruestung") ? o.get("ruestung").getAsString() : "",
                        o.has("scouter") ? o.get("scouter").getAsString() : "",
                        o.has("groesse") ? o.get("groesse").getAsFloat() : 1.0f,
                        // Only a figure with a hair code carries its name here.
                        code.isEmpty() ? "" : e.getKey(),
                        code,
                        e.getKey());
                ResourceLocation body = o.has("koerper")
                        ? ResourceLocation.m_135820_(o.get("koerper").getAsString()) : null;
                // No tail colour entry maps to null.
                String tail = o.has("schwanzfarbe")
                        ? String.format("#%06X", colour(o, "schwanzfarbe", 0) & 0xFFFFFF) : null;
                // The tail colour is written as uppercase "#RRGGBB" with anything above 24 bits
                // cut off. For example, "abc" gives "#000ABC".
                out.put(e.getKey(), new Figure(look, body,
                        // An absent hair base counts as true; only an explicit false leaves it out.
                        !o.has("haaransatz") || o.get("haaransatz").getAsBoolean(),
                        o.has("schwanz_frei") && o.get("schwanz_frei").getAsBoolean(), tail));
            });
        } catch (Exception ex) {
            DMZSparking.LOGGER.error("[Living] {} does not read - no named figures: {}", FILE, ex.toString());
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(out);
    }

    private static int colour(JsonObject o, String key, int fallback) {
        if (!o.has(key)) {
            return fallback;
        }
        String hex = o.get(key).getAsString();
        // The colour may be given with or without "#". Bad hex, or a value above 7FFFFFFF such as
        // "FF000000", throws, which fails the whole read.
        return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
    }
}
