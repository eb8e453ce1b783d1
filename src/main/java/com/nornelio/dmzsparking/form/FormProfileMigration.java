package com.nornelio.dmzsparking.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets the scalar values of forms to one of the balance profiles, but only where a
 * form still has the numbers of a profile this jar knows.
 * <p>
 * A form someone edited by hand is left alone, named in the result.
 */
public final class FormProfileMigration {
    /** The only scalars a profile ever controls. Everything else on a form is left alone. */
    public static final String[] FIELDS = {
            "strMultiplier",
            "skpMultiplier",
            "pwrMultiplier",
            "defMultiplier",
            "energyDrain",
            "maxStatsMultiplier"
    };

    /** Every profile whose numbers count as untouched. */
    public static final String[] PROFILES = {
            "classic", "sparking", "sparking_150", "sparking_151a"
    };

    /** Our numbers on Overhaul's scale. */
    public static final String OVERHAUL = "overhaul";

    /**
     * A profile named "sparking" is read from dmzsparking/formprofile/sparking.json on the class
     * path.
     */
    private static final String RESOURCE_ROOT = "dmzsparking/formprofile/";
    /**
     * Pretty printing re-lays out the whole file on every write, not only the fields that changed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Two values closer than this count as the same number. */
    private static final double TOLERANCE = 1e-6;

    private FormProfileMigration() {
    }

    /** What the profile says about one form and what is sitting in its file. */
    public enum Decision {
        /** No such form in the file. */
        MISSING,
        /** Still at the numbers of a known profile. Write. */
        KNOWN_UNTOUCHED,
        /** Already the profile's numbers; nothing to write. */
        ALREADY_TARGET,
        /** Same skill, different numbers: by hand. Leave it alone. */
        EDITED
    }

    /**
     * edited always equals editedNames.size(). The names are the profile keys, such as skill.form.
     */
    public record Result(int updated, int already, int edited, List<String> editedNames) {
    }

    /**
     * Decide a form's fate under one profile.
     */
    public static Decision decide(JsonObject form, JsonObject target, List<JsonObject> known) {
        if (form == null) {
            return Decision.MISSING;
        }
        // The target is tested before the known profiles because it may be one of them, as
        // "sparking" is. Reversing the order would rewrite forms that already match and count them
        // as updated.
        if (sameNumbers(form, target)) {
            return Decision.ALREADY_TARGET;
        }
        for (JsonObject profile : known) {
            if (sameNumbers(form, profile)) {
                return Decision.KNOWN_UNTOUCHED;
            }
        }
        return Decision.EDITED;
    }

    /**
     * All six FIELDS must be present and primitive on both sides. One missing field makes the
     * numbers differ, so such a form ends up EDITED. A primitive that is not a number makes
     * getAsDouble throw.
     */
    static boolean sameNumbers(JsonObject form, JsonObject reference) {
        for (String field : FIELDS) {
            JsonElement formValue = form.get(field);
            JsonElement referenceValue = reference.get(field);
            if (formValue == null || referenceValue == null
                    || !formValue.isJsonPrimitive() || !referenceValue.isJsonPrimitive()) {
                return false;
            }
            // For example, 1.5 and 1.5000004 count as equal, while 1.5 and 1.50001 do not.
            if (Math.abs(formValue.getAsDouble() - referenceValue.getAsDouble()) > TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Write a profile into this instance's files, only onto forms that still hold the
     * numbers of a known profile. The profile to apply is the caller's to choose.
     */
    public static Result apply(Path dmzRoot, ClassLoader loader, String profileName) throws IOException {
        Map<String, JsonObject> target = profile(loader, profileName);
        // An unknown profile name touches no file and yields an all-zero result.
        if (target == null) {
            DMZSparking.LOGGER.warn("[Forms] profile {} is not in this jar - nothing migrated.", profileName);
            return new Result(0, 0, 0, List.of());
        }
        // Known profiles missing from the jar are skipped silently and simply match nothing.
        List<Map<String, JsonObject>> known = new ArrayList<>();
        for (String name : PROFILES) {
            Map<String, JsonObject> p = profile(loader, name);
            if (p != null) {
                known.add(p);
            }
        }
        int updated = 0;
        int already = 0;
        List<String> edited = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : target.entrySet()) {
            String key = entry.getKey();
            // Keys read skill.form. Only the part after the first dot names the form inside the
            // file, so "oozaru.supersaiyan4lb" looks up "supersaiyan4lb".
            int dot = key.indexOf('.');
            if (dot < 0) {
                continue;
            }
            String name = key.substring(dot + 1);
            JsonElement fileName = entry.getValue().get("_datei");
            if (fileName == null) {
                continue;
            }
            // _datei is a path relative to dmzRoot. Entries without it, or whose file is absent,
            // are skipped.
            Path file = dmzRoot.resolve(fileName.getAsString());
            if (!Files.exists(file)) {
                continue;
            }
            JsonObject root;
            try {
                // The file is read again for every entry, so later entries for the same file see
                // earlier writes. A root that is not an object throws IllegalStateException, which
                // this catch also takes.
                root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException broken) {
                ConfigWorkspace.unreadable(file, broken);
                continue;
            }
            JsonObject form = root.has("forms") && root.get("forms").isJsonObject()
                    ? root.getAsJsonObject("forms") : null;
            form = form != null && form.has(name) ? form.getAsJsonObject(name) : null;
            // Only profiles that carry this same key take part. With none, the outcome can only be
            // ALREADY_TARGET or EDITED.
            List<JsonObject> knownForms = new ArrayList<>();
            for (Map<String, JsonObject> p : known) {
                JsonObject k = p.get(key);
                if (k != null) {
                    knownForms.add(k);
                }
            }
            switch (decide(form, entry.getValue(), knownForms)) {
                case ALREADY_TARGET -> already++;
                case KNOWN_UNTOUCHED -> {
                    // decide returns MISSING for a null form, so form is non-null here. Only the
                    // six scalars are copied; underscore book-keeping and other fields stay as
                    // they are.
                    for (String field : FIELDS) {
                        JsonElement v = entry.getValue().get(field);
                        if (v != null) {
                            form.add(field, v);
                        }
                    }
                    // The whole file is rewritten once per updated form, not once per file.
                    Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
                    updated++;
                }
                case EDITED -> edited.add(key);
                default -> { /* MISSING */ }
            }
        }
        // A run where every form is already at the target or missing logs nothing.
        if (updated > 0 || !edited.isEmpty()) {
            String line = "[Forms] balance profile {}: {} forms set, {} already there, {} edited by hand and left alone{}";
            // The result is "." when nothing was edited, otherwise ": a, b" listing the edited
            // keys.
            String names = edited.isEmpty() ? "." : ": " + String.join(", ", edited);
            if (ConfigWorkspace.quiet) {
                DMZSparking.LOGGER.debug(line, profileName, updated, already, edited.size(), names);
            } else {
                DMZSparking.LOGGER.info(line, profileName, updated, already, edited.size(), names);
            }
        }
        return new Result(updated, already, edited.size(), edited);
    }

    /**
     * Bring one form's fields to one profile entry's values, whatever they hold. Fields the
     * entry does not name are not touched. Returns how many fields changed.
     */
    public static int overlay(JsonObject form, JsonObject entry) {
        // A null on either side changes nothing and returns 0.
        if (form == null || entry == null) {
            return 0;
        }
        int changed = 0;
        for (Map.Entry<String, JsonElement> field : entry.entrySet()) {
            // Keys starting with "_" are skipped, such as _datei, _bezug, _faktor and _deckel.
            if (field.getKey().startsWith("_")) {
                continue; // book-keeping, never the form's
            }
            // 8 and 8.0 count as the same, since both are numbers. The string "8" against the
            // number 8 goes through equals and differs.
            JsonElement had = form.get(field.getKey());
            // Numbers compare within the tolerance, everything else exactly.
            boolean same = had != null && had.isJsonPrimitive() && field.getValue().isJsonPrimitive()
                    && had.getAsJsonPrimitive().isNumber() && field.getValue().getAsJsonPrimitive().isNumber()
                    ? Math.abs(had.getAsDouble() - field.getValue().getAsDouble()) <= TOLERANCE
                    : field.getValue().equals(had);
            if (!same) {
                // The form gets a copy, so it never shares an element with the profile entry. A
                // second overlay with the same entry therefore returns 0.
                form.add(field.getKey(), field.getValue().deepCopy());
                changed++;
            }
        }
        return changed;
    }

    /**
     * The writes {@link #overlay} would make under a profile, overriding whatever the
     * forms hold. Keyed by file, each value holds the bytes before and after.
     */
    public static Map<String, byte[][]> planForced(Path dmzRoot, ClassLoader loader, String profileName) throws IOException {
        // A profile missing from the jar yields an empty map.
        Map<String, JsonObject> target = profile(loader, profileName);
        Map<String, byte[][]> out = new LinkedHashMap<>();
        if (target == null) {
            return out;
        }
        // Each file is parsed once and cached, so every form in it accumulates in one tree. before
        // keeps the bytes as first read.
        Map<String, JsonObject> roots = new LinkedHashMap<>();
        Map<String, byte[]> before = new HashMap<>();
        Map<String, Boolean> changed = new HashMap<>();
        for (Map.Entry<String, JsonObject> entry : target.entrySet()) {
            String key = entry.getKey();
            int dot = key.indexOf('.');
            JsonElement fileName = entry.getValue().get("_datei");
            if (dot < 0 || fileName == null) {
                continue;
            }
            String file = fileName.getAsString();
            Path path = dmzRoot.resolve(file);
            if (!roots.containsKey(file)) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                byte[] bytes = Files.readAllBytes(path);
                try {
                    roots.put(file, JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
                    before.put(file, bytes);
                } catch (RuntimeException broken) {
                    ConfigWorkspace.unreadable(path, broken);
                    continue;
                }
            }
            JsonObject root = roots.get(file);
            JsonObject forms = root.has("forms") && root.get("forms").isJsonObject() ? root.getAsJsonObject("forms") : null;
            JsonObject form = forms != null && forms.has(key.substring(dot + 1))
                    ? forms.getAsJsonObject(key.substring(dot + 1)) : null;
            if (form == null) {
                continue;
            }
            // overlay edits only the cached tree; nothing is written to disk here.
            if (overlay(form, entry.getValue()) > 0) {
                changed.put(file, true);
            }
        }
        // Only files with at least one changed field appear. Their order follows HashMap
        // iteration, not the profile's order.
        for (String file : changed.keySet()) {
            // [0] holds the bytes as read, [1] the pretty-printed result.
            out.put(file, new byte[][]{before.get(file), GSON.toJson(roots.get(file)).getBytes(StandardCharsets.UTF_8)});
        }
        return out;
    }

    /** The values one profile prescribes, keyed by skill.form. Null when the jar does not carry it. */
    static Map<String, JsonObject> profile(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(RESOURCE_ROOT + name + ".json")) {
            if (in == null) {
                return null;
            }
            // The profile file's root must be an object, or this throws.
            JsonObject root = JsonParser.parseString(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, JsonObject> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Top-level values that are not objects are dropped and never treated as forms.
                if (e.getValue().isJsonObject()) {
                    out.put(e.getKey(), e.getValue().getAsJsonObject());
                }
            }
            return out;
        }
    }
}
