/*
 * Adds this mod's techniques to the base mod's skill configuration in two places: the already
 * loaded SkillsConfig lists in memory, and config/dragonminez/skills.json on disk, where it also
 * fills in prices, race locks and teacher offer lists. install runs extendMemory and then
 * appendToFile. appendToFile parses the JSON once and lets inArray, addCosts and addMaster edit
 * that same tree, then writes it back only when their summed count is above zero. Inside
 * addMaster, returnStruck and restoreDragonMineZ stage updated memory records in pendingReturned
 * and pendingSeen; writeReturned and writeSeen persist them only after skills.json was written or
 * found to need no change.
 */
package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Haengt DMZ-Sparkings Techniken an die bestehende
 * {@code config/dragonminez/skills.json} und an die geladene Konfiguration an.
 */
public final class SkillsInstaller {

    /**
     * Shared by every write in this class. Pretty printing keeps the rewritten skills.json
     * readable, and disabled HTML escaping leaves characters such as < > = & in strings literal
     * instead of writing them as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Unsere Ki-Techniken. */
    private static final List<String> KI = List.of(
            "kamehameha_10x", "dodonpa",
            "light_grenade", "kamehameha_super", "kamehameha_true", "kamehameha_black",
            "kamehameha_black_super", "kamehameha_divine", "kamehameha_supreme",
            "unpolished_instinct",
            "kamehameha_majin", "final_burst_cannon", "super_galick_gun",
            "big_bang_crash", "super_masenko", "ultimate_masenko",
            "full_power_special_beam_cannon", "death_ball", "supercharged_death_ball",
            "golden_death_ball", "vanishing_ball", "eraser_cannon",
            "final_spirit_cannon", "photon_flash", "kamehameha_angry",
            "spiritbomb_super", "final_shine_attack", "buster_cannon", "finish_buster",
            "explosive_demon_wave", "death_cannon", "power_blitz",
            "perfect_barrier", "android_barrier", "beerus_ball",
            "omega_blaster", "big_bang_kamehameha", "negative_karma_ball",
            "revenge_death_ball",
            "galaxy_breaker",
            "scattering_bullet", "mystic_attack", "evil_containment_wave",
            "kamehameha_guided", "death_saucer");

    /** Unsere Schlagtechniken - derzeit keine. */
    private static final List<String> STRIKE = List.of();

    /** Welcher Lehrer welche Techniken anbietet. */
    private static final Map<String, List<String>> TEACHER = Map.ofEntries(
            Map.entry("goku", List.of("kamehameha_true", "kamehameha_super", "kamehameha_angry", "kamehameha_10x",
                    "big_bang_kamehameha",
                    "kamehameha_guided")),
            Map.entry("buu", List.of("kamehameha_majin", "vanishing_ball")),
            Map.entry("kingkai", List.of("spiritbomb_super")),
            Map.entry("beerus", List.of("beerus_ball")),
            Map.entry("vegeta", List.of("final_burst_cannon", "super_galick_gun", "final_shine_attack")),
            Map.entry("trunks", List.of("buster_cannon", "finish_buster")),
            Map.entry("gohan", List.of("super_masenko", "ultimate_masenko")),
            Map.entry("piccolo",
                    List.of("full_power_special_beam_cannon", "light_grenade",
                            "explosive_demon_wave", "mystic_attack")),
            Map.entry("krillin", List.of("scattering_bullet")),
            Map.entry("roshi", List.of("evil_containment_wave")),
            Map.entry("frieza",
                    List.of("death_ball", "supercharged_death_ball",
                            "golden_death_ball",
                            "death_cannon", "death_saucer")),
            Map.entry("cell", List.of("big_bang_crash", "photon_flash", "power_blitz",
                    "perfect_barrier", "android_barrier")),
            Map.entry("tien", List.of("dodonpa", "taiyoken", "kamehameha", "ki_barrage")),
            Map.entry("broly", List.of("blaster_meteor", "eraser_cannon",
                    "omega_blaster")),
            Map.entry("zamasu", List.of("kimanipulation"))
    );

    /** Rassensperren: welche Rassen eine Technik lernen duerfen. */
    private static final Map<String, List<String>> RACES = Map.of(
            "photon_flash", List.of("human", "bioandroid"),
            "power_blitz", List.of("human", "bioandroid"),
            "android_barrier", List.of("human", "bioandroid"),
            "kamehameha_majin", List.of("majin"),
            "vanishing_ball", List.of("majin"),
            "mystic_attack", List.of("namekian")
    );

    /** Techniken mit Fixpreis; alle anderen berechnet {@link #priceFor}. */
    private static final Map<String, Integer> PRICE = Map.of(
            "scattering_bullet", 4500,
            "mystic_attack", 5000,
            "evil_containment_wave", 6000,
            "kamehameha_guided", 4500,
            "death_saucer", 4000
    );

    /**
     * Static-only holder, never instantiated.
     */
    private SkillsInstaller() {}

    /** Preis einer Technik, siehe {@link #priceFor}. */
    public static int price(String id) {
        // Lets other code show the same price that addCosts writes into skills.json.
        return priceFor(id);
    }

    /**
     * Preis einer Technik: Fixpreis aus {@link #PRICE}, sonst aus Schadensmultiplikator und
     * Ki-Typ, auf 500 gerundet und nie unter 500. Ohne Vorlage im Katalog 3500.
     */
    private static int priceFor(String id) {
        // A fixed price wins even when the catalog also has a template, so death_saucer costs 4000
        // whatever its damage.
        Integer fixed = PRICE.get(id);
        if (fixed != null) return fixed;
        KiAttackData d = new KiAttackData();
        Consumer<KiAttackData> template = TechniqueCatalog.template(id);
        // The template is a Consumer that fills a fresh KiAttackData; without one there is no
        // damage data to price, hence the flat 3500.
        if (template == null) return 3500;
        template.accept(d);
        // Weighting by ki type: giant balls cost most, lasers least, and any type not listed
        // counts as 1.0.
        double ballen = switch (d.getKiType()) {
            case GIANT_BALL -> 2.5;
            case MEDIUM_BALL -> 1.2;
            case BEAM, SHIELD -> 1.5;
            case LASER -> 0.8;
            default -> 1.0;
        };
        // Example: damage multiplier 1.0 with BEAM gives 1.0 × 1000 × 1.5 = 1500.
        int roh = (int) Math.round(d.getDamageMultiplier() * 1000.0 * ballen);
        // Adding 250 before integer division rounds half up to a multiple of 500: 1749 gives
        // 1999/500 = 3, so 1500, while 1750 gives 4, so 2000. A LASER with multiplier 0.3 gives
        // 240, which rounds to 0 and is lifted to the 500 floor.
        return Math.max(500, ((roh + 250) / 500) * 500);
    }

    /**
     * Resolved against the Forge config directory, so the record handed to OfferRestore.apply
     * survives restarts.
     */
    private static final String SEEN = "dmzsparking/offerings-seen.json";

    private static final String BASELINE = "/data/dragonminez/previousConfigs/skills.json";

    /** Was dieser Start fuer {@link #SEEN} vormerkte. {@code null}: nichts zu schreiben. */
    private static JsonObject pendingSeen;

    /**
     * Called only after appendToFile has dealt with skills.json, so a start whose skills.json step
     * threw records nothing. The field is cleared in finally: a write failure is only logged, and
     * a second call in the same start writes nothing.
     */
    private static void writeSeen() {
        if (pendingSeen == null) return;   // nichts zu merken
        Path file = FMLPaths.CONFIGDIR.get().resolve(SEEN);
        try {
            Files.writeString(file, GSON.toJson(pendingSeen), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Technique] {} could not be written: {}", file, e.toString());
        } finally {
            pendingSeen = null;
        }
    }

    /**
     * Wraps OfferRestore.missing and always passes an empty set in its fourth position, so callers
     * supply only the three lists and the seen flag.
     */
    public static List<String> toRestore(List<String> current, List<String> ours, List<String> dmz, boolean seenBefore) {
        return OfferRestore.missing(current, ours, dmz, Set.of(), seenBefore);
    }

    /**
     * Unknown or unlocked ids yield an empty immutable list. addCosts reads the same table, where
     * an empty list becomes an empty allowedRaces array on new entries.
     */
    public static List<String> races(String id) {
        return RACES.getOrDefault(id, List.of());
    }

    /**
     * Returns the immutable list from TEACHER, or an empty list for a master absent from it. These
     * lists also hold ids that are not in KI.
     */
    public static List<String> oursFor(String master) {
        return TEACHER.getOrDefault(master, List.of());
    }

    /**
     * Memory first, then file. Each step catches its own failures and returns 0, so a failing
     * memory update does not stop the file update. The info line appears only when both counts are
     * 0.
     */
    public static void install() {
        int inMemory = extendMemory();
        int inFile = appendToFile();
        if (inMemory == 0 && inFile == 0) {
            DMZSparking.LOGGER.info("[Technique] skills.json already knows our {} techniques.", KI.size() + STRIKE.size());
        }
    }

    /** Haengt unsere IDs an die geladene {@link SkillsConfig} an. */
    private static int extendMemory() {
        try {
            // A null config is treated as not loaded: nothing is added in memory, and only the
            // file step can take effect.
            SkillsConfig cfg = ConfigManager.getSkillsConfig();
            if (cfg == null) {
                DMZSparking.LOGGER.warn("[Technique] SkillsConfig not loaded yet - our techniques apply only after a restart.");
                return 0;
            }
            int n = 0;
            // Edits the live lists in place, so code already holding these lists sees the new ids
            // at once.
            n += attach(cfg.getKiSkills(), KI, "kiSkills");
            n += attach(cfg.getStrikeSkills(), STRIKE, "strikeSkills");
            if (n > 0) DMZSparking.LOGGER.info("[Technique] {} techniques added to the running configuration in memory.", n);
            return n;
        } catch (RuntimeException e) {
            DMZSparking.LOGGER.error("[Technique] In-memory configuration could not be extended: {}", e.toString());
            return 0;
        }
    }

    /** Haengt fehlende IDs an; ist die Liste unveraenderlich, bricht es mit einer Warnung ab. */
    private static int attach(List<String> entries, List<String> ourIds, String fieldRef) {
        // A null list is skipped rather than replaced, since the config is reached only through
        // its getters here.
        if (entries == null) return 0;
        int n = 0;
        for (String id : ourIds) {
            // The contains check keeps repeated installs from adding duplicates; new ids are
            // appended in ourIds order.
            if (entries.contains(id)) continue;
            try {
                entries.add(id);
                n++;
            } catch (UnsupportedOperationException e) {
                DMZSparking.LOGGER.warn("[Technique] {} is immutable, {} applies only after a restart.", fieldRef, id);
                return n;
            }
        }
        return n;
    }

    /** Ergaenzt die skills.json auf der Platte; geschrieben wird sie nur, wenn sich etwas geaendert hat. */
    private static int appendToFile() {
        // Points at config/dragonminez/skills.json under the Forge config directory; this method
        // never creates that file.
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("skills.json");
        try {
            if (!Files.isRegularFile(file)) {
                DMZSparking.LOGGER.warn("[Technique] skills.json is still missing - DMZ creates it on start. It will apply next time.");
                return 0;
            }
            // getAsJsonObject throws if the top level is not an object. That, and any IO or parse
            // error, lands in the catch below, so the file stays untouched.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Each helper edits root in place and returns how many entries or lists it changed;
            // the sum decides whether the file is rewritten.
            int n = 0;
            n += inArray(root, "kiSkills", KI);
            n += inArray(root, "strikeSkills", STRIKE);
            n += addCosts(root);
            n += addMaster(root);
            // skills.json needs no change, but returnStruck and restoreDragonMineZ may still have
            // staged updated records, so those are written anyway.
            if (n == 0) {
                writeSeen();
                writeReturned();
                return 0;
            }

            // The whole tree is printed back through GSON. Keys keep their parsed order, and new
            // keys follow at the end of their object.
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
            // Die Gedaechtnisse erst nach dem erfolgreichen Schreiben der skills.json festhalten.
            writeSeen();
            writeReturned();
            DMZSparking.LOGGER.info("[Technique] {} entries added to skills.json.", n);
            return n;
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Technique] skills.json could not be extended: {}", e.toString());
            return 0;
        }
    }

    /** Haengt an - nur Eintraege, die noch nicht drinstehen. */
    private static int inArray(JsonObject root, String fieldRef, List<String> ourIds) {
        // An empty list returns before the lookup, so the empty STRIKE never creates a
        // strikeSkills array.
        if (ourIds.isEmpty()) return 0;
        // getAsJsonArray returns null when the field is absent and throws when it holds a
        // non-array; only the absent case is repaired here.
        JsonArray arr = root.getAsJsonArray(fieldRef);
        if (arr == null) {
            arr = new JsonArray();
            root.add(fieldRef, arr);
        }
        int n = 0;
        for (String id : ourIds) {
            boolean inside = false;
            // A linear scan per id. getAsString throws on a non-string element, which aborts the
            // whole file update through appendToFile's catch.
            for (int i = 0; i < arr.size(); i++) {
                if (id.equals(arr.get(i).getAsString())) { inside = true; break; }
            }
            if (!inside) {
                arr.add(id);
                n++;
            }
        }
        return n;
    }

    /**
     * Traegt Preis und Rassensperre unserer Ki-Techniken unter {@code skills} ein. Bestehende
     * Preise werden nur ueberschrieben, wenn der Server bearbeitete Preise nicht behalten will.
     */
    private static int addCosts(JsonObject root) {
        JsonObject skills = root.getAsJsonObject("skills");
        if (skills == null) {
            skills = new JsonObject();
            root.add("skills", skills);
        }
        int n = 0;
        for (String id : KI) {
            // Ids that TechniqueCatalog.dmzOwns reports are skipped entirely, so their skills
            // entries are neither created nor edited.
            if (TechniqueCatalog.dmzOwns(id)) continue;
            // inventory means the entry already exists; only then can keepEditedPrices protect an
            // edited price.
            boolean inventory = skills.has(id);
            JsonObject e = inventory ? skills.getAsJsonObject(id) : new JsonObject();
            boolean changed = !inventory;
            // Examples with computed price 1500: a new entry always gets costs [1500]. An existing
            // [3000] becomes [1500] when edited prices are not kept and stays [3000] when they
            // are. An existing entry without costs gets [1500] either way.
            boolean mayWrite = !inventory || !SparkingServerConfig.keepEditedPrices();
            JsonArray cost = new JsonArray();
            cost.add(priceFor(id));
            // JsonArray equality compares elements, so an existing [1500] counts as unchanged and
            // is not rewritten, while [1500, 2000] differs and is replaced by the single price.
            if (mayWrite && !cost.equals(e.getAsJsonArray("costs"))) {
                e.remove("costs");
                e.add("costs", cost);
                changed = true;
            } else if (!e.has("costs")) {
                e.add("costs", cost);
                changed = true;
            }
            JsonArray races = new JsonArray();
            for (String r : RACES.getOrDefault(id, List.of())) {
                races.add(r);
            }
            // A new entry always gets allowedRaces, left empty when there is no lock. An existing
            // entry gets it only for a race-locked id and only when the field is absent, so an
            // allowedRaces already in the file is never replaced.
            if ((!races.isEmpty() || !inventory) && !e.has("allowedRaces")) {
                e.remove("allowedRaces");
                e.add("allowedRaces", races);
                changed = true;
            }
            // New entries are attached at the end of skills once filled; existing ones were edited
            // in place.
            if (!inventory) skills.add(id, e);
            // n counts techniques, not fields: a cost change and a race change on one id count
            // once.
            if (changed) n++;
        }
        return n;
    }

    /** Traegt unsere Techniken in die Angebotslisten der Lehrer ein. */
    private static int addMaster(JsonObject root) {
        // Unlike skills and the skill arrays, a missing skillOfferings is not created, and none of
        // the offer-list steps run.
        JsonObject offerLists = root.getAsJsonObject("skillOfferings");
        if (offerLists == null) {
            DMZSparking.LOGGER.warn("[Technique] skills.json has no skillOfferings - techniques are learnable but no master offers them.");
            return 0;
        }
        int n = 0;
        // Order: empty lists for silenced masters, then the log-only check, then the two
        // record-based corrections. All of these come before this run appends its own ids, so the
        // corrections see the lists as read from disk plus the silenced entries.
        n += silence(offerLists);
        onlyTheRightTeacher(offerLists);
        n += returnStruck(offerLists);
        n += restoreDragonMineZ(offerLists);
        // TEACHER comes from Map.ofEntries, whose iteration order is unspecified, so newly created
        // teacher lists are appended to skillOfferings in no fixed order.
        for (Map.Entry<String, List<String>> e : TEACHER.entrySet()) {
            JsonArray entries = offerLists.getAsJsonArray(e.getKey());
            if (entries == null) {
                entries = new JsonArray();
                offerLists.add(e.getKey(), entries);
                DMZSparking.LOGGER.debug("[Technique] Offering list for {} created - DragonMineZ does not bring one.", e.getKey());
                // A newly created list counts as one change on its own, in addition to each id
                // appended to it below.
                n++;
            }
            for (String id : e.getValue()) {
                boolean inside = false;
                for (int i = 0; i < entries.size(); i++) {
                    // Existing entries and their order are kept; an id is appended only if no
                    // string in the list equals it.
                    if (id.equals(entries.get(i).getAsString())) { inside = true; break; }
                }
                if (!inside) {
                    entries.add(id);
                    n++;
                }
            }
        }
        return n;
    }

    /** Lehrer, die nichts anbieten sollen. */
    private static final List<String> NO_TEACHERS = List.of("tournament_announcer");

    /** Gibt jedem Lehrer aus {@link #NO_TEACHERS} ohne Eintrag eine leere Angebotsliste. */
    private static int silence(JsonObject offerLists) {
        // Only absent keys get a list; an existing list for such a master, empty or not, is left
        // as it is.
        int n = 0;
        for (String name : NO_TEACHERS) {
            if (offerLists.has(name)) continue;
            offerLists.add(name, new JsonArray());
            n++;
            DMZSparking.LOGGER.debug("[Technique] {} listed with an empty offering - he would otherwise inherit the default master's catalogue.", name);
        }
        return n;
    }

    /** Meldet Techniken von uns, die ein anderer als ihr Lehrer anbietet; die Eintraege bleiben stehen. */
    private static void onlyTheRightTeacher(JsonObject offerLists) {
        // owner maps each of our ids to every master in TEACHER that lists it. Ids for which
        // TechniqueCatalog.isOurs is false are left out, so they are never reported, whoever
        // offers them.
        Map<String, Set<String>> owner = new HashMap<>();
        for (Map.Entry<String, List<String>> e : TEACHER.entrySet()) {
            for (String id : e.getValue()) {
                if (!TechniqueCatalog.isOurs(id)) continue;
                owner.computeIfAbsent(id, k -> new HashSet<>()).add(e.getKey());
            }
        }
        for (String master : offerLists.keySet()) {
            JsonArray entries = offerLists.getAsJsonArray(master);
            if (entries == null) continue;
            for (int i = entries.size() - 1; i >= 0; i--) {
                String id = entries.get(i).getAsString();
                Set<String> belongs = owner.get(id);
                // Only logged; nothing in the offer lists changes here, and the method contributes
                // nothing to addMaster's count.
                if (belongs != null && !belongs.contains(master)) {
                    DMZSparking.LOGGER.info("[Technique] {} offered by {} - not ours to change (our teachers: {}), kept.",
                            id, master, String.join(" and ", belongs));
                }
            }
        }
    }

    /**
     * Stellt DragonMineZ' eigene Angebote in Lehrerlisten wieder her, die nur unsere Eintraege
     * tragen; was schon gesehen wurde, merkt {@link #SEEN}.
     */
    private static int restoreDragonMineZ(JsonObject offerLists) {
        // Cleared first, so a record staged by an earlier call never outlives a call that fails or
        // changes nothing.
        pendingSeen = null;

        Path file = FMLPaths.CONFIGDIR.get().resolve(SEEN);
        JsonObject seen;
        try {
            // A missing record file starts an empty record. An unreadable one skips restoring
            // entirely rather than treating everything as unseen.
            seen = Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (Exception unreadable) {
            DMZSparking.LOGGER.warn("[Technique] {} unreadable - DragonMineZ' own offers are not restored this start.", file);
            return 0;
        }

        // Receives the live offer lists, our teacher table, the mutable seen record, the offerings
        // of a freshly constructed SkillsConfig, and the ids from the bundled default skills.json,
        // which may be null.
        OfferRestore.Outcome done = OfferRestore.apply(
                offerLists, TEACHER, seen,
                new SkillsConfig().getSkillOfferings(), baselineSkills());
        done.restored().forEach((master, back) -> DMZSparking.LOGGER.info(
                "[Technique] {} teaches DragonMineZ' own {} again - the list held only ours and what DragonMineZ appended, written before DragonMineZ brought an offer for him.",
                master, back));
        // The same seen object that apply received is staged here; writeSeen persists it once
        // appendToFile has dealt with skills.json.
        if (done.seenChanged()) pendingSeen = seen;
        // The count feeds addMaster's total, so a restore alone is enough to make appendToFile
        // rewrite skills.json.
        return done.count();
    }

    /**
     * Welche Techniken die mitgelieferte Standard-skills.json kennt.
     * {@code null}, wenn sie fehlt oder unlesbar ist.
     */
    public static Set<String> baselineSkills() {
        // Loaded through ConfigManager's class, so the absolute path resolves on the classpath
        // that class sees. Every call re-reads and re-parses the resource.
        try (InputStream in = ConfigManager.class.getResourceAsStream("/data/dragonminez/previousConfigs/skills.json")) {
            if (in == null) return null;
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject skills = root.getAsJsonObject("skills");
            // A resource without a skills object also gives null; otherwise the result is an
            // immutable copy of its keys.
            return skills == null ? null : Set.copyOf(skills.keySet());
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Was dieser Start fuer {@link #RETURNED} vormerkte. {@code null}: nichts zu schreiben. */
    private static JsonObject pendingReturned;

    /**
     * Resolved against the Forge config directory, beside SEEN, and handed to StruckReturn.apply
     * on each start.
     */
    private static final String RETURNED = "dmzsparking/offerings-returned.json";

    /**
     * Bringt Angebotslisten, die ein aelteres DMZ Sparking schrieb, auf DragonMineZ' aktuelles
     * Angebot plus unsere Techniken; gemerkt in {@link #RETURNED}.
     */
    private static int returnStruck(JsonObject offerLists) {
        // Cleared first for the same reason as pendingSeen: no stale record may outlive a failing
        // or empty call.
        pendingReturned = null;

        Path file = FMLPaths.CONFIGDIR.get().resolve(RETURNED);
        JsonObject record;
        try {
            // A missing record file starts empty; an unreadable one skips this correction for the
            // start instead of guessing.
            record = Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (Exception unreadable) {
            DMZSparking.LOGGER.warn("[Technique] {} unreadable - teachers' lists an older DMZ Sparking wrote are not brought to DragonMineZ' current offer this start.", file);
            return 0;
        }

        // Receives the bundled default offerings, the offerings of a freshly constructed
        // SkillsConfig, the bundled skill ids and our teacher table. The record is passed mutable
        // and staged below when apply reports a change.
        StruckReturn.Outcome done = StruckReturn.apply(offerLists, record,
                baselineOffers(), new SkillsConfig().getSkillOfferings(), baselineSkills(),
                TEACHER);
        done.added().forEach((master, in) -> DMZSparking.LOGGER.info(
                "[Technique] {}'s offer list brought to DragonMineZ' current offer plus ours - an older DMZ Sparking had written it: added {}, taken off {}.",
                master, in, done.removed().get(master)));
        done.left().forEach(master -> DMZSparking.LOGGER.info(
                "[Technique] {}'s offer list is not one an older DMZ Sparking wrote - left as it is (the operator's); DragonMineZ' current offer for him is not applied.",
                master));
        if (done.recordChanged()) pendingReturned = record;
        // The count feeds addMaster's total, so this correction alone can trigger a rewrite of
        // skills.json.
        return done.count();
    }

    /** Schreibt das vorgemerkte Gedaechtnis nach {@link #RETURNED}. */
    private static void writeReturned() {
        // Mirrors writeSeen: it is skipped when nothing is staged, a failure is only logged, and
        // the field is cleared in finally.
        if (pendingReturned == null) return;
        Path file = FMLPaths.CONFIGDIR.get().resolve(RETURNED);
        try {
            Files.writeString(file, GSON.toJson(pendingReturned), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Technique] {} could not be written: {}", file, e.toString());
        } finally {
            pendingReturned = null;
        }
    }

    /**
     * Die Lehrer-Angebote der mitgelieferten Standard-skills.json.
     * {@code null}, wenn sie fehlt oder unlesbar ist.
     */
    public static Map<String, List<String>> baselineOffers() {
        try (InputStream in = ConfigManager.class.getResourceAsStream("/data/dragonminez/previousConfigs/skills.json")) {
            // A missing resource or a resource without skillOfferings both yield null, which
            // callers must handle.
            if (in == null) return null;
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject offers = root.getAsJsonObject("skillOfferings");
            if (offers == null) return null;
            // LinkedHashMap keeps the masters in file order, and each id list is an immutable
            // copy.
            Map<String, List<String>> out = new LinkedHashMap<>();
            for (String master : offers.keySet()) {
                List<String> ids = new ArrayList<>();
                // A master whose value is not an array, or an element that is not a string,
                // throws, and the whole result becomes null rather than a partial map.
                offers.getAsJsonArray(master).forEach(e -> ids.add(e.getAsString()));
                out.put(master, List.copyOf(ids));
            }
            return out;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Unsere Techniken, die weder ein Lehrer anbietet noch eine Story-Belohnung vergibt. */
    public static List<String> handOverCheck() {
        List<String> wrong = new ArrayList<>();
        Set<String> taught = new HashSet<>();
        // taught collects every id that any teacher lists, including ids outside our catalog.
        TEACHER.values().forEach(taught::addAll);
        for (String id : TechniqueCatalog.ids()) {
            // galaxy_breaker is exempt. Every other id of ours must appear in TEACHER or in
            // TechniqueRewards.ids(). One message is returned per unreachable id, so an empty list
            // means every technique can be reached.
            if (TechniqueCatalog.isOurs(id) && !"galaxy_breaker".equals(id)
                    && !taught.contains(id) && !TechniqueRewards.ids().contains(id)) {
                wrong.add(id + " has no teacher and no story reward - only a command reaches it");
            }
        }
        return wrong;
    }

    /** Lehrer und die Techniken, die sie anbieten. */
    public static Map<String, List<String>> teachers() { return TEACHER; }
}
