/*
 * Copies a fixed list of JSON form files from the classpath overlay into a configuration tree,
 * then edits named entries of existing form and character files in place. install is the single
 * path through the class: it stores the refresh flag and owned-file set in static fields that
 * installMissing reads, then runs installation, progression repair, retirements and price defaults
 * in a fixed order, and finally FormProfileMigration.apply, so the migration sees everything
 * written before it. Each editor parses a file with Gson and edits the JsonObject tree through the
 * object and array helpers. It writes the file back pretty-printed only when something changed,
 * bumping a counter in a shared MutableResult. A target that does not parse goes through
 * unreadable and is not written. The counters plus the migration's figures become the returned
 * Result.
 */
package com.nornelio.dmzsparking.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs the bundled form files into the DMZ configuration directory when they
 * are missing, merges our forms into existing files, repairs known progression
 * gaps and fills in form skill prices without replacing usable values.
 *
 * <p>Last, the balance profile is applied through {@link FormProfileMigration}.</p>
 */
public final class SparkingFormInstaller {

    /**
     * Wraps BUNDLED in an unmodifiable List.of view, so callers get the same names and order that
     * bundleHash digests but cannot change them.
     */
    public static List<String> bundledFiles() {
        return List.of(BUNDLED);
    }

    /**
     * Pretty printing means every file this class rewrites comes out indented, whatever its layout
     * was before.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * readResource concatenates this prefix with a relative name directly, so the trailing slash
     * is required.
     */
    private static final String RESOURCE_ROOT = "data/dmzsparking/dmz_config_overlay/";

    /**
     * Static helpers only; no instances.
     */
    private SparkingFormInstaller() {}

    /** Every bundled overlay file, relative to {@link #RESOURCE_ROOT}. */
    private static final String[] BUNDLED = {
            "forms/frostgodforms.json", "forms/ultraego.json", "forms/ultrainstinct.json",
            "forms/friezabiodata.json", "forms/piccolobiodata.json",
            "races/saiyan/forms/beastforms.json", "races/saiyan/forms/godforms.json",
            "races/saiyan/forms/evildivineforms.json",
            "races/namekian/forms/divineforms.json",
            "races/bioandroid/forms/cellmax.json",
            "races/bioandroid/forms/biogodforms.json"};

    /**
     * First 16 hex digits of a SHA-256 over the content of every bundled file;
     * empty when it cannot be computed.
     */
    static String bundleHash(ClassLoader loader) {
        // The digest is fed every bundled file in BUNDLED order with no separators, so reordering
        // the array changes the hash even when no content changes.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String name : BUNDLED) {
                digest.update(readResource(loader, name));
            }
            StringBuilder out = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits; a negative byte such
            // as -1 formats as "ff". The 64 characters are cut to 16, which is the first 8 bytes.
            for (byte b : digest.digest()) {
                out.append(String.format("%02x", b));
            }
            return out.substring(0, 16);
        } catch (Exception unavailable) {
            // Any exception ends up here, including the IOException readResource throws for a
            // bundled file absent from the classpath.
            DMZSparking.LOGGER.warn("[SparkingFormInstaller] recovering from {}", unavailable.toString());
            return "";
        }
    }

    /**
     * Copied from install's refreshOwn argument. When true, installMissing also merges bundled
     * fields into files already listed in owned.
     */
    private static boolean refresh;
    /**
     * Resource names of the bundled files already counted as ours; set by
     * install().
     */
    private static java.util.Set<String> owned = Set.of();

    /**
     * Same as the five-argument install, with the profile taken from
     * SparkingServerConfig.balanceProfile().
     */
    static Result install(Path dmzRoot, ClassLoader loader, boolean refreshOwn,
                               java.util.Set<String> ownedFiles) throws IOException {
        return install(dmzRoot, loader, refreshOwn, ownedFiles,
                SparkingServerConfig.balanceProfile());
    }

    /**
     * Every step below is guarded separately and opens its files again, so a later step reads what
     * an earlier one wrote. An IOException from a missing or malformed bundled resource, or from a
     * failed write, ends the run and skips the steps after it, including the profile migration.
     */
    public static Result install(Path dmzRoot, ClassLoader loader, boolean refreshOwn,
                               java.util.Set<String> ownedFiles, String profile) throws IOException {
        // Both static fields are set before any step because installMissing reads them instead of
        // taking them as parameters; each call replaces the values of the previous one.
        refresh = refreshOwn;
        owned = ownedFiles;
        // One accumulator is shared by all the steps. Its three counters are summed into the
        // Result at the end.
        MutableResult result = new MutableResult();

        // Bundled form files are installed when they are absent.
        if (!NoeaCompat.skip("frostgodforms")) {
            // A file is installed or merged only when NoeaCompat.skip returns false for its key. A
            // skipped key leaves that file untouched by the install step.
            installMissing(loader, "forms/frostgodforms.json", dmzRoot.resolve("forms/frostgodforms.json"), result);
        }
        if (!NoeaCompat.skip("ultraego")) {
            installMissing(loader, "forms/ultraego.json", dmzRoot.resolve("forms/ultraego.json"), result);
        }
        if (!NoeaCompat.skip("ultrainstinct")) {
            installMissing(loader, "forms/ultrainstinct.json", dmzRoot.resolve("forms/ultrainstinct.json"), result);
        }
        if (!NoeaCompat.skip("beastforms")) {
            installMissing(loader, "races/saiyan/forms/beastforms.json", dmzRoot.resolve("races/saiyan/forms/beastforms.json"), result);
        }
        if (!NoeaCompat.skip("godforms")) {
            installMissing(loader, "races/saiyan/forms/godforms.json", dmzRoot.resolve("races/saiyan/forms/godforms.json"), result);
        }
        if (!NoeaCompat.skip("evildivineforms")) {
            installMissing(loader, "races/saiyan/forms/evildivineforms.json", dmzRoot.resolve("races/saiyan/forms/evildivineforms.json"), result);
        }
        if (!NoeaCompat.skip("friezabiodata")) {
            installMissing(loader, "forms/friezabiodata.json", dmzRoot.resolve("forms/friezabiodata.json"), result);
        }
        // Progression repair: forms whose mastery rates are all 0 earn mastery
        // again, and the follow-up form's gate moves to 25 when it still holds
        // one of the values we shipped. Other gates are not touched.
        if (!NoeaCompat.skip("frostgodforms"))
            repairGoldBlackLine(dmzRoot.resolve("forms/frostgodforms.json"),
                    "golden", "black", new double[] {49.2, 0}, result);
        // Each gate array holds the shipped gate and 0. Because 0 is listed, a follow-up form
        // whose unlockOnMastery is 0 also moves to 25. A missing gate reads as -1 and matches
        // neither value.
        if (!NoeaCompat.skip("friezabiodata"))
            repairGoldBlackLine(dmzRoot.resolve("forms/friezabiodata.json"),
                    "goldenbioandroid", "blackbioandroid", new double[] {39.6, 0}, result);
        // This repair runs before piccolobiodata.json is installed further down. On a tree without
        // the file it returns at once, and the freshly installed bundle copy is not repaired in
        // this run.
        if (!NoeaCompat.skip("piccolobiodata"))
            repairGoldBlackLine(dmzRoot.resolve("forms/piccolobiodata.json"),
                    "orangebioandroid", "orangegiantbioandroid", new double[] {42.0, 0}, result);
        if (!NoeaCompat.skip("ultrainstinct"))
            repairGoldBlackLine(dmzRoot.resolve("forms/ultrainstinct.json"),
                    "sign", "mastered", new double[] {23.5, 0}, result);
        if (!NoeaCompat.skip("ultraego"))
            repairGoldBlackLine(dmzRoot.resolve("forms/ultraego.json"),
                    "sign", "mastered", new double[] {23.5, 0}, result);
        // Namekian divine line, rung by rung.
        if (!NoeaCompat.skip("divineforms")) {
            // The four rungs share one file, and each call reads and writes it again. A form can
            // be the follow-up of one rung and the first form of the next; once its rates are
            // non-zero, the later call leaves them alone.
            Path divine = dmzRoot.resolve("races/namekian/forms/divineforms.json");
            repairGoldBlackLine(divine, "supernamekian", "potentialunleashed",
                    new double[] {30.0, 0}, result);
            repairGoldBlackLine(divine, "potentialunleashed", "golden",
                    new double[] {34.8, 0}, result);
            repairGoldBlackLine(divine, "golden", "awakenedgoldengiant",
                    new double[] {44.4, 0}, result);
            repairGoldBlackLine(divine, "awakenedgoldengiant", "supernamekiangod",
                    new double[] {52.0, 0}, result);
        }
        // This warning runs only when frostgodforms is skipped. In that case the file is only read
        // and reported on, never edited.
        if (NoeaCompat.skip("frostgodforms")) {
            warnNoeaDeadEnd(dmzRoot.resolve("forms/frostgodforms.json"), "golden", "black");
        }

        // The namekiandivine skill is retired; its price entry is removed.
        retireFormSkill(dmzRoot.resolve("races/namekian/character.json"), "namekiandivine", result);

        // piccolobiodata moved from races/bioandroid/forms to forms: the old file
        // and its price entry are removed before the new file is installed.
        if (!NoeaCompat.skip("piccolobiodata")) {
            // Shares the piccolobiodata guard with the install below and runs first. The file at
            // the old path is therefore deleted before the new path is filled.
            retirePreviousLocation(dmzRoot, result);
        }
        if (!NoeaCompat.skip("piccolobiodata")) {
            installMissing(loader, "forms/piccolobiodata.json", dmzRoot.resolve("forms/piccolobiodata.json"), result);
        }
        if (!NoeaCompat.skip("divineforms")) {
            installMissing(loader, "races/namekian/forms/divineforms.json", dmzRoot.resolve("races/namekian/forms/divineforms.json"), result);
        }

        // Cell Max has its own file.
        installMissing(loader, "races/bioandroid/forms/cellmax.json", dmzRoot.resolve("races/bioandroid/forms/cellmax.json"), result);
        // Cell Max leaves bioevolution.json and can no longer be bought.
        retireCellMax(dmzRoot, result);
        // The Cell Max steps have no NoeaCompat guard. cellmax.json is installed just before
        // retireCellMax, which reads it as the destination for the moved form. The price lock then
        // sees the entry retireCellMax may already have adjusted.
        ensureCellMaxPrice(dmzRoot.resolve("races/bioandroid/character.json"), result);
        // biogodforms.json must be in place before migrateGodLineFirstShape, which reads it and
        // compares it with the bundled copy.
        installMissing(loader, "races/bioandroid/forms/biogodforms.json", dmzRoot.resolve("races/bioandroid/forms/biogodforms.json"), result);
        migrateGodLineFirstShape(loader, dmzRoot, result);
        // This Bio-Android godforms default has no NoeaCompat guard, unlike the race price calls
        // below.
        ensurePrices(dmzRoot.resolve("races/bioandroid/character.json"), "godforms",
                false, List.of(160_000, 1_000_000), result);
        // Golden and Black cannot be combined with the second and third evolution forms.
        if (!NoeaCompat.skip("frostgodforms")) {
            // Names are group-qualified ("evolutionforms.second"), the same form-reference shape
            // the move of Cell Max uses.
            patchIncompatible(dmzRoot.resolve("forms/frostgodforms.json"),
                    List.of("golden", "black"), List.of("evolutionforms.second", "evolutionforms.third"), result);
        }
        // Prices: missing or unusable entries get our defaults.
        if (!NoeaCompat.skip("superforms")) {
            // Each ensurePrices call keeps usable existing prices and fills only missing or
            // unusable slots, by index, from its list.
            ensurePrices(dmzRoot.resolve("races/bioandroid/character.json"),
                    "superforms", false, List.of(26_000, 57_000, 88_000, 125_000), result);
        }
        if (!NoeaCompat.skip("superforms")) {
            ensurePrices(dmzRoot.resolve("races/namekian/character.json"),
                    "superforms", false, List.of(23_000, 47_000, 78_000, 117_000, 220_000), result);
        }
        // One path is reused because four separate ensurePrices calls edit the same Saiyan
        // character file, each reading it afresh.
        Path saiyan = dmzRoot.resolve("races/saiyan/character.json");
        // A default of -1 leaves that level's price as it is.
        if (!NoeaCompat.skip("legendaryforms")) {
            // Example: existing legendaryforms prices [1000] becomes [1000, -1, -1, 1500000,
            // 5000000]. The -1 slots are appended as is and later never replaced, since a negative
            // default disables replacement.
            ensurePrices(saiyan, "legendaryforms", false,
                    List.of(-1, -1, -1, 1_500_000, 5_000_000), result);
        }
        if (!NoeaCompat.skip("superforms")) {
            ensurePrices(saiyan, "superforms", false,
                    List.of(13_000, 21_000, 31_000, 42_000, 52_000, 65_000, 78_000, 104_000, 150_000, 250_000), result);
        }
        if (!NoeaCompat.skip("godforms")) {
            ensurePrices(saiyan, "godforms", false,
                    List.of(80_000, 160_000, 320_000, 1_000_000), result);
        }
        if (!NoeaCompat.skip("godforms")) {
            ensurePrices(dmzRoot.resolve("races/namekian/character.json"),
                    "godforms", false, List.of(80_000, 160_000, 320_000, 1_000_000), result);
        }
        if (!NoeaCompat.skip("evildivineforms")) {
            ensurePrices(saiyan, "evildivineforms", false,
                    List.of(200_000, 400_000, 800_000, 1_500_000), result);
        }
        if (!NoeaCompat.skip("beastforms")) {
            // true is written only when the entry has no buyFromMaster key yet; an existing value
            // is kept.
            ensurePrices(saiyan, "beastforms", true, List.of(650_000), result);
        }

        // Last: the balance migration. Runs after the installations above, so it
        // also sees the files just installed or merged.
        FormProfileMigration.Result migrated = FormProfileMigration.apply(dmzRoot, loader, profile);
        // migratedForms is the migration's update count, and editedForms carries its list of
        // edited names unchanged.
        return new Result(result.installed, result.merged, result.characters,
                migrated.updated(), migrated.editedNames());
    }

    /** Mastery rates a repaired form gets, in the order of {@link #MASTERY_RATE_FIELDS}. */
    private static final double[] DMZ_MASTERY_RATES =
            {0.04d, 0.04d, 0.006d};

    /**
     * Absent files are installed verbatim. An existing file gets our missing forms
     * and fields merged in when refreshing or when it is not yet counted as ours.
     */
    private static void installMissing(ClassLoader loader, String resourceName, Path target,
                                       MutableResult result) throws IOException {
        // Three cases: an absent file is written from the jar; an existing file is merged when
        // refresh is set or the file is not in owned; an existing owned file without refresh is
        // left untouched.
        if (Files.isRegularFile(target)) {
            // Ownership is keyed by resource name, such as "forms/ultraego.json", not by the
            // target path.
            boolean takeOver = !owned.contains(resourceName);
            if (refresh || takeOver) {
                // A null form filter means every bundled form in this class's namespace is
                // considered. merged rises only when refreshInto actually wrote the file.
                if (refreshInto(loader, resourceName, target, null)) {
                    result.merged++;
                }
                if (takeOver) {
                    // The self-test flag that quiets unreadable files also lowers this take-over
                    // message to debug level.
                    if (quietUnreadable) {
                        DMZSparking.LOGGER.debug("[Forms] {} was not ours - merged (self-test).", resourceName);
                    } else {
                        DMZSparking.LOGGER.info("[Forms] {} was not ours - our forms merged into it, because Dragon Block Noea is gone or the group is ours again.", resourceName);
                    }
                }
                // Returning here means an existing file is never overwritten with the bundled
                // bytes, even when the merge changed nothing.
                return;
            }
        }
        // Checked again because the branch above can fall through for an existing owned file
        // without refresh. Here the file exists, so nothing is done.
        if (!Files.isRegularFile(target)) {
            // readResource throws IOException when the name is absent from the classpath, which
            // ends install.
            byte[] bundled = readResource(loader, resourceName);
            // Race files sit several folders deep, so any missing parent folders are created
            // before the bundled bytes are written unchanged.
            Files.createDirectories(target.getParent());
            Files.write(target, bundled);
            result.installed++;
        }
    }

    private static void mergeForms(ClassLoader loader, String resourceName, Path target,
                                   List<String> ownedForms, MutableResult result) throws IOException {
        byte[] bundled = readResource(loader, resourceName);
        if (!Files.isRegularFile(target)) {
            Files.createDirectories(target.getParent());
            Files.write(target, bundled);
            result.installed++;
            return;
        }
        JsonObject source = parseObject(bundled, resourceName);
        JsonObject current;
        try {
            current = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is, nothing merged or migrated there: {}", target, broken.toString());
            return;
        }
        JsonObject sourceForms = object(source, "forms");
        JsonObject currentForms = object(current, "forms");
        boolean changed = false;
        for (String form : ownedForms) {
            if (!sourceForms.has(form)) {
                continue;
            }
            // Missing forms are added; existing ones only get missing fields,
            // and only when refreshing.
            if (!currentForms.has(form)) {
                currentForms.add(form, sourceForms.get(form).deepCopy());
                changed = true;
            } else if (refresh) {
                changed |= refreshForm(sourceForms.getAsJsonObject(form),
                        currentForms.getAsJsonObject(form));
            }
        }
        changed |= copyMissingString(source, current, "groupName");
        changed |= copyMissingString(source, current, "formType");
        if (changed) {
            writeJson(target, current);
            result.merged++;
        }
    }

    /**
     * Moves Cell Max from bioevolution.json into cellmax.json with every field it
     * had, locks the fifth Bio-Evolution price when it is one of our values and
     * makes Orange Giant Bio-Android incompatible with Cell Max.
     */
    private static void retireCellMax(Path dmzRoot, MutableResult result) throws IOException {
        Path bio = dmzRoot.resolve("races/bioandroid/forms/bioevolution.json");
        // Without bioevolution.json there is nothing to move, and the price and incompatibility
        // steps below still run.
        if (Files.isRegularFile(bio)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(bio, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject forms = object(root, "forms");
                // The move runs once: after the key is removed from bioevolution.json, later runs
                // find nothing here.
                if (forms.has("corruptedgiant") && forms.get("corruptedgiant").isJsonObject()) {
                    // Copied with all its fields; only its place in the tree changes:
                    // a side branch off Perfect Cell that stacks with nothing.
                    JsonObject moved = forms.getAsJsonObject("corruptedgiant").deepCopy();
                    // The name field is set to the map key explicitly, so the moved entry names
                    // itself whatever the old one held.
                    moved.addProperty("name", "corruptedgiant");
                    moved.addProperty("unlockOnSkillLevel", 1);
                    moved.addProperty("formRequisite", "bioevolution.perfect");
                    moved.addProperty("formRequisiteType", "all");
                    moved.addProperty("unlockOnMastery", 50.0);
                    moved.addProperty("formStackable", false);
                    moved.add("incompatibleWith", new JsonArray());
                    Path home = dmzRoot.resolve("races/bioandroid/forms/cellmax.json");
                    // cellmax.json is expected to exist here, because install writes it just
                    // before this call. A read failure is an IOException, which this catch does
                    // not take, so it leaves install.
                    JsonObject homeRoot = JsonParser.parseString(Files.readString(home, StandardCharsets.UTF_8)).getAsJsonObject();
                    // An existing corruptedgiant entry in cellmax.json is replaced by the moved
                    // copy.
                    object(homeRoot, "forms").add("corruptedgiant", moved);
                    // cellmax.json is written before the form is removed from bioevolution.json. A
                    // failure between the two writes leaves the form in both files rather than in
                    // neither.
                    writeJson(home, homeRoot);
                    forms.remove("corruptedgiant");
                    writeJson(bio, root);
                    result.merged++;
                    DMZSparking.LOGGER.info("[Forms] Cell Max moved from bioevolution.json into cellmax.json with every field it had - a side branch off Perfect Cell now, stacking with nothing.");
                }
            } catch (RuntimeException broken) {
                unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", bio, broken.toString());
            }
        }
        // The fifth Bio-Evolution price is locked at Integer.MAX_VALUE when it is
        // one of our values; other values are warned about and left alone.
        Path character = dmzRoot.resolve("races/bioandroid/character.json");
        if (Files.isRegularFile(character)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(character, StandardCharsets.UTF_8)).getAsJsonObject();
                // The superforms entry is accepted in the object shape with a prices array or as a
                // bare array; anything else yields null and this step does nothing. An object
                // without prices gets an empty array, which fails the size check.
                JsonElement entry = object(root, "formSkillsCosts").get("superforms");
                JsonArray prices = entry == null ? null
                        : entry.isJsonObject() ? array(entry.getAsJsonObject(), "prices")
                        : entry.isJsonArray() ? entry.getAsJsonArray() : null;
                // Only a list of exactly five prices is treated as the Bio-Evolution line this
                // lock applies to.
                if (prices != null && prices.size() == 5) {
                    JsonElement fifth = prices.get(4);
                    // Example: [26000, 57000, 88000, 125000, 300000] counts as ours, and its fifth
                    // slot becomes 2147483647. A null or -1 fifth slot is locked the same way.
                    boolean ours = fifth.isJsonNull()
                            || (fifth.isJsonPrimitive() && fifth.getAsJsonPrimitive().isNumber()
                                && (fifth.getAsInt() == 300_000 || fifth.getAsInt() == -1));
                    if (ours) {
                        prices.set(4, new JsonPrimitive(Integer.MAX_VALUE));
                        writeJson(character, root);
                        result.characters++;
                        DMZSparking.LOGGER.info("[Forms] The fifth Bio-Evolution price (Cell Max, 300000 TP) is locked now: nobody buys it any more, Cell Max comes by wish; who had it keeps it.");
                    } else if (fifth.getAsInt() != Integer.MAX_VALUE) {
                        DMZSparking.LOGGER.warn("[Forms] races/bioandroid/character.json prices a fifth Bio-Evolution level at {} - not our value, left alone. It buys nothing any more: Cell Max comes by wish.", fifth);
                    }
                }
            } catch (RuntimeException broken) {
                unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", character, broken.toString());
            }
        }
        // An empty or missing incompatibleWith list gets Cell Max; an edited list is left alone.
        Path piccolo = dmzRoot.resolve("forms/piccolobiodata.json");
        if (Files.isRegularFile(piccolo)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(piccolo, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonElement giant = object(root, "forms").get("orangegiantbioandroid");
                if (giant != null && giant.isJsonObject()) {
                    JsonElement list = giant.getAsJsonObject().get("incompatibleWith");
                    // A group-qualified form reference: the cellmax file group and the
                    // corruptedgiant form.
                    String target = "cellmax.corruptedgiant";
                    // A missing, non-array or empty list is replaced with the single Cell Max
                    // reference. A list that already contains it is left silently, and any other
                    // list only produces a warning.
                    if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
                        JsonArray fresh = new JsonArray();
                        fresh.add(target);
                        giant.getAsJsonObject().add("incompatibleWith", fresh);
                        writeJson(piccolo, root);
                        result.merged++;
                        DMZSparking.LOGGER.info("[Forms] Orange Giant Bio-Android is incompatible with Cell Max now - no two giants on one body.");
                    } else if (!list.getAsJsonArray().contains(new JsonPrimitive(target))) {
                        DMZSparking.LOGGER.warn("[Forms] Orange Giant Bio-Android has an edited incompatibleWith list without {} - left alone.", target);
                    }
                }
            } catch (RuntimeException broken) {
                unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", piccolo, broken.toString());
            }
        }
    }

    /**
     * The cellmax skill gets buyFromMaster and a single locked price
     * (Integer.MAX_VALUE). A price that is not one of our values is warned about
     * and left alone.
     */
    private static void ensureCellMaxPrice(Path characterPath, MutableResult result) throws IOException {
        if (!Files.isRegularFile(characterPath)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", characterPath, broken.toString());
            return;
        }
        JsonObject costs = object(root, "formSkillsCosts");
        JsonElement existing = costs.get("cellmax");
        // Only an existing object entry is inspected. An absent entry, or one in another shape
        // such as a bare array, falls through and is replaced by the canonical entry below.
        if (existing != null && existing.isJsonObject()) {
            // array() attaches an empty prices array when it is missing, and that empty array then
            // counts as one of our placeholder shapes.
            JsonArray prices = array(existing.getAsJsonObject(), "prices");
            boolean locked = prices.size() == 1
                    && prices.get(0).isJsonPrimitive() && prices.get(0).getAsJsonPrimitive().isNumber()
                    && prices.get(0).getAsInt() == Integer.MAX_VALUE;
            // buyFromMaster must be present and true. Together with a lone Integer.MAX_VALUE
            // price, the entry is already correct and nothing is written.
            boolean master = existing.getAsJsonObject().has("buyFromMaster")
                    && existing.getAsJsonObject().get("buyFromMaster").getAsBoolean();
            if (locked && master) {
                return;
            }
            // Our placeholder shapes get corrected (empty, null, -1, or the lock
            // without buyFromMaster); anything else stays untouched.
            boolean oneOfOurs = prices.isEmpty()
                    || (prices.size() == 1 && (prices.get(0).isJsonNull()
                        || (prices.get(0).isJsonPrimitive() && prices.get(0).getAsJsonPrimitive().isNumber()
                            && (prices.get(0).getAsInt() == -1
                                || prices.get(0).getAsInt() == Integer.MAX_VALUE))));
            // Examples: [], [null], [-1], or [2147483647] without buyFromMaster are rewritten.
            // [500000], or two prices, are reported and kept.
            if (!oneOfOurs) {
                DMZSparking.LOGGER.warn("[Forms] races/bioandroid/character.json prices the cellmax skill at {} - not one of our values, left alone. Cell Max is meant to come by wish only.", prices);
                return;
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("buyFromMaster", true);
        JsonArray prices = new JsonArray();
        prices.add(Integer.MAX_VALUE);
        entry.add("prices", prices);
        // The whole cellmax entry is replaced, so any other keys it held are dropped.
        costs.add("cellmax", entry);
        writeJson(characterPath, root);
        result.characters++;
        DMZSparking.LOGGER.info("[Forms] The cellmax skill is master-only with a locked price - nobody buys it, the wish sets it.");
    }

    /**
     * Brings our earlier shapes of perfectgod and perfectblue, recognised by their
     * body colours, back in line with the bundle. Balance fields are left alone.
     */
    private static void migrateGodLineFirstShape(ClassLoader loader, Path dmzRoot, MutableResult result) throws IOException {
        // Runs after biogodforms.json was installed or merged, so both sides of the comparison are
        // normally present.
        Path file = dmzRoot.resolve("races/bioandroid/forms/biogodforms.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", file, broken.toString());
            return;
        }
        // The bundled copy is parsed from the jar. If it is malformed, parseObject throws an
        // IOException that ends install.
        JsonObject bundled = object(parseObject(readResource(loader, "races/bioandroid/forms/biogodforms.json"),
                "races/bioandroid/forms/biogodforms.json"), "forms");
        JsonObject forms = object(root, "forms");
        // Balance fields are not copied from the bundle.
        java.util.Set<String> balance = java.util.Set.of(FormProfileMigration.FIELDS);
        // Our shapes: form name, bodyColor1, and two accepted bodyColor2 values.
        String[][] ours = {
                {"perfectgod", "#DD002A", "#D9463A", "#B0122F"},
                {"perfectblue", "#1AB4BB", "#4FBFEF", "#0F7F8A"}};
        // A single write covers both god forms.
        boolean changed = false;
        for (String[] shape : ours) {
            JsonElement e = forms.get(shape[0]);
            JsonElement fresh = bundled.get(shape[0]);
            // A form is skipped when it is missing on either side or is not an object.
            if (e == null || !e.isJsonObject() || fresh == null || !fresh.isJsonObject()) {
                continue;
            }
            JsonObject form = e.getAsJsonObject();
            // A missing colour becomes the empty string, which matches no listed value, so that
            // colour cannot mark the form as ours.
            String c1 = form.has("bodyColor1") ? form.get("bodyColor1").getAsString() : "";
            String c2 = form.has("bodyColor2") ? form.get("bodyColor2").getAsString() : "";
            // One matching colour is enough, compared case-insensitively. For example, perfectgod
            // whose bodyColor2 is "#b0122f" qualifies even when bodyColor1 was edited.
            boolean isOurs = shape[1].equalsIgnoreCase(c1)
                    || shape[2].equalsIgnoreCase(c2) || shape[3].equalsIgnoreCase(c2);
            if (!isOurs) {
                continue;
            }
            // Every bundled field except the names in FormProfileMigration.FIELDS overwrites the
            // standing value when they differ. Fields that only the standing form has are kept.
            for (Map.Entry<String, JsonElement> f : fresh.getAsJsonObject().entrySet()) {
                if (balance.contains(f.getKey())) {
                    continue;
                }
                // JsonElement equality is structural. An absent field gives null, which never
                // equals the bundled value, so the field is added.
                if (!f.getValue().equals(form.get(f.getKey()))) {
                    form.add(f.getKey(), f.getValue().deepCopy());
                    changed = true;
                }
            }
        }
        if (changed) {
            writeJson(file, root);
            result.merged++;
            DMZSparking.LOGGER.info("[Forms] The Bio-Android god line follows the bundle again: Genome's colours, white face, Ultra Perfect size, gate at 100 %.");
        }
    }

    /** Mastery on the first form that a repaired follow-up form requires. */
    public static final double BLACK_GATE = 25.0;

    /**
     * Read by unreadable and installMissing to lower log levels to debug. volatile makes a value
     * set on one thread visible to an install running on another.
     */
    public static volatile boolean quietUnreadable;

    /**
     * golden is the first form of a line, black the follow-up that requires mastery on it, and
     * ourGates the gate values treated as shipped. Rates are repaired first, then the follow-up's
     * gate, and all notes go into one log line.
     */
    private static void repairGoldBlackLine(Path file, String golden, String black,
                                            double[] ourGates, MutableResult result) throws IOException {
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", file, broken.toString());
            return;
        }
        JsonObject forms = object(root, "forms");
        boolean changed = false;
        List<String> notes = new ArrayList<>();
        // Both forms of the line earn mastery again when all their rates are 0.
        for (String name : new String[] {golden, black}) {
            JsonElement e = forms.get(name);
            if (e == null || !e.isJsonObject()) {
                continue;
            }
            JsonObject form = e.getAsJsonObject();
            if (!ratesAllZero(form)) {
                continue;
            }
            for (int i = 0; i < MASTERY_RATE_FIELDS.length; i++) {
                // Values pair with field names by index: 0.04 per hit dealt, 0.04 per hit
                // received, 0.006 passive.
                form.addProperty(MASTERY_RATE_FIELDS[i], DMZ_MASTERY_RATES[i]);
            }
            notes.add(name + " earns mastery again");
            changed = true;
        }
        JsonElement b = forms.get(black);
        if (b != null && b.isJsonObject()) {
            JsonObject form = b.getAsJsonObject();
            // A missing or non-primitive gate reads as -1, which matches none of the gate arrays
            // passed by install.
            double gate = form.has("unlockOnMastery") && form.get("unlockOnMastery").isJsonPrimitive()
                    ? form.get("unlockOnMastery").getAsDouble() : -1;
            boolean ours = false;
            // Doubles are compared within 0.001. Example: with ourGates {49.2, 0}, a gate of 49.2
            // or 0 counts as shipped, and 30.5 does not.
            for (double g : ourGates) {
                ours |= Math.abs(gate - g) < 0.001;
            }
            // The second test skips the write when the gate already equals BLACK_GATE.
            if (ours && Math.abs(gate - BLACK_GATE) >= 0.001) {
                form.addProperty("unlockOnMastery", BLACK_GATE);
                // A missing or blank requisite becomes the file's groupName, a dot, and the first
                // form's key, so the new gate refers to the right form.
                if (!form.has("formRequisite") || form.get("formRequisite").getAsString().isBlank()) {
                    form.addProperty("formRequisite", root.get("groupName").getAsString() + "." + golden);
                }
                notes.add(black + " now needs 25 mastery on " + golden + " (was " + gate + ")");
                changed = true;
            }
        }
        if (changed) {
            writeJson(file, root);
            result.merged++;
            // One info line per file, with the notes joined by "; ".
            DMZSparking.LOGGER.info("[Forms] {}: {}.", file.getFileName(), String.join("; ", notes));
        }
    }

    /**
     * For a file NoeaBosses owns: only warns when the first form earns no mastery
     * while the second form requires mastery on it. The file is not changed.
     */
    private static void warnNoeaDeadEnd(Path file, String golden, String black) {
        // Reports only. The file is read but never written, whatever it contains.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonObject forms = object(JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject(), "forms");
            JsonElement g = forms.get(golden);
            JsonElement b = forms.get(black);
            if (g == null || b == null || !g.isJsonObject() || !b.isJsonObject()) {
                return;
            }
            // A missing gate reads as 0, and 0 produces no warning.
            double gate = b.getAsJsonObject().has("unlockOnMastery")
                    ? b.getAsJsonObject().get("unlockOnMastery").getAsDouble() : 0;
            if (ratesAllZero(g.getAsJsonObject()) && gate > 0) {
                DMZSparking.LOGGER.warn("[Forms] NoeaBosses owns {}, but {} cannot gain mastery (rates 0/0/0) while {} requires {} on it. Players cannot reach {} without commands - update or repair the NoeaBosses configuration.",
                        file.getFileName(), golden, black, gate, black);
            }
        } catch (IOException | RuntimeException unreadable) {
            // Any read or parse problem is logged at debug level only, because this check just
            // advises.
            DMZSparking.LOGGER.debug("[Forms] could not read {} for the Noea check: {}", file, unreadable.toString());
        }
    }

    /**
     * Order matters: DMZ_MASTERY_RATES supplies the value for each name at the same index.
     */
    private static final String[] MASTERY_RATE_FIELDS = {
            "masteryPerHitDealt", "masteryPerHitReceived", "passiveMasteryEveryFiveSeconds"};

    /**
     * A missing or non-primitive rate field returns false. A form lacking any of the three fields
     * is therefore never treated as a dead end or repaired.
     */
    private static boolean ratesAllZero(JsonObject form) {
        for (String field : MASTERY_RATE_FIELDS) {
            if (!form.has(field) || !form.get(field).isJsonPrimitive()
                    || form.get(field).getAsDouble() != 0) {
                return false;
            }
        }
        return true;
    }

    /** Removes a retired form skill from the formSkillsCosts price list. */
    private static void retireFormSkill(Path characterPath, String skill, MutableResult result) throws IOException {
        if (!Files.isRegularFile(characterPath)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", characterPath, broken.toString());
            return;
        }
        JsonObject costs = object(root, "formSkillsCosts");
        // Without the entry nothing is written, so repeated runs leave the file alone.
        if (!costs.has(skill)) {
            return;
        }
        costs.remove(skill);
        writeJson(characterPath, root);
        result.characters++;
        DMZSparking.LOGGER.info("[Forms] {}: retired form skill '{}' removed from the price list.",
                characterPath.getFileName(), skill);
    }

    /**
     * Deletes piccolobiodata.json from its previous location under
     * races/bioandroid/forms and removes its price entry from the Bio-Android
     * character file.
     */
    private static void retirePreviousLocation(Path dmzRoot, MutableResult result)
            throws IOException {
        // Deleting the old copy is counted under merged form files, not under character files.
        Path outdated = dmzRoot.resolve("races/bioandroid/forms/piccolobiodata.json");
        if (Files.isRegularFile(outdated)) {
            Files.delete(outdated);
            result.merged++;
        }
        Path characterFile = dmzRoot.resolve("races/bioandroid/character.json");
        if (Files.isRegularFile(characterFile)) {
            try {
                JsonObject root = JsonParser.parseString(
                        Files.readString(characterFile, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject costs = object(root, "formSkillsCosts");
                if (costs.has("piccolobiodata")) {
                    costs.remove("piccolobiodata");
                    writeJson(characterFile, root);
                    result.characters++;
                }
            } catch (RuntimeException broken) {
                // A parse failure here is logged at warn level directly, not through unreadable,
                // so quietUnreadable does not lower it.
                DMZSparking.LOGGER.warn("[SparkingFormInstaller] recovering from {}", broken.toString());
            }
        }
    }

    /** Adds each blocked form to the incompatibleWith list of the named forms where it is missing. */
    private static void patchIncompatible(Path target, List<String> forms, List<String> blocked,
                                          MutableResult result) throws IOException {
        if (!Files.isRegularFile(target)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            // A parse failure here is also logged at warn level directly rather than through
            // unreadable.
            DMZSparking.LOGGER.warn("[SparkingFormInstaller] recovering from {}", broken.toString());
            return;
        }
        JsonObject all = object(root, "forms");
        boolean changed = false;
        for (String name : forms) {
            if (!all.has(name) || !all.get(name).isJsonObject()) {
                continue;
            }
            // array() attaches an empty incompatibleWith list when it is missing, so blocked names
            // can be appended to it.
            JsonArray list = array(all.getAsJsonObject(name), "incompatibleWith");
            for (String value : blocked) {
                boolean present = false;
                for (JsonElement element : list) {
                    // Matching is case-insensitive and ignores non-primitive entries. Example:
                    // with ["EvolutionForms.Second"] present, only "evolutionforms.third" is
                    // appended.
                    if (element.isJsonPrimitive()
                            && value.equalsIgnoreCase(element.getAsString())) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    list.add(value);
                    changed = true;
                }
            }
        }
        if (changed) {
            writeJson(target, root);
            result.merged++;
        }
    }

    /**
     * Brings formSkillsCosts.skill into the shape {@code {"buyFromMaster": bool,
     * "prices": [...]}}. Missing prices are appended from the defaults; unusable
     * ones (not a number, or negative) are replaced unless the default is negative.
     */
    private static void ensurePrices(Path characterPath, String skill, boolean buyFromMaster,
                                     List<Integer> defaults, MutableResult result) throws IOException {
        if (!Files.isRegularFile(characterPath)) {
            return;
        }

        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            unreadable("[Forms] {} is not valid JSON - left exactly as it is: {}", characterPath, broken.toString());
            return;
        }
        JsonObject costs = object(root, "formSkillsCosts");
        JsonElement existing = costs.get(skill);
        boolean changed = false;
        JsonObject entry;
        JsonArray prices;
        // Canonical shape.
        if (existing != null && existing.isJsonObject()) {
            // An existing object entry is edited in place, keeping any extra keys it holds.
            entry = existing.getAsJsonObject();
            prices = array(entry, "prices");

        } else {
            // Absent or a bare price array: converted, keeping the old prices.
            entry = new JsonObject();
            // A bare array is copied into the new object, so the old prices keep their positions.
            // The shape change alone counts as a change.
            prices = existing != null && existing.isJsonArray()
                    ? existing.getAsJsonArray().deepCopy() : new JsonArray();
            entry.add("prices", prices);
            costs.add(skill, entry);
            changed = true;
        }
        // An existing buyFromMaster is kept even when it differs from the argument.
        if (!entry.has("buyFromMaster")) {
            entry.addProperty("buyFromMaster", buyFromMaster);
            changed = true;
        }
        // Missing slots take the default at their own index. Example: [26000] with four defaults
        // gains 57000, 88000 and 125000.
        while (prices.size() < defaults.size()) {
            prices.add(defaults.get(prices.size()));
            changed = true;
        }
        // Only the first defaults.size() slots are checked; extra trailing prices are kept
        // unchecked.
        for (int i = 0; i < defaults.size(); i++) {
            JsonElement current = prices.get(i);
            // Null, objects, strings and negative numbers are unusable. Example: bare ["26000",
            // -5] with defaults 26000, 57000, 88000, 125000 ends as [26000, 57000, 88000, 125000].
            boolean unusable = !current.isJsonPrimitive() || !current.getAsJsonPrimitive().isNumber()
                    || current.getAsInt() < 0;
            if (unusable && defaults.get(i) >= 0) {
                prices.set(i, new JsonPrimitive(defaults.get(i)));
                changed = true;
            }
        }
        if (changed) {
            writeJson(characterPath, root);
            result.characters++;
        }
    }

    /**
     * A null stream means the name is absent from the classpath; it is turned into an IOException
     * so install stops. try-with-resources closes the stream.
     */
    private static byte[] readResource(ClassLoader loader, String name) throws IOException {
        String resource = RESOURCE_ROOT + name;
        try (InputStream input = loader.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IOException("Overlay file missing from our jar: " + resource);
            }
            return input.readAllBytes();
        }
    }

    /**
     * Both a JSON syntax error and a non-object top level become an IOException naming the
     * resource.
     */
    private static JsonObject parseObject(byte[] bytes, String source) throws IOException {
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            throw new IOException("Overlay file is unreadable: " + source, broken);
        }
    }

    /**
     * Returns the child object, or attaches a new empty one under the key. This replaces any
     * non-object value there in memory, which is written to disk only if the caller writes the
     * tree.
     */
    private static JsonObject object(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        owner.add(key, created);
        return created;
    }

    /**
     * Returns the child array, or attaches an empty one the same way, replacing a value of another
     * type in the in-memory tree.
     */
    private static JsonArray array(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonArray()) {
            return value.getAsJsonArray();
        }
        JsonArray created = new JsonArray();
        owner.add(key, created);
        return created;
    }

    /** Copies an absent group label/classification from the bundle into an otherwise preserved file. */
    private static boolean copyMissingString(JsonObject source, JsonObject target, String key) {
        if (target.has(key) || !source.has(key)) {
            return false;
        }
        target.add(key, source.get(key).deepCopy());
        return true;
    }

    /**
     * For an existing target: missing top-level settings are added, and forms of
     * our namespace are added when missing or get their missing fields.
     */
    private static boolean refreshInto(ClassLoader loader, String resourceName, Path target,
                                   List<String> onlyForms) throws IOException {
        // The bundled file must parse; the target is allowed to be broken, and is then left alone.
        JsonObject source = parseObject(readResource(loader, resourceName), resourceName);
        JsonObject current;
        try {
            current = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            // An unreadable file is left as it is rather than overwritten from the bundle.
            unreadable("[Forms] {} is not valid JSON - left exactly as it is, nothing merged or migrated there: {}", target, broken.toString());
            return false;
        }
        boolean changed = false;
        // Top-level settings other than forms are added only when absent; existing values are
        // never overwritten.
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            if (e.getKey().equals("forms") || current.has(e.getKey())) {
                continue;
            }
            current.add(e.getKey(), e.getValue().deepCopy());
            changed = true;
        }

        // If either side has no forms object, an empty one is attached, which alone does not mark
        // the file as changed.
        JsonObject sourceForms = object(source, "forms");
        JsonObject currentForms = object(current, "forms");
        // The file group; the file name as fallback.
        String group = source.has("groupName") ? source.get("groupName").getAsString()
            : resourceName.substring(resourceName.lastIndexOf('/') + 1).replace(".json", "");
        // Only forms of our namespace are merged.
        Set<String> ours = ownForms(loader);
        // Precedence: && binds before ||. A form is skipped when a filter is given and excludes
        // it, or when "group.key" is not in the owned set. Example: group ultraego and form sign
        // need "ultraego.sign" to be owned.
        for (Map.Entry<String, JsonElement> e : sourceForms.entrySet()) {
            if (onlyForms != null && !onlyForms.contains(e.getKey())
                    || !ours.contains(group + "." + e.getKey())) {
                continue;
            }
            // A missing form is copied whole. An existing one only gets the top-level fields it
            // lacks.
            if (!currentForms.has(e.getKey())) {
                currentForms.add(e.getKey(), e.getValue().deepCopy());
                changed = true;
                continue;
            }
            changed |= refreshForm(e.getValue().getAsJsonObject(), currentForms.getAsJsonObject(e.getKey()));
        }

        // Written only on change. The return value lets installMissing count the file as merged.
        if (changed) {
            writeJson(target, current);
        }
        return changed;
    }

    /** Adds fields missing from an existing form; true when any was added. */
    private static boolean refreshForm(JsonObject bundled, JsonObject standing) {
        // Only top-level fields are compared. A nested object that already exists is kept as it
        // is, even if the bundled one has more keys.
        boolean changed = false;
        for (Map.Entry<String, JsonElement> f : bundled.entrySet()) {
            if (standing.has(f.getKey())) {
                continue;
            }
            standing.add(f.getKey(), f.getValue().deepCopy());
            changed = true;
        }
        return changed;
    }

    /** The forms our bundle owns: the keys of the "classic" balance profile. */
    private static Set<String> ownForms(ClassLoader loader) throws IOException {
        // With no classic profile the set is empty. refreshInto then merges no forms but still
        // adds missing top-level settings.
        Map<String, JsonObject> classic = FormProfileMigration.profile(loader, "classic");
        return classic == null ? Set.of() : classic.keySet();
    }

    private static void writeJson(Path path, JsonObject root) throws IOException {
        // Replaces the whole file with the serialized tree plus one platform line separator.
        Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * Logs an unreadable file as an error, or at debug level while
     * {@link #quietUnreadable} is set.
     */
    static void unreadable(String message, Object... args) {
        // The same message and arguments go to debug or error level, so self-tests can parse
        // broken files without error noise.
        if (quietUnreadable) {
            DMZSparking.LOGGER.debug(message, args);
        } else {
            DMZSparking.LOGGER.error(message, args);
        }
    }

    /**
     * Mutable counters filled during one install run. installed counts new files, merged counts
     * rewritten or deleted form files, and characters counts rewritten character files.
     */
    private static final class MutableResult {
        private int installed;
        private int merged;
        private int characters;
    }

    /** What one install() run did - the caller decides what the operator gets told. */
    public record Result(int installedFiles, int mergedFormFiles, int updatedCharacterFiles,
                          int migratedForms, List<String> editedForms) {
        /**
         * editedForms is not counted. Example: 0 installed, 1 merged, 0 character files and 0
         * migrated gives true.
         */
        public boolean changed() {
            return installedFiles + mergedFormFiles + updatedCharacterFiles + migratedForms > 0;
        }
    }

}
