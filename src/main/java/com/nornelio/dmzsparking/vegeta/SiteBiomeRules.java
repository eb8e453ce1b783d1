package com.nornelio.dmzsparking.vegeta;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Welche Biome den Wald tragen, steht nicht im Feature, sondern in den Biomen selbst - und
 * wo auf dem Planeten gebaut werden darf, steht in den Biom-Tags. Diese Klasse misst, welche
 * der Biome, die auf dem Planeten gezogen werden koennen, den Wald tragen. Und sie sorgt
 * dafuer, dass keiner neben einem Baum landet: welche Biome einen Landeplatz tragen duerfen,
 * steht nicht im Feature, sondern im Tag {@code #dmzsparking:vegeta_orte_ohne_wald}.
 */
public final class SiteBiomeRules {
    private SiteBiomeRules() {
    }

    /** Das Feature des Waldes. */
    static final String FOREST = "dmzsparking:vegeta_wald";
    /** Der dunkle Wald des Ostens. */
    static final String EAST_FOREST = "dmzsparking:vegeta_ostwald";
    /** Der violette Wald. */
    static final String VIOLET_FOREST = "dmzsparking:vegeta_violettwald";
    /** Biome, auf denen ein Landeplatz stehen darf. */
    static final String OPEN_TAG = "vegeta_orte_ohne_wald";
    /** Alle Biome, auf denen irgendein Ort stehen darf - die Obermenge aller Orte-Tags. */
    static final String PLACES_TAG = "vegeta_orte";
    /** Biome, auf denen die Technikweiler stehen. */
    static final String STEPPE_TAG = "vegeta_orte_steppe";

    /** Alle Biome, die auf dem Planeten gezogen werden koennen; jedes wird auf den Wald geprueft. */
    static final String[] BIOMES = {
            "vegeta_badlands", "vegeta_capital", "vegeta_crags", "vegeta_green",
            "vegeta_meadow", "vegeta_ostwald", "vegeta_river", "vegeta_sea",
            "vegeta_steppe", "vegeta_violettwald", "vegeta_wall_foot"
    };

    /**
     * Reads a JSON file below /data/dmzsparking/ from the classpath. A missing resource gives null
     * rather than an exception, and callers take null to mean "missing". A file whose top level is
     * not an object throws.
     */
    private static JsonObject read(String path) throws Exception {
        try (InputStream in = DMZSparking.class.getResourceAsStream("/data/dmzsparking/" + path)) {
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /** Traegt das Biom in einem seiner Steps eines der Wald-Features? */
    static boolean forest(JsonObject biome) {
        // Each entry of "features" is one generation step holding feature ids. A step that is not
        // an array, or an entry that is not a string, throws; check() turns that into its
        // "unreadable" message.
        for (JsonElement step : biome.getAsJsonArray("features")) {
            for (JsonElement f : step.getAsJsonArray()) {
                // Only these three exact ids count. A bush feature such as vegeta_buschgruppen is
                // no forest, and the self-test in check() holds that.
                if (FOREST.equals(f.getAsString()) || EAST_FOREST.equals(f.getAsString())
                        || VIOLET_FOREST.equals(f.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Werte eines Biome-Tags; leer, wenn der Tag fehlt. */
    private static List<String> tag(String name) throws Exception {
        // A missing tag file yields an empty list, so check() reports it through isEmpty() instead
        // of failing.
        JsonObject tag = read("tags/worldgen/biome/" + name + ".json");
        List<String> out = new ArrayList<>();
        if (tag != null) {
            for (JsonElement v : tag.getAsJsonArray("values")) {
                out.add(v.getAsString());
            }
        }
        return out;
    }

    /** Alle Biome, die den Wald tragen. */
    public static List<String> forests() throws Exception {
        List<String> out = new ArrayList<>();
        for (String b : BIOMES) {
            // Biomes whose file is missing are left out here without error, and check() reports
            // them separately. The result keeps the order of BIOMES.
            JsonObject biome = read("worldgen/biome/" + b + ".json");
            if (biome != null && forest(biome)) {
                out.add(b);
            }
        }
        return out;
    }

    /** Was hier nicht stimmt (leer, wenn alles passt). */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Any exception from reading or parsing ends all further checks and becomes a single
        // entry. So the list is never empty when the data cannot be read.
        try {
            for (String b : BIOMES) {
                if (read("worldgen/biome/" + b + ".json") == null) {
                    wrong.add("biome " + b + " is missing");
                }
            }
            // Jeder der drei Waelder muss von der Regel einzeln gefunden werden.
            List<String> forests = forests();
            if (!forests.contains("vegeta_green")) {
                wrong.add("vegeta_green carries no forest - the rule no longer finds Vegeta's forest");
            }
            if (!forests.contains("vegeta_ostwald")) {
                wrong.add("vegeta_ostwald carries no forest - the rule no longer finds the east's dark forest");
            }
            if (!forests.contains("vegeta_violettwald")) {
                wrong.add("vegeta_violettwald carries no forest - the rule no longer finds the violet forest");
            }
            // Jedes Biom, das auf Vegeta gezogen werden kann, muss hier auf den Wald geprueft werden.
            JsonObject dimension = read("dimension/vegeta.json");
            if (dimension == null) {
                wrong.add("dimension vegeta is missing");
            } else {
                // Collects every vegeta_ biome id anywhere in the biome source, however deeply
                // nested. A biome added there but not to BIOMES is caught this way.
                for (String b : vegetaBiomes(dimension.getAsJsonObject("generator").get("biome_source"),
                        new ArrayList<>())) {
                    if (!Arrays.asList(BIOMES).contains(b)) {
                        wrong.add("biome " + b + " can be picked on Vegeta but is not judged for forest");
                    }
                }
            }

            // Landeplaetze duerfen nie auf einem Waldbiom stehen, und jedes ihrer Biome muss
            // auch im allgemeinen Orte-Tag stehen.
            List<String> open = tag(OPEN_TAG);
            if (open.isEmpty()) {
                wrong.add("biome tag " + OPEN_TAG + " is missing or empty");
            }
            for (String b : open) {
                // Strips the namespace to compare with the bare names in forests:
                // "dmzsparking:vegeta_green" becomes "vegeta_green". A value without a colon stays
                // whole.
                String name = b.substring(b.indexOf(':') + 1);
                if (forests.contains(name)) {
                    wrong.add("forest biome " + b + " is open to landing places");
                }
                // Compared as full ids, namespace included, so the entry must appear in the places
                // tag exactly as written here.
                if (!tag(PLACES_TAG).contains(b)) {
                    wrong.add(b + " is open to landing places but to no other place");
                }
            }
            // Dasselbe fuer die Technikweiler.
            List<String> steppe = tag(STEPPE_TAG);
            if (steppe.isEmpty()) {
                wrong.add("biome tag " + STEPPE_TAG + " is missing or empty");
            }
            for (String b : steppe) {
                if (forests.contains(b.substring(b.indexOf(':') + 1))) {
                    wrong.add("forest biome " + b + " is open to tech hamlets");
                }
                if (!tag(PLACES_TAG).contains(b)) {
                    wrong.add(b + " is open to tech hamlets but to no other place");
                }
            }
            // Jeder Bauplan muss auf seinen Biom-Tag zielen.
            for (String kind : SitePlan.KINDS) {
                JsonObject s = read("worldgen/structure/vegeta_" + kind + ".json");
                if (s == null) {
                    wrong.add("structure vegeta_" + kind + " is missing");
                } else {
                    boolean landing = "landeplatz".equals(kind);
                    boolean tech = "technikweiler".equals(kind);
                    // Landing places must aim at OPEN_TAG, tech hamlets at STEPPE_TAG and every
                    // other kind at PLACES_TAG, always as a tag reference starting with '#'.
                    String want = "#dmzsparking:" + (landing ? OPEN_TAG
                            : tech ? STEPPE_TAG : PLACES_TAG);
                    if (!want.equals(s.get("biomes").getAsString())) {
                        wrong.add(kind + " stands in " + s.get("biomes").getAsString() + ", not " + want);
                    }
                    // Landeplatz und Technikweiler verlangen jeden Teil auf ihren Biomen; die
                    // anderen Bauplaene pruefen nur ihre Mitte.
                    boolean every = s.has("every_element_in_biomes")
                            && s.get("every_element_in_biomes").getAsBoolean();
                    // A missing every_element_in_biomes counts as false. The message says which
                    // way the flag is off.
                    if (every != (landing || tech)) {
                        wrong.add(kind + (!landing && !tech
                                ? " has changed its biome test"
                                : " tests its biomes at the middle only"));
                    }
                }
            }
            // Selbsttest der Wald-Regel an kleinen Beispielen.
            JsonObject wood = JsonParser.parseString(
                    "{\"features\":[[],[\"x:a\"],[\"dmzsparking:vegeta_wald\",\"x:b\"]]}").getAsJsonObject();
            JsonObject bush = JsonParser.parseString(
                    "{\"features\":[[],[\"dmzsparking:vegeta_buschgruppen\"]]}").getAsJsonObject();
            JsonObject dark = JsonParser.parseString(
                    "{\"features\":[[],[\"dmzsparking:vegeta_ostwald\"]]}").getAsJsonObject();
            JsonObject violet = JsonParser.parseString(
                    "{\"features\":[[],[\"dmzsparking:vegeta_violettwald\"]]}").getAsJsonObject();
            // wood hides the forest in the third step beside another feature, so the rule must
            // search every step and every entry. bush must not count.
            if (!forest(wood) || !forest(dark) || !forest(violet) || forest(bush)) {
                wrong.add("the forest rule misreads a biome's features");
            }
        } catch (Exception e) {
            wrong.add("biome data unreadable: " + e);
        }
        return wrong;
    }

    /** Alle Vegeta-Biome aus der Biom-Quelle des Planeten, ohne Namensraum und ohne Wiederholung. */
    private static List<String> vegetaBiomes(JsonElement e, List<String> out) {
        // Keys named "type" are skipped, so the source's type ids are never read as biomes.
        if (e == null || e.isJsonNull()) {
            return out;
        }
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (!"type".equals(m.getKey())) {
                    vegetaBiomes(m.getValue(), out);
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                vegetaBiomes(x, out);
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String v = e.getAsString();
            // Only ids in the dmzsparking:vegeta_ space count. The 12 characters of "dmzsparking:"
            // are cut off, giving e.g. "vegeta_sea", and a name already listed is not added again.
            if (v.startsWith("dmzsparking:vegeta_") && !out.contains(
                    v.substring("dmzsparking".length() + 1))) {
                out.add(v.substring("dmzsparking".length() + 1));
            }
        }
        return out;
    }

    /** Die Waelder des Planeten, mit Komma getrennt; "?", wenn die Daten nicht lesbar sind. */
    public static String forestList() {
        try {
            // Any failure to read gives "?" instead of an exception.
            return String.join(", ", forests());
        } catch (Exception e) {
            return "?";
        }
    }
}
