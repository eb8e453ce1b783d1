package com.nornelio.dmzsparking.compat;

import com.dragonminez.common.config.DefaultFormsFactory;
import com.dragonminez.common.config.FormConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/**
 * Reads the form defaults that Overhaul ships as json and puts them into DragonMineZ' form maps
 * and, on demand, into DragonMineZ' existing form files.
 *
 * <p>Groups Overhaul writes itself, or that DragonMineZ' own defaults write, are replaced;
 * every other group in an existing file is kept. Files are only replaced through
 * {@link #commit}, which backs them up first.
 */
public final class OverhaulForms {

    /** Where Overhaul's form documents live inside its jar. */
    static final String ROOT = "data/dmzrevamp/defaults/forms/";

    /**
     * GSON turns documents into FormConfig and back. PRETTY writes the replaced files, with HTML
     * escaping off so characters like < > = & stay literal in them.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Set while DragonMineZ' own defaults are read on purpose, so that {@link #applyRace} and
     * {@link #applyStack} leave them untouched.
     */
    private static final ThreadLocal<Boolean> RAW = ThreadLocal.withInitial(() -> false);
    /**
     * Cached after the first read. Two threads may both read on the first call; either result is
     * kept, and both come from the same jar.
     */
    private static volatile Map<String, JsonObject> documents;

    private OverhaulForms() {
    }

    /** Every form document of Overhaul's defaults, read once: path in the jar -> content. */
    public static Map<String, JsonObject> documents() {
        Map<String, JsonObject> known = documents;
        if (known == null) {
            // An absent Overhaul caches an empty map as well, so the jar is not looked at again
            // for the rest of the session.
            known = OverhaulGate.present()
                    ? read(path -> resource(ROOT + path)) : Map.of();
            documents = known;
            if (OverhaulGate.present()) {
                DMZSparking.LOGGER.info("[Overhaul] {} form documents read from Overhaul's own defaults.", known.size());
            }
        }
        return known;
    }

    /**
     * Reads a document set through whatever {@code resource} returns for a path - seam for the
     * selftest, which feeds an index and a document of its own without touching the mod file.
     * Only the .json entries of the index are read.
     */
    static Map<String, JsonObject> read(Function<String, String> resource) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        String index = resource.apply("index.txt");
        if (index == null) {
            return out;
        }
        // Backslashes become slashes so index lines match the "/"-based prefixes used by apply and
        // plan.
        for (String line : index.lines().map(l -> l.replace('\\', '/').trim()).toList()) {
            // Blank lines and non-json entries are skipped, so every key of the result ends in
            // ".json", which apply and plan rely on.
            if (line.isEmpty() || !line.endsWith(".json")) {
                continue;
            }
            String text = resource.apply(line);
            try {
                // An entry the index lists but the jar lacks is left out without a warning.
                if (text != null) {
                    // A document whose top level is not an object throws here and is caught like a
                    // parse error.
                    out.put(line, JsonParser.parseString(text).getAsJsonObject());
                }
            } catch (RuntimeException unreadable) {
                // a broken document of Overhaul's is left out, the rest is still read
                DMZSparking.LOGGER.warn("[Overhaul] {} in Overhaul's defaults is unreadable - left out.", line);
            }
        }
        return out;
    }

    private static String resource(String path) {
        try {
            ModFileInfo file = FMLLoader.getLoadingModList().getModFileById("dmzrevamp");
            if (file != null) {
                // findResource takes path segments, hence the split.
                Path found = file.getFile().findResource(path.split("/"));
                if (Files.isRegularFile(found)) {
                    return Files.readString(found, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ignored) {
            // fall through to the classloader
        }
        // Reached when the loading mod list or the mod file is not available, or the file is not
        // there.
        try (var in = OverhaulForms.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            return null;
        }
    }

    /**
     * The form skill prices that Overhaul's race file writes for a skill id - or null when
     * Overhaul is absent, the file is unreadable or does not name the skill.
     */
    public static List<Integer> characterPrices(String race, String skill) {
        if (!OverhaulGate.present() || race == null || skill == null) {
            return null;
        }
        String text = resource("data/dmzrevamp/defaults/races/" + race + "/character.json");
        try {
            // A missing formSkillsCosts makes the chained call throw, and the catch turns that
            // into null. So does one non-numeric price, which drops the whole list.
            JsonObject entry = text == null ? null : JsonParser.parseString(text).getAsJsonObject()
                    .getAsJsonObject("formSkillsCosts").getAsJsonObject(skill);
            if (entry == null || !entry.has("prices")) {
                return null;
            }
            List<Integer> out = new ArrayList<>();
            entry.getAsJsonArray("prices").forEach(p -> out.add(p.getAsInt()));
            return out;
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Puts Overhaul's form groups of {@code race} into {@code forms}, replacing groups of the
     * same name.
     */
    public static void applyRace(String race, Map<String, FormConfig> forms) {
        // RAW keeps this from touching DragonMineZ' defaults while dmzNames or dmzDefaultDocs read
        // them.
        if (!RAW.get() && race != null && forms != null
                && OverhaulGate.present()
                // skipped while sairens_dmz_world is loaded
                && !(net.minecraftforge.fml.ModList.get() != null
                && net.minecraftforge.fml.ModList.get().isLoaded("sairens_dmz_world"))) {
            // Lowercased to match the folder names in Overhaul's jar.
            apply("races/" + race.toLowerCase(Locale.ROOT) + "/forms/", documents(), forms, OverhaulForms::config);
        }
    }

    /** Puts Overhaul's stack form groups into {@code forms}, replacing groups of the same name. */
    public static void applyStack(Map<String, FormConfig> forms) {
        if (!RAW.get() && forms != null
                && OverhaulGate.present()) {
            apply("stack/", documents(), forms, OverhaulForms::config);
        }
    }

    /**
     * The seam: replaces {@code forms[name]} with each document directly under {@code prefix},
     * named after its file. Returns how many were put in. Documents in subfolders are skipped.
     */
    static <T> int apply(String prefix, Map<String, JsonObject> docs, Map<String, T> forms,
                         Function<JsonObject, T> make) {
        int put = 0;
        for (var doc : docs.entrySet()) {
            // Example: with prefix "races/saiyan/forms/", "races/saiyan/forms/supersaiyan.json"
            // gives "supersaiyan", while "races/saiyan/forms/sub/x.json" is skipped.
            String rest = doc.getKey().startsWith(prefix) ? doc.getKey().substring(prefix.length()) : null;
            if (rest == null || rest.contains("/")) {
                continue;
            }
            // deepCopy: the caller gets its own copy to change.
            forms.put(rest.substring(0, rest.length() - ".json".length()), make.apply(doc.getValue().deepCopy()));
            put++;
        }
        return put;
    }

    private static FormConfig config(JsonObject doc) {
        return GSON.fromJson(doc, FormConfig.class);
    }

    /**
     * Builds the new content of a form file: {@code overhaul}'s document, plus every form of the
     * old file that neither DragonMineZ' own defaults nor Overhaul name and that the document
     * does not already carry. The old file's configVersion is kept.
     *
     * @param old           the current content of the file, or null when it does not exist
     * @param overhaul      its Overhaul document
     * @param dmzNames      form names DragonMineZ' own defaults write for this group, lowercased
     * @param overhaulNames form names Overhaul writes under the same folder, lowercased
     */
    static JsonObject merge(JsonObject old, JsonObject overhaul, Set<String> dmzNames, Set<String> overhaulNames) {
        // Works on a copy so the cached document is never changed by the forms added below.
        JsonObject out = overhaul.deepCopy();
        // A missing or non-object "forms" starts empty, so old forms can still be carried over.
        JsonObject forms = out.has("forms") && out.get("forms").isJsonObject()
                ? out.getAsJsonObject("forms") : new JsonObject();
        out.add("forms", forms);
        JsonObject before = old != null && old.has("forms") && old.get("forms").isJsonObject()
                ? old.getAsJsonObject("forms") : new JsonObject();
        for (var e : before.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            // only forms that neither side writes itself are carried over
            if (!dmzNames.contains(name) && !overhaulNames.contains(name) && !forms.has(e.getKey())) {
                forms.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        // configVersion stays the file's own.
        if (old != null && old.has("configVersion")) {
            out.add("configVersion", old.get("configVersion").deepCopy());
        }
        return out;
    }

    /** Form names per group (lowercased) that DragonMineZ' own factory writes for a prefix. */
    private static Map<String, Set<String>> dmzNames(String prefix) {
        Map<String, Set<String>> out = new HashMap<>();
        Map<String, FormConfig> forms = new HashMap<>();
        // Thread-local, so only this thread's applyRace and applyStack calls are held off. The
        // finally block resets it even when the factory throws.
        RAW.set(true);
        Path scratch = null;
        try {
            // The factory writes into a scratch folder, so the real DragonMineZ folder is not
            // touched while names are read.
            scratch = Files.createTempDirectory("dmzsparking-forms");
            DefaultFormsFactory factory = new DefaultFormsFactory();
            if (prefix.equals("stack/")) {
                factory.createDefaultStackForms(scratch, forms);
            } else {
                // "races/<race>/forms/" -> the factory's race folder name
                factory.createDefaultFormsForRace(prefix.split("/")[1], scratch, forms);
            }
        } catch (Exception unavailable) {
            // On failure, only what the factory put in before throwing counts as DragonMineZ' own.
            // Old forms it missed are carried over unless Overhaul names them.
            DMZSparking.LOGGER.warn("[Overhaul] DragonMineZ' own defaults for {} unreadable: {}", prefix, unavailable.toString());
        } finally {
            RAW.set(false);
            deleteTree(scratch);
        }
        forms.forEach((group, config) -> {
            Set<String> names = new HashSet<>();
            if (config != null && config.getForms() != null) {
                config.getForms().keySet().forEach(n -> names.add(n.toLowerCase(Locale.ROOT)));
            }
            out.put(group.toLowerCase(Locale.ROOT), names);
        });
        return out;
    }

    /** What {@link #applyToExisting} did for one file - the hashes for the audit trail. */
    public record Change(String file, String before, String after) {
    }

    /**
     * On-demand action: brings the form files already present in the DragonMineZ folder onto
     * Overhaul's defaults. Every file is backed up and the backup verified before anything is
     * replaced.
     */
    public static List<Change> applyToExisting(Path dmzRoot, Path backupRoot) throws IOException {
        // Linked maps keep the plan's order for the writes and the report.
        Map<String, byte[]> planned = new LinkedHashMap<>();
        Map<String, byte[]> current = new LinkedHashMap<>();
        plan(dmzRoot, current, planned);
        return commit(dmzRoot, backupRoot, current, planned, "DragonMineZ' forms on Overhaul's scale");
    }

    /**
     * The planning half, separate from the writing: for every Overhaul document whose DragonMineZ
     * file exists and would change, records the file's current bytes and its planned bytes.
     */
    public static void plan(Path dmzRoot, Map<String, byte[]> current, Map<String, byte[]> planned)
            throws IOException {
        Map<String, JsonObject> docs = documents();
        // form names per folder: DragonMineZ' own (read lazily) and Overhaul's, lowercased
        Map<String, Map<String, Set<String>>> dmz = new HashMap<>();
        Map<String, Set<String>> ohByPrefix = new HashMap<>();
        for (String path : docs.keySet()) {
            // Prefix with its trailing slash: "stack/kaioken.json" gives "stack/".
            String prefix = path.substring(0, path.lastIndexOf('/') + 1);
            Set<String> names = ohByPrefix.computeIfAbsent(prefix, p -> new HashSet<>());
            // Names are gathered across every document of a folder, so a form Overhaul moves to
            // another group of the same folder still counts as Overhaul's.
            JsonObject forms = docs.get(path).getAsJsonObject("forms");
            if (forms != null) {
                forms.keySet().forEach(n -> names.add(n.toLowerCase(Locale.ROOT)));
            }
        }
        for (var doc : docs.entrySet()) {
            String path = doc.getKey();
            Path file = dmzRoot.resolve(target(path));
            // Only files that already exist are planned; none are created.
            if (!Files.isRegularFile(file)) {
                continue;
            }
            byte[] bytes = Files.readAllBytes(file);
            JsonObject old;
            try {
                old = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException unreadable) {
                // An unparsable file is neither planned nor backed up.
                DMZSparking.LOGGER.warn("[Overhaul] {} is unreadable - left byte for byte.", file);
                continue;
            }
            String prefix = path.substring(0, path.lastIndexOf('/') + 1);
            String group = path.substring(prefix.length(), path.length() - ".json".length())
                    .toLowerCase(Locale.ROOT);
            // DragonMineZ' names are built once per folder, and only for folders that have an
            // existing file.
            Set<String> own = dmz.computeIfAbsent(prefix, OverhaulForms::dmzNames)
                    .getOrDefault(group, Set.of());
            JsonObject result = merge(old, doc.getValue(), own, ohByPrefix.getOrDefault(prefix, Set.of()));
            // Compared by JSON content, not bytes. A file that already equals the merge is left
            // alone, so a second run plans nothing.
            if (result.equals(old)) {
                continue;
            }
            planned.put(target(path), PRETTY.toJson(result).getBytes(StandardCharsets.UTF_8));
            // The untouched original bytes are kept for the backup and the before-hash.
            current.put(target(path), bytes);
        }
    }

    /** The multiplier keys compared by the scale check. */
    static final List<String> SCALE = List.of("strMultiplier", "skpMultiplier", "stmMultiplier", "defMultiplier",
            "vitMultiplier", "pwrMultiplier", "eneMultiplier");

    /**
     * The DragonMineZ form files that still carry DragonMineZ' own multipliers where Overhaul
     * sets different ones.
     */
    public static List<String> offScale(Path dmzRoot) throws IOException {
        List<String> off = new ArrayList<>();
        Map<String, Map<String, JsonObject>> dmz = new HashMap<>();
        for (var doc : documents().entrySet()) {
            String path = doc.getKey();
            Path file = dmzRoot.resolve(target(path));
            if (!Files.isRegularFile(file)) {
                continue;
            }
            String prefix = path.substring(0, path.lastIndexOf('/') + 1);
            // Lowercased to match the keys dmzDefaultDocs builds.
            String group = path.substring(prefix.length(), path.length() - ".json".length())
                    .toLowerCase(Locale.ROOT);
            JsonObject dmzDoc = dmz.computeIfAbsent(prefix, OverhaulForms::dmzDefaultDocs).get(group);
            // Groups DragonMineZ does not ship have nothing to compare against and are not
            // reported.
            if (dmzDoc == null) {
                continue;
            }
            try {
                if (stillDmz(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject(),
                        doc.getValue(), dmzDoc)) {
                    off.add(target(path));
                }
            } catch (RuntimeException unreadable) {
                // An unreadable file is logged at debug level only and is not reported as off
                // scale.
                DMZSparking.LOGGER.debug("[Overhaul] {} unreadable for the scale check: {}", file, unreadable.toString());
            }
        }
        return off;
    }

    /**
     * The pure detection, separated from the file system: some scale key of a form Overhaul
     * changes still sits at DragonMineZ' default value.
     */
    static boolean stillDmz(JsonObject file, JsonObject overhaul, JsonObject dmz) {
        JsonObject have = file.getAsJsonObject("forms");
        JsonObject oh = overhaul.getAsJsonObject("forms");
        JsonObject base = dmz.getAsJsonObject("forms");
        if (have == null || oh == null || base == null) {
            return false;
        }
        for (String name : oh.keySet()) {
            // Only forms present in the file, in Overhaul's document and in DragonMineZ' defaults
            // are compared.
            if (!have.has(name) || !base.has(name) || !have.get(name).isJsonObject()) {
                continue;
            }
            JsonObject h = have.getAsJsonObject(name);
            JsonObject o = oh.getAsJsonObject(name);
            JsonObject d = base.getAsJsonObject(name);
            for (String key : SCALE) {
                Double hv = number(h, key);
                Double ov = number(o, key);
                Double dv = number(d, key);
                // keys missing or not numeric on any side are not compared
                if (hv != null && ov != null && dv != null
                        && Math.abs(ov - dv) > 1e-6 && Math.abs(hv - dv) < 1e-6) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Double number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A number written as a string, like "5.7", is not numeric here and is not compared.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : null;
    }

    /** DragonMineZ' own documents per group, from its own factory (reading only, like {@link #dmzNames}). */
    private static Map<String, JsonObject> dmzDefaultDocs(String prefix) {
        Map<String, JsonObject> out = new HashMap<>();
        RAW.set(true);
        Path scratch = null;
        try {
            scratch = Files.createTempDirectory("dmzsparking-forms");
            DefaultFormsFactory factory = new DefaultFormsFactory();
            Map<String, FormConfig> forms = new HashMap<>();
            if (prefix.equals("stack/")) {
                factory.createDefaultStackForms(scratch, forms);
            } else {
                factory.createDefaultFormsForRace(prefix.split("/")[1], scratch, forms);
            }
            forms.forEach((group, config) -> {
                // Groups the factory left without a config are left out.
                if (config != null) {
                    out.put(group.toLowerCase(Locale.ROOT), GSON.toJsonTree(config).getAsJsonObject());
                }
            });
        } catch (Exception unavailable) {
            DMZSparking.LOGGER.warn("[Overhaul] DragonMineZ' own defaults for {} unreadable: {}", prefix, unavailable.toString());
        } finally {
            RAW.set(false);
            deleteTree(scratch);
        }
        return out;
    }

    private static void deleteTree(Path dir) {
        if (dir == null) {
            return;
        }
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException | RuntimeException ignored) {
            // left for the system's temp cleanup
        }
    }

    /** DragonMineZ has no "stack/" folder - the stack documents go to its "forms/" folder. */
    static String target(String path) {
        // Only a leading "stack/" is rewritten: "stack/kaioken.json" becomes "forms/kaioken.json".
        return path.startsWith("stack/") ? "forms/" + path.substring("stack/".length()) : path;
    }

    /**
     * Backs up {@code current} into a timestamped folder under {@code backupRoot}, verifies every
     * backup, then writes {@code planned} and a hash report.
     */
    public static List<Change> commit(Path dmzRoot, Path backupRoot,
                                      Map<String, byte[]> current, Map<String, byte[]> planned,
                                      String why) throws IOException {
        List<Change> changes = new ArrayList<>();
        // With nothing planned, no backup folder and no report are created.
        if (planned.isEmpty()) {
            return changes;
        }
        // Named by local time to the second, as yyyyMMdd-HHmmss.
        Path backup = backupRoot.resolve("overhaul-" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // Every backup is written and read back before the first replacement, so a mismatch throws
        // with every file still untouched.
        for (var e : current.entrySet()) {
            Path copy = backup.resolve(e.getKey());
            Files.createDirectories(copy.getParent());
            Files.write(copy, e.getValue());
            if (!sha256(Files.readAllBytes(copy)).equals(sha256(e.getValue()))) {
                throw new IOException("backup of " + e.getKey() + " does not match its source - nothing replaced");
            }
        }
        StringBuilder report = new StringBuilder("# " + why + "\n# file  sha256-before  sha256-after\n");
        for (var e : planned.entrySet()) {
            // An IOException here leaves earlier files replaced and no report; their backups are
            // already in place.
            Files.write(dmzRoot.resolve(e.getKey()), e.getValue());
            // A planned file with no current bytes gets "-" as its before-hash.
            Change change = new Change(e.getKey(), sha256(current.get(e.getKey())), sha256(e.getValue()));
            changes.add(change);
            report.append(change.file()).append("  ").append(change.before()).append("  ").append(change.after()).append('\n');
            DMZSparking.LOGGER.info("[Overhaul] {} replaced ({}): sha256 {} -> {}, backup in {}",
                    change.file(), why, change.before(), change.after(), backup);
        }
        // the report is written after the files, into the backup folder
        Files.writeString(backup.resolve("report-" + Integer.toHexString(why.hashCode()) + ".txt"),
                report.toString(), StandardCharsets.UTF_8);
        return changes;
    }

    static String sha256(byte[] bytes) {
        // "-" marks absent bytes, "?" a digest that could not be computed.
        if (bytes == null) {
            return "-";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // Two hex digits per byte, so 64 characters for SHA-256.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception impossible) {
            return "?";
        }
    }

    /** Selftest of the document logic on made-up documents - returns the failures. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        JsonObject ssj = JsonParser.parseString("{\"groupName\":\"supersaiyan\",\"forms\":{\"supersaiyan\":{\"strMultiplier\":5.7}}}").getAsJsonObject();
        // The stack document and the subfolder document must both be ignored for the saiyan
        // prefix, so exactly 1 is expected.
        Map<String, JsonObject> docs = Map.of(
                "races/saiyan/forms/supersaiyan.json", ssj,
                "stack/kaioken.json", ssj,
                "races/saiyan/forms/sub/x.json", ssj);
        Map<String, JsonObject> forms = new HashMap<>();
        JsonObject dmzOwn = JsonParser.parseString("{\"forms\":{\"supersaiyanmastered\":{\"strMultiplier\":1.85}}}").getAsJsonObject();
        forms.put("supersaiyan", dmzOwn);
        forms.put("oozaru", dmzOwn);
        if (apply("races/saiyan/forms/", docs, forms, j -> j) != 1
                // the group is replaced as a whole - nothing of the old one survives
                || forms.get("supersaiyan").getAsJsonObject("forms").has("supersaiyanmastered")
                // a group Overhaul does not name stays untouched
                || forms.get("oozaru") != dmzOwn) {
            wrong.add("Overhaul's document does not replace exactly its own group, or reached a group it does not name");
        }
        // idempotence: a second pass changes nothing - never a double scale.
        Map<String, JsonObject> again = new HashMap<>(forms);
        apply("races/saiyan/forms/", docs, again, j -> j);
        if (again.get("supersaiyan").getAsJsonObject("forms").getAsJsonObject("supersaiyan")
                .get("strMultiplier").getAsDouble() != 5.7) {
            wrong.add("Overhaul's defaults applied twice are not the same as once (double scale)");
        }
        if (apply("races/human/forms/", docs, new HashMap<>(), j -> j) != 0) {
            wrong.add("Overhaul's saiyan document reached another race");
        }
        // the switch: forms Overhaul or DragonMineZ name are replaced or dropped, other forms and
        // the config version stay.
        JsonObject old = JsonParser.parseString("{\"configVersion\":\"2.2.0\",\"forms\":{\"oozaru\":{\"strMultiplier\":1.25},\"supersaiyan4fp\":{\"strMultiplier\":4.62},\"giant\":{\"strMultiplier\":2.15}}}").getAsJsonObject();
        JsonObject oh = JsonParser.parseString("{\"forms\":{\"oozaru\":{\"strMultiplier\":2.9}}}").getAsJsonObject();
        // Expected: oozaru at 2.9 from Overhaul, supersaiyan4fp kept, giant dropped as a
        // DragonMineZ name, configVersion still 2.2.0.
        JsonObject merged = merge(old, oh, Set.of("oozaru", "giant"), Set.of("oozaru"));
        JsonObject mf = merged.getAsJsonObject("forms");
        if (mf.getAsJsonObject("oozaru").get("strMultiplier").getAsDouble() != 2.9
                || !mf.has("supersaiyan4fp") || mf.has("giant")
                || !"2.2.0".equals(merged.get("configVersion").getAsString())) {
            wrong.add("the switch lost our addition, kept a form Overhaul dropped, or changed the config version");
        }
        // The index holds a blank line, a non-json entry and a document that is missing; only
        // a.json may come back.
        Map<String, JsonObject> read = read(p -> p.equals("index.txt")
                ? "a.json\n\nb.txt\nmissing.json\n" : p.equals("a.json") ? "{}" : null);
        if (read.size() != 1 || !read.containsKey("a.json")) {
            wrong.add("Overhaul's index is not read the way Overhaul reads it");
        }
        if (!target("stack/kaioken.json").equals("forms/kaioken.json")
                || !target("races/human/forms/x.json").equals("races/human/forms/x.json")) {
            wrong.add("Overhaul's stack documents are not placed in DragonMineZ' forms folder");
        }
        return wrong;
    }
}
