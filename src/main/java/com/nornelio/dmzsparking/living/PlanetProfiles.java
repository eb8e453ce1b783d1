/*
 * Builds the planet profiles by taking the planet JSON shipped on the classpath as a base, laying
 * the config file's fields over it, and parsing the merged tree into records. The result sits in a
 * volatile field that is filled at server start, or on the first call to current() if that comes
 * earlier. active() matches a dimension's string form against each profile's dimension and returns
 * the profile only when it is marked active. A missing config file is written from TEMPLATE, and
 * an unreadable or unparsable one falls back to the jar's profiles, with Loaded.origin naming the
 * source used. probe checks one profile for consistency, optionally against a world's data, and
 * check runs a self-test over the jar profiles, the file rule, the template and a partial merge.
 */
package com.nornelio.dmzsparking.living;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The planet profiles: the defaults ship in the jar (who lives on a planet,
 * how many, which strength range, which factions); a file in the config lays
 * only the fields it names over them. A dimension without an active profile
 * gets no profile.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PlanetProfiles {

    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * rather than from this class's package.
     */
    static final String RESOURCE = "/data/dmzsparking/living/planeten.json";
    /**
     * In the config file only what is changed stands: planets and their
     * fields are read over the planet file of the jar.
     */
    static final String FILE = "dmzsparking/living.json";

    /** The species that may have a share of the population - nothing else. */
    static final Set<String> RACES = Set.of(
            "human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin");

    /** Group keys of the fighters and the civilians in the strength table. */
    static final String FIGHTERS = "kaempfer";
    static final String CIVILIANS = "zivil";

    /** von/bis is the starting range, deckel the cap. */
    record Strength(long from, long to, long cap) {}

    /** A teacher role and its student role. */
    record Teaching(String teacher, String student) {}

    /** Two factions in conflict; the pair is unordered. */
    record Conflict(String a, String b) {
        /**
         * True when {x, y} is {a, b} in either order, so Conflict("garde",
         * "elfen").between("elfen", "garde") is true; a null x or y always gives false.
         */
        boolean between(String x, String y) {
            return x != null && y != null
                    && (a.equals(x) && b.equals(y) || a.equals(y) && b.equals(x));
        }
    }

    /**
     * Standard equipment: which armor and scouter go to whoever matches the
     * faction, role, settlement and minimum rank. A null condition matches
     * anything, a null piece gives nothing of that kind.
     */
    record GearRule(String faction, String voice, String settlement,
                    int fromRank, String armor, String scouter) {

        boolean matches(String livingFaction, String livingVoice,
                        String livingSettlement, int rank) {
            // Every non-null condition must be equal and the rank must reach fromRank. With
            // fromRank 2, a rank of 1 fails even when all other conditions are null.
            return (faction == null || faction.equals(livingFaction))
                    && (voice == null || voice.equals(livingVoice))
                    && (settlement == null || settlement.equals(livingSettlement))
                    && rank >= fromRank;
        }
    }

    /**
     * A planet profile as it stands in the planet file. Roles are sorted into
     * groups and factions; each group has its own range of strength.
     */
    record Profile(String id, String dimension, boolean active,
                   Map<String, Double> population,
                   Map<String, List<String>> groups,
                   Map<String, List<String>> factions,
                   Map<String, Strength> strength,
                   Map<String, Long> named,
                   List<Teaching> teaching,
                   double encountersPerDay,
                   List<String> settlements,
                   List<String> sheltered,
                   List<Conflict> conflicts,
                   List<String> patrols,
                   List<GearRule> gear) {

        /**
         * Builds a profile without gear rules by passing an empty gear list.
         */
        Profile(String id, String dimension, boolean active,
                Map<String, Double> population, Map<String, List<String>> groups,
                Map<String, List<String>> factions, Map<String, Strength> strength,
                Map<String, Long> named, List<Teaching> teaching,
                double encountersPerDay, List<String> settlements,
                List<String> sheltered, List<Conflict> conflicts,
                List<String> patrols) {
            this(id, dimension, active, population, groups, factions, strength, named,
                    teaching, encountersPerDay, settlements, sheltered, conflicts, patrols,
                    List.of());
        }

        /**
         * Builds a profile with empty conflicts, patrols and gear; check uses this form for its
         * counter-check profile.
         */
        Profile(String id, String dimension, boolean active,
                Map<String, Double> population, Map<String, List<String>> groups,
                Map<String, List<String>> factions, Map<String, Strength> strength,
                Map<String, Long> named, List<Teaching> teaching,
                double encountersPerDay, List<String> settlements,
                List<String> sheltered) {
            this(id, dimension, active, population, groups, factions, strength, named,
                    teaching, encountersPerDay, settlements, sheltered, List.of(), List.of());
        }

        /** The group of a role - null if the role is in no group. */
        String group(String voice) {
            // Scans groups in the map's iteration order, and the first group whose list contains
            // the role wins. probe reports a role that sits in two groups, so in a profile that
            // passes it the answer is unique.
            for (Map.Entry<String, List<String>> e : groups.entrySet()) {
                if (e.getValue().contains(voice)) return e.getKey();
            }
            return null;
        }

        /** The faction of a role - null if the role is in no faction. */
        String faction(String voice) {
            // Same first-match scan as group(), over the factions map.
            for (Map.Entry<String, List<String>> e : factions.entrySet()) {
                if (e.getValue().contains(voice)) return e.getKey();
            }
            return null;
        }

        /** The strength range of a role - null if its group is unknown or has none. */
        Strength strengthOf(String voice) {
            // Looks up the group first and then that group's range; either lookup can yield null.
            String group = group(voice);
            return group == null ? null : strength.get(group);
        }
    }

    /**
     * origin is one of the labels "none", "jar", "file" or "jar, file broken" that load() sets to
     * record where the profiles came from.
     */
    record Loaded(Map<String, Profile> profiles, String origin) {
        /** The profile of a dimension, active or not - null if there is none. */
        Profile forDimension(String dimension) {
            // parse gives a profile without a "dimension" key the empty string, and this guard
            // keeps such profiles from ever matching.
            if (dimension == null || dimension.isEmpty()) return null;
            // The first profile in the map's order wins, so if two profiles name the same
            // dimension the later one is never found.
            for (Profile p : profiles.values()) {
                if (dimension.equals(p.dimension())) return p;
            }
            return null;
        }
    }

    /**
     * volatile so that a Loaded stored by one thread is seen by the others; it stays null until
     * the first load.
     */
    private static volatile Loaded loaded;

    private PlanetProfiles() {}

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Reloads on every server start, so config edits take effect at the next start and replace
        // anything current() loaded earlier.
        loaded = load(FMLPaths.CONFIGDIR.get().resolve(FILE));
    }

    static Loaded current() {
        Loaded l = loaded;
        // If two threads get here at the same time, each may run load, and the later assignment is
        // the one that stays.
        if (l == null) {
            // Asked before the server start: load now.
            l = load(FMLPaths.CONFIGDIR.get().resolve(FILE));
            loaded = l;
        }
        return l;
    }

    static Profile active(ResourceKey<Level> dimension) {
        // The dimension key's m_135782_() result, as a string, is compared with each profile's
        // dimension; an inactive profile is treated like no profile at all.
        Profile p = current().forDimension(dimension.m_135782_().toString());
        return p != null && p.active() ? p : null;
    }

    enum FileStep { WRITE, NOTHING }

    /** A missing config file is written; one that is there is left as it is. */
    static FileStep step(boolean exists) {
        // Kept apart from the disk work so check can test the rule without touching a file.
        return exists ? FileStep.NOTHING : FileStep.WRITE;
    }

    /** The planet file shipped in the jar as text - null if missing (an error case). */
    static String jarText() {
        // getResourceAsStream gives null when the resource is absent. try-with-resources closes
        // the stream, and any read failure also ends in null, so callers cannot tell missing from
        // unreadable.
        try (InputStream in = PlanetProfiles.class
                .getResourceAsStream(RESOURCE)) {
            return in == null ? null
                    : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the planet profiles: the planet file of the jar is the base, the
     * file in the config lays its fields over the base - only what is
     * changed there changes anything.
     */
    private static Loaded load(Path file) {
        String jar = jarText();
        // Without the jar text every dimension gets no profile, because the returned map is empty.
        if (jar == null) {
            DMZSparking.LOGGER.error(
                    "[Living] {} is missing from the jar - no planet profile, nobody grows.", RESOURCE);
            return new Loaded(Map.of(), "none");
        }
        // Parse errors in the jar text are not caught here and leave load through its caller.
        JsonObject defaults = JsonParser.parseString(jar).getAsJsonObject();

        boolean exists = Files.isRegularFile(file);
        // A missing file is written from TEMPLATE, but the method returns at once with the jar's
        // profiles instead of reading the new file back. check confirms that merging TEMPLATE
        // changes nothing.
        if (step(exists) == FileStep.WRITE) {
            try {
                // Creates the config subdirectory if needed; a failure while writing is only
                // logged, and the jar's profiles are used either way.
                Files.createDirectories(file.getParent());
                Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
                DMZSparking.LOGGER.info("[Living] {} written without changes - the jar's planet profiles are used.", FILE);
            } catch (Exception e) {
                DMZSparking.LOGGER.warn("[Living] {} could not be written ({}) - the jar's profiles are used.",
                        FILE, e.toString());
            }
            return new Loaded(parse(defaults), "jar");
        }

        try {
            String own = Files.readString(file, StandardCharsets.UTF_8);
            // An exact text match with TEMPLATE skips parsing and merging. A file that differs
            // only in whitespace goes through the merge, gives the same profiles, and logs that it
            // differs.
            if (own.equals(TEMPLATE)) {
                return new Loaded(parse(defaults), "jar");
            }
            // Any failure from here on lands in the catch and leaves the file untouched. One
            // example is a new strength group in the file that lacks "von", which makes parse
            // throw.
            JsonObject merged = merge(defaults, JsonParser.parseString(own).getAsJsonObject());
            Map<String, Profile> profiles = parse(merged);
            DMZSparking.LOGGER.info("[Living] {} differs from the jar's profiles: the pack's values are used over the jar's ({} planets).",
                    FILE, profiles.size());
            return new Loaded(profiles, "file");
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Living] {} cannot be read ({}) - left as it is, the jar's planet profiles are used.",
                    FILE, e.toString());
            return new Loaded(parse(defaults), "jar, file broken");
        }
    }

    /**
     * Lays the config file over the jar's planet file: per planet and per
     * field exactly as much is replaced as is named there - the rest stays the
     * jar's field. A planet the config file does not name at all stays
     * exactly as it is in the jar.
     */
    static JsonObject merge(JsonObject jar, JsonObject own) {
        // The deep copy keeps the caller's jar object unchanged, and check relies on that.
        JsonObject out = jar.deepCopy();
        // Only the "planeten" object of the config file is used, so other top-level keys such as
        // "hinweis" have no effect. A "planeten" that is not an object lays nothing.
        if (own.has("planeten") && own.get("planeten").isJsonObject()) {
            lay(out.getAsJsonObject("planeten"), own.getAsJsonObject("planeten"));
        }
        return out;
    }

    private static void lay(JsonObject base, JsonObject over) {
        // Where both sides hold an object under the same key, lay recurses; anything else replaces
        // the base value whole. So {"vegeta":{"staerke":{"kaempfer":{"deckel":5000}}}} replaces
        // only deckel and keeps von and bis. Naming one group under "gruppen", however, replaces
        // that group's whole list.
        for (var f : over.entrySet()) {
            JsonElement mine = base.get(f.getKey());
            if (mine != null && mine.isJsonObject() && f.getValue().isJsonObject()) {
                lay(mine.getAsJsonObject(), f.getValue().getAsJsonObject());
            } else {
                // The value is deep-copied so the result shares no element with the config tree.
                base.add(f.getKey(), f.getValue().deepCopy());
            }
        }
    }

    /**
     * Each entry under "planeten" becomes a Profile whose id is its key. Absent fields default to
     * an empty dimension, inactive, no entries and 0.0 encounters. The LinkedHashMap keeps file
     * order, which forDimension's first match follows.
     */
    static Map<String, Profile> parse(JsonObject root) {
        Map<String, Profile> out = new LinkedHashMap<>();
        for (var e : root.getAsJsonObject("planeten").entrySet()) {
            // Every planet value must be a JSON object, or getAsJsonObject throws and the whole
            // parse fails.
            JsonObject o = e.getValue().getAsJsonObject();
            Map<String, Double> population = new LinkedHashMap<>();
            if (o.has("bevoelkerung")) {
                o.getAsJsonObject("bevoelkerung").entrySet()
                        .forEach(r -> population.put(r.getKey(), r.getValue().getAsDouble()));
            }
            Map<String, Strength> strength = new LinkedHashMap<>();
            if (o.has("staerke")) {
                // Every "staerke" entry needs "von", "bis" and "deckel"; a missing key makes get
                // return null and the call on it throw.
                o.getAsJsonObject("staerke").entrySet().forEach(s -> {
                    JsonObject v = s.getValue().getAsJsonObject();
                    strength.put(s.getKey(), new Strength(
                            v.get("von").getAsLong(), v.get("bis").getAsLong(),
                            v.get("deckel").getAsLong()));
                });
            }
            Map<String, Long> named = new LinkedHashMap<>();
            if (o.has("benannt")) {
                o.getAsJsonObject("benannt").entrySet()
                        .forEach(n -> named.put(n.getKey(), n.getValue().getAsLong()));
            }
            List<Teaching> teaching = new ArrayList<>();
            if (o.has("lehre")) {
                o.getAsJsonArray("lehre").forEach(t -> teaching.add(new Teaching(
                        t.getAsJsonObject().get("lehrer").getAsString(),
                        t.getAsJsonObject().get("schueler").getAsString())));
            }
            List<Conflict> conflicts = new ArrayList<>();
            if (o.has("konflikte")) {
                // Each conflict is an array whose first two elements are read and any further ones
                // ignored; fewer than two makes get throw.
                o.getAsJsonArray("konflikte").forEach(c -> conflicts.add(new Conflict(
                        c.getAsJsonArray().get(0).getAsString(),
                        c.getAsJsonArray().get(1).getAsString())));
            }
            // Records compare by component, so check can test profiles for equality. Map.copyOf
            // and List.copyOf give unmodifiable copies. A missing "aktiv" means inactive.
            out.put(e.getKey(), new Profile(
                    e.getKey(),
                    o.has("dimension") ? o.get("dimension").getAsString() : "",
                    o.has("aktiv") && o.get("aktiv").getAsBoolean(),
                    Map.copyOf(population),
                    lists(o, "gruppen"), lists(o, "fraktionen"), Map.copyOf(strength),
                    Map.copyOf(named), List.copyOf(teaching),
                    o.has("begegnungen_je_tag") ? o.get("begegnungen_je_tag").getAsDouble() : 0.0,
                    list(o, "siedlungen"), list(o, "schutz"),
                    List.copyOf(conflicts), list(o, "patrouillen"),
                    gear(o)));
        }
        return out;
    }

    private static List<GearRule> gear(JsonObject o) {
        List<GearRule> out = new ArrayList<>();
        if (o.has("ausruestung")) {
            // A missing "ab_rang" becomes 0, so the rule's rank test passes for any rank of at
            // least 0.
            o.getAsJsonArray("ausruestung").forEach(g -> {
                JsonObject r = g.getAsJsonObject();
                out.add(new GearRule(text(r, "fraktion"), text(r, "rolle"),
                        text(r, "siedlung"),
                        r.has("ab_rang") ? r.get("ab_rang").getAsInt() : 0,
                        text(r, "ruestung"), text(r, "scouter")));
            });
        }
        return List.copyOf(out);
    }

    private static String text(JsonObject o, String key) {
        // An absent key and an explicit JSON null both give null, which GearRule reads as "any"
        // for a condition and "nothing" for a piece.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, List<String>> lists(JsonObject o, String key) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (o.has(key)) {
            // Each value under the key must be an array of strings; each group's list is copied
            // unmodifiable, while the outer map keeps file order.
            o.getAsJsonObject(key).entrySet().forEach(g -> {
                List<String> voices = new ArrayList<>();
                g.getValue().getAsJsonArray()
                        .forEach(v -> voices.add(v.getAsString()));
                out.put(g.getKey(), List.copyOf(voices));
            });
        }
        return out;
    }

    private static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        // Absent key gives an empty, unmodifiable list.
        if (o.has(key)) o.getAsJsonArray(key).forEach(v -> out.add(v.getAsString()));
        return List.copyOf(out);
    }

    /**
     * Checks a profile on its own and, given a world, against its settlements,
     * persons and roles; returns what is wrong, empty if nothing.
     */
    static String probe(Profile p, LivingData.World world) {
        StringBuilder wrong = new StringBuilder();
        // Shares only need to be non-negative and sum to at most 1; the 1.0001 bound leaves room
        // for rounding. For example, 0.8 + 0.5 = 1.3 is reported, while a total under 1 passes.
        double share = 0;
        for (var r : p.population().entrySet()) {
            if (!RACES.contains(r.getKey())) wrong.append(p.id()).append(": unknown race ").append(r.getKey()).append("; ");
            if (r.getValue() < 0) wrong.append(p.id()).append(": a negative share; ");
            share += r.getValue();
        }
        if (share > 1.0001) wrong.append(p.id()).append(": the population's shares come to ").append(share).append("; ");
        for (var s : p.strength().entrySet()) {
            Strength v = s.getValue();
            // Strength(0, 10, 20) fails here because its start is below 1, and Strength(1, 2, 3)
            // passes.
            if (v.from() < 1 || v.from() > v.to() || v.to() > v.cap())
                wrong.append(p.id()).append(": strength ").append(s.getKey()).append(" is not 1 <= from <= to <= cap; ");
            // Strength keys and group keys must match both ways; the loop below checks the other
            // direction.
            if (!p.groups().containsKey(s.getKey()))
                wrong.append(p.id()).append(": strength for an unknown group ").append(s.getKey()).append("; ");
        }
        for (String g : p.groups().keySet()) {
            if (!p.strength().containsKey(g))
                wrong.append(p.id()).append(": group ").append(g).append(" has no strength; ");
        }
        // One set covers all groups, so a role listed twice even within the same group is
        // reported, because add returns false on the second sighting.
        Set<String> seen = new HashSet<>();
        p.groups().values().forEach(voices -> voices.forEach(voice -> {
            if (!seen.add(voice))
                wrong.append(p.id()).append(": role ").append(voice).append(" in two groups; ");
        }));
        p.named().forEach((name, power) -> {
            if (power < 1) wrong.append(p.id()).append(": named ").append(name).append(" without a strength; ");
        });
        if (p.encountersPerDay() < 0)
            wrong.append(p.id()).append(": negative encounters; ");
        for (String s : p.sheltered()) {
            if (!p.settlements().contains(s))
                wrong.append(p.id()).append(": sheltered ").append(s).append(" is no settlement of the profile; ");
        }
        for (Conflict c : p.conflicts()) {
            if (!p.factions().containsKey(c.a()) || !p.factions().containsKey(c.b())
                    || c.a().equals(c.b()))
                wrong.append(p.id()).append(": conflict ").append(c.a()).append(" / ").append(c.b())
                        .append(" names no two factions; ");
        }
        for (String f : p.patrols()) {
            if (!p.factions().containsKey(f))
                wrong.append(p.id()).append(": patrol ").append(f).append(" is no faction; ");
        }
        // A gear rule must name only factions and settlements of this profile, keep fromRank
        // between 0 and 3, and give at least one piece. For example, "ab_rang": 4 is reported.
        for (GearRule g : p.gear()) {
            if ((g.faction() != null && !p.factions().containsKey(g.faction()))
                    || (g.settlement() != null && !p.settlements().contains(g.settlement()))
                    || g.fromRank() < 0 || g.fromRank() >= 4
                    || (g.armor() == null && g.scouter() == null))
                wrong.append(p.id()).append(": gear line ").append(g)
                        .append(" names no faction, settlement or rank of the profile, or no piece; ");
        }
        // Without a world only the profile's own consistency is checked.
        if (world == null) return wrong.toString();
        // This loop and the next require the profile's settlements and the world's settlements to
        // be the same set.
        for (String s : p.settlements()) {
            if (!world.settlements().containsKey(s))
                wrong.append(p.id()).append(": settlement ").append(s).append(" is not in the data; ");
        }
        for (String s : world.settlements().keySet()) {
            if (!p.settlements().contains(s))
                wrong.append(p.id()).append(": the data's settlement ").append(s).append(" is not in the profile; ");
        }
        for (String id : p.named().keySet()) {
            if (world.person(id) == null)
                wrong.append(p.id()).append(": named ").append(id).append(" is nobody of the data; ");
        }
        for (Teaching t : p.teaching()) {
            if (!world.roles().containsKey(t.teacher()) || !world.roles().containsKey(t.student()))
                wrong.append(p.id()).append(": teaching ").append(t.teacher()).append(" -> ").append(t.student())
                        .append(" names no role; ");
        }
        for (LivingData.Person person : world.persons()) {
            LivingData.Role r = world.roles().get(person.role());
            // Persons whose role the world does not know are skipped, as are those that
            // Growth.named accepts. Every other person's role voice must belong to some group.
            if (r != null && !Growth.named(person) && p.group(r.voice()) == null)
                wrong.append(p.id()).append(": ").append(person.id()).append(" (").append(r.voice())
                        .append(") is in no group; ");
        }
        return wrong.toString();
    }

    /**
     * Self-check: the jar's profiles, the file rule, the file written when
     * missing, a partial file laid over the jar, and a counter-check that
     * faulty profiles are caught. Returns what is wrong, empty if nothing.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        String jar = jarText();
        if (jar == null) {
            wrong.add("the jar's planet profiles are missing");
            return wrong;
        }
        JsonObject defaults = JsonParser.parseString(jar).getAsJsonObject();
        Map<String, Profile> all = parse(defaults);

        // These planet keys must exist among the jar's profiles.
        for (String need : List.of("erde", "vegeta", "namek", "namek_insel", "friezas_schiff")) {
            if (!all.containsKey(need)) wrong.add("no profile for " + need);
        }
        for (Profile p : all.values()) {
            LivingData.World world = null;
            // World data is read from a path built from at's m_135827_() and m_135815_(). When
            // m_135820_ gives null or read finds nothing, probe runs without a world and checks
            // only the profile itself.
            if (!p.dimension().isEmpty()) {
                ResourceLocation at = ResourceLocation.m_135820_(p.dimension());
                world = at == null ? null : LivingData
                        .read("/data/dmzsparking/living/" + at.m_135827_() + "/" + at.m_135815_() + ".json")
                        .orElse(null);
            }
            String broken = probe(p, world);
            if (!broken.isEmpty()) wrong.add(broken);
        }
        // Tests both directions of the file rule: a missing file is written and an existing one is
        // left alone.
        if (step(false) != FileStep.WRITE || step(true) != FileStep.NOTHING)
            wrong.add("the file rule writes over a file that is there, or not a missing one");
        // Merging TEMPLATE over the defaults must give a map equal to the jar's own profiles.
        if (!parse(merge(defaults, JsonParser.parseString(TEMPLATE).getAsJsonObject()))
                .equals(all)) {
            wrong.add("the file written when missing changes the jar's profiles");
        }

        // A partial file changes one field - exactly that field, the rest stays the jar's.
        JsonObject own = JsonParser.parseString("""
                {"planeten":{"vegeta":{"staerke":{"kaempfer":{"deckel":5000}}},
                 "mond":{"dimension":"x:y","aktiv":false}}}""").getAsJsonObject();
        // The expected result: vegeta's kaempfer cap becomes 5000 while its start, its zivil range
        // and its groups stay the jar's; "mond" is added and erde is unchanged.
        Map<String, Profile> merged = parse(merge(defaults, own));
        Profile vegeta = merged.get("vegeta");
        Profile was = all.get("vegeta");
        if (vegeta == null || was == null
                || vegeta.strength().get("kaempfer").cap() != 5000
                || vegeta.strength().get("kaempfer").from() != was.strength().get("kaempfer").from()
                || !vegeta.strength().get("zivil").equals(was.strength().get("zivil"))
                || !vegeta.groups().equals(was.groups())
                || !merged.containsKey("mond") || !merged.get("erde").equals(all.get("erde"))) {
            wrong.add("the pack's file is not read over the jar's field by field (one cap changed, everything else the jar's)");
        }
        // all was parsed before any merge ran, and merge works on a deep copy, so the jar's cap
        // should read as the jar gives it.
        if (was != null && was.strength().get("kaempfer").cap() == 5000) {
            wrong.add("the merge changed the jar's own profiles");
        }

        // Counter-check: profiles with known faults must be caught.
        Profile v = all.get("vegeta");
        if (v != null) {
            // This profile's only planted fault is the kaempfer start of 0, so probe must report
            // at least one problem.
            Profile zero = new Profile(v.id(), v.dimension(), true, Map.of("saiyan", 1.0),
                    v.groups(), v.factions(),
                    Map.of("kaempfer", new Strength(0, 10, 20),
                            "zivil", new Strength(1, 2, 3)),
                    v.named(), v.teaching(), 0.0, v.settlements(), v.sheltered());
            // Planted faults: shares 0.8 + 0.5 = 1.3, "elf" as an unknown race (its 0.0 share is
            // not negative), "mond" sheltered though it is not among the settlements, a conflict
            // naming "elfen", and the patrol "niemand".
            Profile over = new Profile(v.id(), v.dimension(), true,
                    Map.of("saiyan", 0.8, "majin", 0.5, "elf", 0.0),
                    v.groups(), v.factions(), v.strength(), v.named(), v.teaching(), 0.0,
                    v.settlements(), List.of("mond"),
                    List.of(new Conflict("garde", "elfen")), List.of("niemand"));
            // Each planted fault is matched by a fragment of its message text, so changing the
            // wording in probe breaks this check.
            if (probe(zero, null).isEmpty()
                    || !probe(over, null).contains("unknown race")
                    || !probe(over, null).contains("shares")
                    || !probe(over, null).contains("sheltered")
                    || !probe(over, null).contains("conflict garde")
                    || !probe(over, null).contains("patrol niemand")) {
                wrong.add("Gegenprobe: a start of 0, too many shares, an unknown race, a foreign sheltered place, or a conflict or patrol without a faction is not caught");
            }
        }
        return wrong;
    }

    /** The config file written when it is missing: an explanation and no planets. */
    static final String TEMPLATE = """
            {
              "hinweis": "Only what you change: planets and fields here are read over the defaults in the jar (data/dmzsparking/living/planeten.json, shown in game by /dmzsparking living profile). Example: {\\"vegeta\\": {\\"staerke\\": {\\"kaempfer\\": {\\"von\\": 800, \\"bis\\": 1500, \\"deckel\\": 5000}}}}",
              "planeten": {}
            }
            """;
}
