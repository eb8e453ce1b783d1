package com.nornelio.dmzsparking.form.preview;

import com.dragonminez.common.config.FormConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The catalogue of form-look proposals: one entry per form, keyed group.form,
 * with one or more named cuts under "variants". A cut is laid over a form's
 * data in place and can be taken off again.
 */
public final class FormLookProposals {

    /** The catalogue on the classpath. */
    static final String RESOURCE = "/dmzsparking/form_preview/proposals.json";

    /** Root of the shipped form packs on the classpath. */
    static final String SHIPPED = "/dmzsparking/dmzconfig/";

    /** FormData fields a proposal may set. */
    static final Set<String> FIELDS = Set.of(
        "auraType3D", "extraAuraType3D", "aura3DStyle", "extraAura3DStyle",
        "hairType", "forcedHairCode", "outlineShader");

    /** The 3D aura fields, the only ones a pattern cut may set freely. */
    static final Set<String> FIELDS_3D = Set.of(
        "auraType3D", "extraAuraType3D", "aura3DStyle", "extraAura3DStyle");

    /** Fields that reach beyond the 3D aura; a cut setting one of them counts as shared. */
    public static final Set<String> SHARED =
        Set.of("outlineShader", "hairType", "forcedHairCode");

    /** The only form whose cuts may carry an outline. */
    static final String OUTLINE_FORM = "ultrainstinct.mastered";

    /** The cuts of UI Mastered that may carry an outline. */
    static final Set<String> OUTLINE_CUTS = Set.of("outlineA", "outlineB");

    /** Form fields whose hex colours make up a form's own palette. */
    static final List<String> PALETTE_FIELDS =
        List.of("auraColor", "extraAuraColor", "tintColor", "lightningColor",
                "hairColor", "eye1Color", "eye2Color");

    /** The known 3D aura types. */
    static final Set<String> TYPES_3D = Set.of("userPreference", "sparking", "god", "smooth");

    /** Number of proposals the catalogue must hold. */
    static final int OUR_FORMS = 30;

    /** The pattern forms, the ones marked reworked. */
    static final Set<String> PATTERNS = Set.of(
        "godforms.supersaiyangod", "godforms.supersaiyanblue",
        "ultrainstinct.sign", "ultrainstinct.mastered");

    /** Number of cuts the pattern forms carry together. */
    static final int PATTERN_CUTS = 6;

    /** Cuts that equal the shipped form, so laying them over changes nothing. */
    static final Set<String> ADOPTED = Set.of(
        "ultrainstinct.sign:aura", "ultrainstinct.mastered:aura");

    /** One named cut - a complete plan, not a shift from today. */
    public record Variant(String name, String why, JsonObject set) {
        /** Whether this cut sets one of the {@link #SHARED} fields. */
        public boolean shared() {
            // A cut counts as shared as soon as one key of its set is in SHARED, so a cut with an
            // empty set is never shared.
            return set.keySet().stream().anyMatch(SHARED::contains);
        }
    }

    /** One planned look. */
    public record Proposal(String key, String race, String model, String glow, String why,
                           boolean reworked, List<Variant> variants) {
        /**
         * The key splits at its first dot. "ultrainstinct.mastered" gives group "ultrainstinct"
         * and form "mastered", and "a.b.c" gives "a" and "b.c". A key with no dot makes group()
         * throw and form() return the whole key.
         */
        public String group() { return key.substring(0, key.indexOf('.')); }
        public String form() { return key.substring(key.indexOf('.') + 1); }

        /** The named cut, or the first for a null or empty name. */
        public Variant variant(String name) {
            // An unknown name gives null, as does a null or empty name on a proposal without cuts,
            // so callers must check the result.
            if (name == null || name.isEmpty()) return variants.isEmpty() ? null : variants.get(0);
            for (Variant v : variants) if (v.name().equals(name)) return v;
            return null;
        }
    }

    /**
     * Volatile, so a thread sees the finished map. Two threads on first use may both read the
     * resource, and either result is kept.
     */
    private static volatile Map<String, Proposal> loaded;

    private FormLookProposals() {}

    /** The catalogue, keyed by group.form - shared and read-only. */
    public static Map<String, Proposal> all() {
        Map<String, Proposal> now = loaded;
        // An empty result from a missing or unreadable catalogue is cached too, and it is never
        // read again.
        if (now == null) loaded = now = Collections.unmodifiableMap(read());
        return now;
    }

    private static Map<String, Proposal> read() {
        // Sorted keys, so all() and the command suggestions list forms alphabetically.
        Map<String, Proposal> out = new TreeMap<>();
        try (InputStream in = FormLookProposals.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return out; // without the catalogue there is nothing to look at
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // Keys starting with "_" and values that are not objects are skipped, so the file
                // can hold notes beside its entries.
                if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
                JsonObject e = entry.getValue().getAsJsonObject();
                List<Variant> variants = new ArrayList<>();
                if (e.has("variants") && e.get("variants").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> v : e.getAsJsonObject("variants").entrySet()) {
                        // A variant that is not an object throws here, and the catch below then
                        // empties the whole catalogue, not just this entry.
                        JsonObject cut = v.getValue().getAsJsonObject();
                        variants.add(new Variant(v.getKey(), text(cut, "why"),
                            cut.has("set") ? cut.getAsJsonObject("set") : new JsonObject()));
                    }
                } else { // without variants, the entry's own set is its single cut
                    // A "variants" value that is missing or not an object also lands here, giving
                    // a single cut named "proposal".
                    variants.add(new Variant("proposal", text(e, "why"),
                        e.has("set") ? e.getAsJsonObject("set") : new JsonObject()));
                }
                out.put(entry.getKey(), new Proposal(entry.getKey(), text(e, "race"), text(e, "model"),
                    text(e, "glow"), text(e, "why"),
                    e.has("reworked") && e.get("reworked").getAsBoolean(),
                    List.copyOf(variants)));
            }
        } catch (Exception unreadable) {
            // It is the whole catalogue or nothing; entries read before the failure are dropped.
            out.clear(); // an unreadable catalogue reads as empty
        }
        return out;
    }

    private static String text(JsonObject object, String key) {
        // A missing key, null, object or array reads as ""; numbers and booleans come back as
        // their text.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /**
     * Lays a proposal's set over a form in place, values read through Gson.
     * Only fields named in {@link #FIELDS} are touched.
     *
     * @return what restores the replaced values
     * @throws IllegalStateException if a field cannot be set; what was set is undone first
     */
    public static Runnable layOver(FormConfig.FormData data, JsonObject set) {
        List<Runnable> undo = new ArrayList<>();
        Runnable restore = () -> {
            // Undoes run in reverse, so if a field were set twice its oldest value would be the
            // one that stays.
            for (int i = undo.size() - 1; i >= 0; --i) undo.get(i).run();
        };
        try {
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> entry : set.entrySet()) {
                // Keys outside FIELDS are skipped silently here; check() reports them.
                if (!FIELDS.contains(entry.getKey())) continue;
                Field field = FormConfig.FormData.class.getDeclaredField(entry.getKey());
                field.setAccessible(true);
                // This is the value held before, not a copy, so restoring puts the same object
                // back.
                Object before = field.get(data);
                // Gson reads into the field's generic type, so a nested value such as
                // outlineShader becomes its config object.
                field.set(data, gson.fromJson(entry.getValue(), field.getGenericType()));
                // The undo is recorded only after the set succeeded, so a failing field is not
                // written back.
                undo.add(() -> {
                    try { field.set(data, before); } catch (IllegalAccessException ignored) { }
                });
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // This puts back every field set before the failure, then rethrows.
            restore.run(); // a half-set form never stays
            throw new IllegalStateException("proposal could not be laid over: " + failure, failure);
        }
        // Running the result writes back the old values and overwrites any change made to these
        // fields since.
        return restore;
    }

    /** The file a proposal's form is shipped in, relative to {@link #SHIPPED}. */
    static String shippedPath(Proposal p) {
        // Race "*" maps to "forms/godforms.json", and race "saiyan" maps to
        // "races/saiyan/forms/godforms.json".
        return ("*".equals(p.race()) ? "forms/" : "races/" + p.race() + "/forms/")
            + p.group() + ".json";
    }

    /** This proposal's form from the shipped pack, or {@code null} if it is missing there. */
    static JsonObject shipped(Proposal p) {
        try (InputStream in = FormLookProposals.class.getResourceAsStream(SHIPPED + shippedPath(p))) {
            // A missing file, a "forms" value that is not an object, a missing form or unreadable
            // JSON all give null.
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject forms = root.getAsJsonObject("forms");
            return forms != null && forms.has(p.form()) ? forms.getAsJsonObject(p.form()) : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * The hex colours a form carries in its palette fields and in its outline's
     * primary and secondary colour, upper-cased - what a cut counts as
     * "its own palette".
     */
    static Set<String> palette(JsonObject form) {
        Set<String> out = new HashSet<>();
        for (String key : PALETTE_FIELDS) addColour(out, form.get(key));
        if (form.has("outlineShader") && form.get("outlineShader").isJsonObject()) {
            JsonObject outline = form.getAsJsonObject("outlineShader");
            addColour(out, outline.get("primaryColor"));
            addColour(out, outline.get("secondaryColor"));
        }
        return out;
    }

    private static void addColour(Set<String> into, JsonElement value) {
        // Upper-cased so that "#0052eb" matches "#0052EB". Only the leading "#" is checked, not
        // length or digits.
        if (value != null && value.isJsonPrimitive() && value.getAsString().startsWith("#")) {
            into.add(value.getAsString().toUpperCase(Locale.ROOT));
        }
    }

    /** Every hex-colour string reachable in an override - at any depth, arrays included. */
    private static void colours(JsonElement value, List<String> into) {
        // Only string values are collected. Numbers, booleans and object keys are never read as
        // colours.
        if (value == null || value.isJsonNull()) return;
        if (value.isJsonObject()) {
            value.getAsJsonObject().entrySet().forEach(e -> colours(e.getValue(), into));
        } else if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(e -> colours(e, into));
        } else if (value.getAsJsonPrimitive().isString()
            && value.getAsString().startsWith("#")) {
            into.add(value.getAsString().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The rule for the pattern forms: a cut may set only the {@link #FIELDS_3D}
     * aura fields, plus the outline on UI Mastered's outline cuts, and every
     * colour it uses must already be in the form's own {@link #palette}.
     */
    static List<String> patternRule(String key, String cut, JsonObject set, Set<String> palette) {
        // Each bad field is reported once. A foreign colour is reported once per use, because used
        // keeps duplicates.
        List<String> wrong = new ArrayList<>();
        for (String field : set.keySet()) {
            // An outline is allowed only when all three hold: the field is outlineShader, the form
            // is UI Mastered and the cut is outlineA or outlineB.
            boolean outlineAllowed = "outlineShader".equals(field)
                && OUTLINE_FORM.equals(key) && OUTLINE_CUTS.contains(cut);
            if (!FIELDS_3D.contains(field) && !outlineAllowed)
                wrong.add(key + ":" + cut + " sets " + field + ", which the 2D aura reads too");
        }
        List<String> used = new ArrayList<>();
        // Colours are collected from the whole set, the allowed outline included, so an outline
        // must also stay within the palette.
        colours(set, used);
        for (String colour : used) {
            if (!palette.contains(colour))
                wrong.add(key + ":" + cut + " uses " + colour + ", which is not in the form's own palette");
        }
        return wrong;
    }

    /** Checks that the shipped UI forms carry exactly the 3D aura fields of their aura cut. */
    static List<String> shippedUiCheck() {
        List<String> wrong = new ArrayList<>();
        // A missing file gives a null stream, which fails in the reader and is reported as
        // unreadable.
        try (InputStream in = FormLookProposals.class
                .getResourceAsStream(SHIPPED + "forms/ultrainstinct.json")) {
            JsonObject forms = JsonParser.parseReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("forms");
            for (String stage : List.of("sign", "mastered")) {
                Proposal p = all().get("ultrainstinct." + stage);
                Variant aura = p == null ? null : p.variant("aura");
                JsonObject shipped = forms.getAsJsonObject(stage);
                if (aura == null || shipped == null) {
                    wrong.add("UI " + stage + ": no aura cut or no shipped form");
                    continue;
                }
                for (String field : List.of(
                    "auraType3D", "extraAuraType3D", "aura3DStyle", "extraAura3DStyle")) {
                    // This compares JSON trees. A field absent from both sides still fails,
                    // because the aura cut must carry it.
                    if (!aura.set().has(field) || !aura.set().get(field).equals(shipped.get(field)))
                        wrong.add("UI " + stage + " ships " + field + " other than the aura cut");
                }
            }
        } catch (Exception e) {
            wrong.add("shipped UI form unreadable: " + e);
        }
        return wrong;
    }

    /**
     * The consistency check of the whole catalogue - no world, no client.
     *
     * Every proposal names only look fields of FormData and each value still
     * reads through Gson; the pattern forms keep to {@link #patternRule}, and on
     * the shipped packs each of their cuts is laid over and taken off exactly.
     * The checks of the hold, the particles, the shot ledger and the outline
     * switch are added.
     *
     * @return what is wrong, empty when everything holds
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        wrong.addAll(shippedUiCheck());
        wrong.addAll(FormLookCommand.targetCheck());

        // This reads afresh rather than through all(), so a parse failure shows up as "0 proposals
        // instead of 30".
        Map<String, Proposal> all = read();
        if (all.size() != OUR_FORMS) wrong.add(all.size() + " proposals instead of " + OUR_FORMS);

        Gson gson = new Gson();
        int cuts = 0;
        for (Proposal p : all.values()) {
            // text() yields "" for a missing key, so this catches both missing and empty values.
            if (p.variants().isEmpty() || p.race().isEmpty() || p.model().isEmpty() || p.why().isEmpty())
                wrong.add(p.key() + " lacks a cut, race, model or reason");
            // The reworked flag and PATTERNS must agree in both directions.
            if (p.reworked() != PATTERNS.contains(p.key()))
                wrong.add(p.key() + (p.reworked() ? " is marked reworked but is no pattern"
                                                  : " is a pattern but not marked reworked"));

            // The palette stays null when the shipped form is missing. The pattern rule is then
            // skipped for its cuts, since the missing form is already reported.
            Set<String> palette = null;
            if (p.reworked()) {
                JsonObject form = shipped(p);
                if (form == null) wrong.add(p.key() + " has no shipped form in " + shippedPath(p));
                else palette = palette(form);
            }

            for (Variant v : p.variants()) {
                if (v.set().size() == 0) wrong.add(p.key() + ":" + v.name() + " changes nothing");
                if (p.reworked()) {
                    // Every cut of a reworked proposal counts; the four pattern forms must carry 6
                    // together.
                    ++cuts;
                    if (palette != null) wrong.addAll(patternRule(p.key(), v.name(), v.set(), palette));
                }
                for (Map.Entry<String, JsonElement> entry : v.set().entrySet()) {
                    if (!FIELDS.contains(entry.getKey())) {
                        wrong.add(p.key() + " would change " + entry.getKey() + ", which is not a look");
                        continue;
                    }
                    try {
                        Field field = FormConfig.FormData.class.getDeclaredField(entry.getKey());
                        // The value is read exactly as layOver would read it.
                        Object value = gson.fromJson(entry.getValue(), field.getGenericType());
                        if (value == null) wrong.add(p.key() + "." + entry.getKey() + " reads as nothing");
                        // A null value becomes "null", which is no 3D type, so it is reported both
                        // here and above.
                        if (entry.getKey().endsWith("Type3D") && !TYPES_3D.contains(String.valueOf(value)))
                            wrong.add(p.key() + "." + entry.getKey() + " = " + value + " is no 3D aura type");
                    } catch (NoSuchFieldException gone) {
                        // Only a name in FIELDS reaches this point, so this means FormData lacks a
                        // field that FIELDS lists.
                        wrong.add("DragonMineZ' form data has no field " + entry.getKey() + " any more");
                    } catch (RuntimeException unreadable) {
                        wrong.add(p.key() + "." + entry.getKey() + " does not read: " + unreadable.getMessage());
                    }
                }
            }
        }
        if (cuts != PATTERN_CUTS) wrong.add(cuts + " pattern cuts instead of " + PATTERN_CUTS);

        // UI Mastered needs its aura cut, free of shared fields, and both outline cuts
        Proposal mastered = all.get(OUTLINE_FORM);
        // Short-circuiting means shared() runs only once the aura cut is known to exist.
        if (mastered == null || mastered.variant("outlineA") == null
                || mastered.variant("outlineB") == null || mastered.variant("aura") == null
                || mastered.variant("aura").shared())
            wrong.add("UI Mastered lacks its cuts aura (today's outline) / outlineA / outlineB");

        // the pattern rule itself, in both directions
        Set<String> palette = Set.of("#A15CE1", "#0052EB", "#E4DEED", "#2A0D45");
        // The lower-case "#0052eb" must pass, because colours are upper-cased before they are
        // compared with the palette.
        JsonObject sound = JsonParser.parseString(
            "{\"auraType3D\":\"smooth\",\"aura3DStyle\":{\"rimColor\":\"#0052eb\"}}").getAsJsonObject();
        JsonObject outline = JsonParser.parseString(
            "{\"outlineShader\":{\"primaryColor\":\"#E4DEED\"}}").getAsJsonObject();
        if (!patternRule(OUTLINE_FORM, "aura", sound, palette).isEmpty())
            wrong.add("the pattern rule refuses a sound 3D cut");
        if (!patternRule(OUTLINE_FORM, "outlineA", outline, palette).isEmpty())
            wrong.add("the pattern rule refuses UI Mastered's outline A");
        // An outline must be refused on Sign and on UI Mastered's own aura cut.
        if (patternRule("ultrainstinct.sign", "aura", outline, palette).isEmpty()
            || patternRule(OUTLINE_FORM, "aura", outline, palette).isEmpty())
            wrong.add("the pattern rule lets an outline through outside UI Mastered A/B");
        // every field the 2D aura reads must be refused, even on an outline cut
        for (String twoD : List.of("auraType", "extraAuraType", "auraColor", "extraAuraColor",
            "auraLayer", "extraAuraLayer", "hasLightnings", "lightningColor", "hairType",
            "forcedHairCode", "hairColor", "eye1Color", "tintColor", "tintIntensity",
            "customModel", "modelScaling")) {
            // "x" is no colour, so only the field rule can refuse it. Testing on outlineA shows
            // that the outline allowance covers no other field.
            JsonObject breach = new JsonObject();
            breach.addProperty(twoD, "x");
            if (patternRule(OUTLINE_FORM, "outlineA", breach, palette).isEmpty())
                wrong.add("the pattern rule lets the 2D field " + twoD + " through");
        }
        // a colour from outside the palette must be refused
        JsonObject foreign = JsonParser.parseString(
            "{\"aura3DStyle\":{\"noiseColor\":\"#FF0000\"}}").getAsJsonObject();
        // "#FF0000" is outside the palette, so it is refused although aura3DStyle itself is
        // allowed.
        if (patternRule(OUTLINE_FORM, "aura", foreign, palette).isEmpty())
            wrong.add("the pattern rule lets a colour from outside the palette through");

        // on the shipped pattern forms every cut lays over and comes off exactly;
        // only the adopted cuts leave the form as it was shipped
        for (String key : PATTERNS) {
            Proposal p = all.get(key);
            JsonObject form = p == null ? null : shipped(p);
            // A missing proposal or shipped form is already reported above.
            if (form == null) continue;
            FormConfig.FormData data = gson.fromJson(form, FormConfig.FormData.class);
            // Whole serialised FormData is compared, so any field change counts, not only FIELDS.
            String before = gson.toJson(data);
            for (Variant v : p.variants()) {
                // A cut that cannot be laid over adds a message; layOver has already undone it.
                Runnable undo;
                try {
                    undo = layOver(data, v.set());
                } catch (IllegalStateException failed) {
                    wrong.add(key + ":" + v.name() + " cannot be laid over: " + failed.getMessage());
                    continue;
                }
                boolean adopted = ADOPTED.contains(key + ":" + v.name());
                // An adopted cut must leave the form unchanged, and every other cut must change
                // it.
                if (gson.toJson(data).equals(before) != adopted)
                    wrong.add(key + ":" + v.name()
                        + (adopted ? " is adopted but differs from the shipped form"
                                   : " laid over changes nothing"));
                undo.run();
                if (!gson.toJson(data).equals(before))
                    wrong.add(key + ":" + v.name() + " taken off leaves a trace");
            }
        }

        wrong.addAll(FormLookHold.check());
        wrong.addAll(LookParticles.check());
        wrong.addAll(ShotLedger.check());

        // the outline switch on UI Mastered
        wrong.addAll(outlineCheck(all()));

        return wrong;
    }

    /**
     * The outline switch on UI Mastered: the cut's set with the outline of the
     * outline cut A or B laid in, everything else as the cut has it.
     *
     * @param cut the named cut currently on the screen
     * @param which {@code current} / {@code A} / {@code B}
     * @return the combined set, the cut's own set for {@code current}, or
     *         {@code null} if the proposal has no such outline
     */
    public static JsonObject withOutline(Proposal p, Variant cut, String which) {
        // Deep copy, so a caller may change the result without touching the cut.
        JsonObject set = cut.set().deepCopy();
        // The comparison is case-sensitive, and "current" works even for a proposal without
        // outline cuts. "A" looks up the cut "outlineA".
        if (which.equals("current")) return set;
        Variant named = p.variant("outline" + which);
        JsonElement outline = named == null ? null : named.set().get("outlineShader");
        // A missing named cut or an outlineShader that is not an object gives null.
        if (outline == null || !outline.isJsonObject()) return null;
        // This replaces any outline the cut already had.
        set.add("outlineShader", outline.deepCopy());
        return set;
    }

    /** Checks the outline switch on UI Mastered and that it works nowhere else. */
    static List<String> outlineCheck(Map<String, Proposal> all) {
        List<String> wrong = new ArrayList<>();
        Proposal mastered = all.get(OUTLINE_FORM);
        Proposal sign = all.get("ultrainstinct.sign");
        if (mastered == null || sign == null
            || mastered.variant("aura") == null || mastered.variant("outlineA") == null) {
            wrong.add("the outline switch has no UI Mastered cuts to work on");
            return wrong;
        }
        Variant aura = mastered.variant("aura");
        JsonObject a = withOutline(mastered, aura, "A");
        JsonObject b = withOutline(mastered, aura, "B");
        // An empty cut with A laid in must hold the outline alone.
        JsonObject today = withOutline(mastered,
            new Variant("current", "", new JsonObject()), "A");
        if (a == null || b == null || today == null) {
            wrong.add("outline A/B refused on UI Mastered");
            return wrong;
        }
        // only the outline moves - the aura cut stays as it is
        JsonObject auraOnly = a.deepCopy();
        auraOnly.remove("outlineShader");
        if (!auraOnly.equals(aura.set())
            || !a.get("outlineShader").equals(mastered.variant("outlineA").set().get("outlineShader")))
            wrong.add("outline A does not keep the aura cut and take only A's outline");
        if (a.equals(b) || today.size() != 1 || !today.has("outlineShader"))
            wrong.add("outline A, B and today's look with A are not told apart");
        if (!withOutline(mastered, aura, "current").equals(aura.set()))
            wrong.add("outline current changes the cut");
        // the switch has outlines only on UI Mastered, and only A and B
        if (withOutline(sign, sign.variants().get(0), "A") != null
            || withOutline(mastered, aura, "C") != null
            || aura.set().has("outlineShader"))
            wrong.add("the outline switch accepts what it has no outline for");
        return wrong;
    }

    /** The names of a proposal's cuts. */
    public static List<String> cutNames(Proposal p) {
        List<String> names = new ArrayList<>();
        p.variants().forEach(v -> names.add(v.name()));
        return names;
    }

    /**
     * The outline readout of a form for the screen. A form without an outline
     * shader is said so, not given one.
     *
     * @return key/value pairs in reading order
     */
    public static Map<String, String> outlineOf(FormConfig.FormData data) {
        Map<String, String> out = new LinkedHashMap<>();
        FormConfig.FormData.OutlineShaderConfig o = data.getOutlineShader();
        // A form without a shader gives the single pair outline=none.
        if (o == null) { out.put("outline", "none"); return out; }
        out.put("on", String.valueOf(o.isEnabled()));
        out.put("colours", o.getPrimaryColor() + "/" + o.getSecondaryColor());
        // Locale.ROOT keeps a dot as the decimal mark: 1.5 becomes "1.50".
        out.put("thickness", String.format(Locale.ROOT, "%.2f", o.getOutlineThickness()));
        out.put("fire", String.format(Locale.ROOT, "%.2f", o.getFireIntensity()));
        out.put("mode", o.getColorMode());
        out.put("glow", String.format(Locale.ROOT, "%.2f", o.getBodyGlow()));
        return out;
    }
}
