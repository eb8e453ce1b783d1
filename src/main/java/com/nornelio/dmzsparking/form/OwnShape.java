package com.nornelio.dmzsparking.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tells whether a form entry in the operator's files still has one of our own old
 * default shapes, as opposed to values the operator set there.
 */
final class OwnShape {

    /** The record of already judged form entries, relative to the config directory. */
    static final String JUDGED = "dmzsparking/forms-judged.json";

    /** Where the jar keeps its copies of our old shapes. */
    private static final String OLD_ROOT = "/data/dmzsparking/altfassungen/vor_formen11/";

    /** Fields that shipped form profiles may set too, and whose profile values count like our own. */
    private static final Set<String> PROFILE_FIELDS = Stream.concat(
            Arrays.stream(FormProfileMigration.FIELDS), Stream.of("unlockOnSkillLevel"))
            .collect(Collectors.toUnmodifiableSet());

    /**
     * The judged record is written pretty-printed, so it stays readable when opened by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private OwnShape() {
    }

    /** The jar's copy of our old shape for one form of one file, or {@code null}. */
    static JsonObject shipped(String file, String form) {
        var path = OLD_ROOT + file;
        try (var in = OwnShape.class.getResourceAsStream(path)) {
            // A form file the jar has no old copy of has no old shape to compare against.
            if (in == null) return null;
            var forms = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .getAsJsonObject("forms");
            // A file without a "forms" object, or without this form, gives null. A "forms" value
            // that is not an object throws and lands below.
            return forms == null ? null : forms.getAsJsonObject(form);
        } catch (Exception unreadable) {
            // Any read or parse failure counts as having no old shape, so such an entry can never
            // be judged ours.
            return null;
        }
    }

    /** The form shapes given by any of our shipped profiles, under one form key. */
    static List<JsonObject> profiles(String key) {
        var out = new ArrayList<JsonObject>();
        // "overhaul" joins the regular profiles here, so its values also count as ours.
        for (var profile : Stream.concat(Arrays.stream(FormProfileMigration.PROFILES), Stream.of("overhaul")).toList()) {
            try (var in = OwnShape.class.getResourceAsStream("/dmzsparking/formprofile/" + profile + ".json")) {
                if (in == null) continue;
                var all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only object-valued entries count; a profile whose entry under this key is a
                // number or array adds nothing.
                if (all.has(key) && all.get(key).isJsonObject()) out.add(all.getAsJsonObject(key));
            } catch (Exception ignored) {
            }  // an unreadable profile judges nothing
        }
        return out;
    }

    /**
     * Whether every field of the reference is matched by the standing entry, directly or,
     * for profile fields, by a shipped profile's value. With {@code exact}, the standing
     * entry may also carry no fields the reference lacks.
     */
    static boolean untouched(JsonObject standing, JsonObject reference, List<JsonObject> profiles, boolean exact) {
        // A missing entry or a missing reference is never taken as untouched.
        if (standing == null || reference == null) return false;
        for (var field : reference.entrySet()) {
            var there = standing.get(field.getKey());
            if (same(there, field.getValue())) continue;
            var profileValue = false;
            if (PROFILE_FIELDS.contains(field.getKey()))
                for (var profile : profiles) profileValue |= same(there, profile.get(field.getKey()));
            if (!profileValue) return false;
        }
        // Without exact, fields added after the reference (newer options) do not make the entry
        // the operator's.
        if (exact)
            for (var field : standing.keySet())
                if (!reference.has(field)) return false;
        return true;
    }

    /** Equal as written: numbers within a small tolerance, structures piece by piece, length-exact. */
    static boolean same(JsonElement a, JsonElement b) {
        // Two nulls match; a value against nothing does not.
        if (a == null || b == null) return a == b;
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            // The tolerance absorbs float widening: 1.100000023841858 is within 2.4e-8 of 1.1 and
            // matches, while 2.2 is 0.2 from 2.0 and does not.
            if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber())
                return Math.abs(a.getAsDouble() - b.getAsDouble()) < 1e-5;
            // A number never matches a string, so "2.0" does not match 2.0.
            return a.equals(b);
        }
        if (a.isJsonArray() && b.isJsonArray()) {
            var x = a.getAsJsonArray();
            var y = b.getAsJsonArray();
            if (x.size() != y.size()) return false;
            for (var i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        if (a.isJsonObject() && b.isJsonObject()) {
            var x = a.getAsJsonObject();
            var y = b.getAsJsonObject();
            // Nested objects need the same key set even when exact is off; only the top level may
            // carry extra fields.
            if (!x.keySet().equals(y.keySet())) return false;
            for (var key : x.keySet()) if (!same(x.get(key), y.get(key))) return false;
            return true;
        }
        // Mixed kinds, such as an array against an object, fall through to plain equals.
        return a.equals(b);
    }

    /** The judged record - empty when absent, {@code null} when the file cannot be read. */
    static JsonObject readJudged(Path configDir) {
        var file = configDir.resolve(JUDGED);
        try {
            // With no file yet, the record starts empty and every entry is judged afresh.
            return Files.isRegularFile(file)
                    ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (Exception unreadable) {
            DMZSparking.LOGGER.warn("[Forms] {} unreadable - our own old form shapes are not judged this start.", file);
            // Null differs from empty on purpose. Returning empty would judge everything again and
            // overwrite a record that merely could not be read.
            return null;
        }
    }

    static void writeJudged(Path configDir, JsonObject judged) {
        var file = configDir.resolve(JUDGED);
        try {
            // The dmzsparking folder may not exist yet on a first start.
            Files.createDirectories(file.getParent());
            // A failed write is only logged, so the same entries are judged again next start.
            Files.writeString(file, GSON.toJson(judged), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Forms] {} could not be written: {}", file, e.toString());
        }
    }

    /**
     * This is a self-test; an empty list means every case behaved.
     */
    static List<String> check() {
        var wrong = new ArrayList<String>();
        // The reference covers a number, a string, an empty array and a nested object with an
        // array, so every branch of same is hit.
        var reference = JsonParser.parseString("""
                {"strMultiplier":2.0,"hairColor":"#FFFFFF","incompatibleWith":[],"aura3DStyle":{"size":[1.1,1.17]}}""")
                .getAsJsonObject();
        var profile = JsonParser.parseString("{\"strMultiplier\":2.5}").getAsJsonObject();
        var same = reference.deepCopy();
        var floats = JsonParser.parseString("""
                {"strMultiplier":2.0000000001,"hairColor":"#FFFFFF","incompatibleWith":[],"aura3DStyle":{"size":[1.100000023841858,1.1699999570846558]}}""")
                .getAsJsonObject();
        var profiled = reference.deepCopy();
        profiled.addProperty("strMultiplier", 2.5);
        var recoloured = reference.deepCopy();
        recoloured.addProperty("hairColor", "#000000");
        var tuned = reference.deepCopy();
        tuned.addProperty("strMultiplier", 2.2);  // near our value is not ours
        var newer = reference.deepCopy();
        newer.addProperty("otherworldTimeDrain", 3.0);  // not in the reference
        // If our own shapes are not recognised, the later cases prove nothing, so this returns at
        // once.
        if (!untouched(same, reference, List.of(profile), true)
                || !untouched(floats, reference, List.of(profile), true)
                || !untouched(profiled, reference, List.of(profile), true))
            return List.of("our untouched shape (also as floats or with a shipped profile) is not recognised");
        if (untouched(recoloured, reference, List.of(profile), false)
                || untouched(tuned, reference, List.of(profile), false)
                || untouched(null, reference, List.of(), false))
            wrong.add("an edited entry would pass as ours");
        // An extra field must fail the exact proof yet pass the field-wise one.
        if (untouched(newer, reference, List.of(profile), true)
                || !untouched(newer, reference, List.of(profile), false))
            wrong.add("extra fields are not told apart between exact and field-wise proof");
        return wrong;
    }
}
