package com.nornelio.dmzsparking.form.builder;

import com.dragonminez.common.config.FormConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enumerates every field of DragonMineZ' real {@code FormData} for the form
 * builder, so the screen lists whatever fields DragonMineZ declares.
 *
 * <p>A field Sparking does not know yet shows up under "Other" rather than
 * being dropped.
 */
public final class FormBuilderFields {

    /** How a field is laid out in the builder. */
    public enum Kind { TEXT, COLOR, INT, DECIMAL, BOOL, CHOICE, FLOATS, LIST, JSON }

    /**
     * One row of the tree.
     *
     * @param path  dotted path into DragonMineZ' {@code FormData}
     * @param group the builder group the field sits in
     * @param kind how to edit it
     * @param live whether it is a look field, laid over the form DragonMineZ
     *             holds while the screen is open
     */
    public record Spec(String path, String group, Kind kind, boolean live) {

        /** The top level field, for the {@code live} flag which is set there. */
        public String top() {
            // "aura3DStyle.size" gives "aura3DStyle"; a path with no dot is its own top.
            int dot = path.indexOf('.');
            return dot < 0 ? path : path.substring(0, dot);
        }
    }

    /** The groups, in the order the tree lists them. */
    public static final List<String> GROUPS = List.of(
            "Name / unlock",
            "Body / hair",
            "Aura",
            "Extra aura",
            "3D style",
            "Extra 3D style",
            "Outline",
            "Strength",
            "Drains",
            "Mastery / stacking",
            "Items / effects",
            "Other");

    /** Top level field name to its group. */
    private static final Map<String, String> GROUP_OF = new HashMap<>();

    /**
     * A later call for the same field replaces the earlier group. A field named in no call falls
     * to "Other" in specs().
     */
    private static void group(String group, String... fields) {
        for (String field : fields) GROUP_OF.put(field, group);
    }

    static {
        group("Name / unlock", "name", "unlockOnSkillLevel", "formCombo", "formRequisite",
                "formRequisiteType", "levelRequisite", "sagaRequisite", "requiredDMZLevel");
        group("Body / hair", "customModel", "keepBaseFormHeadBones", "hideTail",
                "transformationAnimation", "bodyColor1", "bodyColor2", "bodyColor3",
                "extraFormLayer", "extraFormColor", "hairType", "forcedHairCode", "hairColor",
                "furUsesHairColor", "eye1Color", "eye2Color", "modelScaling");
        group("Aura", "auraType", "auraType3D", "auraLayer", "auraColor", "hasLightnings",
                "lightningColor", "tintColor", "tintIntensity");
        group("Extra aura", "extraAuraLayer", "extraAuraColor", "extraAuraType", "extraAuraType3D");
        group("3D style", "aura3DStyle");
        group("Extra 3D style", "extraAura3DStyle");
        group("Outline", "outlineShader");
        group("Strength", "strMultiplier", "skpMultiplier", "stmMultiplier", "defMultiplier",
                "vitMultiplier", "pwrMultiplier", "eneMultiplier", "speedMultiplier",
                "attackSpeed", "maxStatsMultiplier");
        group("Drains", "staminaDrainMultiplier", "energyDrain", "staminaDrain", "healthDrain",
                "otherworldTimeDrain", "otherworldTimeDrainMastered", "maxCostMultiplier",
                "stackDrainMultiplier");
        group("Mastery / stacking", "maxMastery", "masteryPerHitDealt", "masteryPerHitReceived",
                "passiveMasteryEveryFiveSeconds", "unlockOnMastery", "stackOnMastery",
                "instantTransformOnMastery", "allowFreeTransformOnMastery", "formStackable",
                "incompatibleWith", "shareMasteryWith", "shareMasteryMultiplier");
        group("Items / effects", "triggerItemCosts", "durationItemCosts", "mobEffects");
    }

    /** Values offered for a field before the ones the loaded forms hold. */
    private static final Map<String, List<String>> SEEDS = new HashMap<>();
    static {
        List<String> types3D = List.of("userPreference", "sparking", "god", "smooth");
        SEEDS.put("auraType3D", types3D);
        SEEDS.put("extraAuraType3D", types3D);
        SEEDS.put("auraType", List.of("kakarot", "god"));
        SEEDS.put("extraAuraType", List.of("kakarot", "god"));
        SEEDS.put("hairType", List.of("base", "ssj", "ssj2", "ssj3", "ssj4", "empty"));
        SEEDS.put("customModel", List.of("buffed", "buffedg3", "oozaru", "ssj4gt"));
        SEEDS.put("transformationAnimation", List.of(
                "transf.ozaru", "transf.ssj3", "transf.ssg2", "transf.berserker"));
        SEEDS.put("formRequisiteType", List.of("any"));
        // This seed is keyed by full path because known() looks up outline fields by full path.
        SEEDS.put("outlineShader.colorMode", List.of("pulse", "gradient"));
    }

    /** The look fields, laid over the live form (see {@link Live}). */
    private static final Set<String> LOOK = Set.of(
            "customModel", "keepBaseFormHeadBones", "hideTail", "transformationAnimation",
            "bodyColor1", "bodyColor2", "bodyColor3", "extraFormLayer", "extraFormColor",
            "hairType", "forcedHairCode", "hairColor", "furUsesHairColor",
            "eye1Color", "eye2Color",
            "auraType", "auraType3D", "auraLayer", "auraColor", "extraAuraLayer",
            "extraAuraColor", "extraAuraType", "extraAuraType3D", "aura3DStyle",
            "extraAura3DStyle", "hasLightnings", "lightningColor", "tintColor",
            "tintIntensity", "modelScaling", "outlineShader");

    /**
     * The fields DragonMineZ makes a texture path of: they take nothing but
     * the characters of a resource location.
     */
    private static final Set<String> RESOURCE = Set.of("customModel", "auraType", "extraAuraType",
            "auraType3D", "extraAuraType3D", "extraFormLayer");

    /** The three value numbers: each above 0 and at most 16. */
    private static final Set<String> TRIPLES = Set.of("modelScaling", "aura3DStyle.size",
            "extraAura3DStyle.size");

    /** Most characters a forced hair code takes. */
    private static final int HAIR_CODE_MOST = 256 * 1024;

    /** Most characters any other text takes. */
    private static final int TEXT_MOST = 512;

    /** The specs, built on first use. */
    private static List<Spec> specs;

    private FormBuilderFields() {}

    /** Every field of DragonMineZ' {@code FormData}, flat, in declaration order. */
    public static synchronized List<Spec> specs() {
        // The specs are built once, under the class lock. The result is an unmodifiable copy.
        if (specs == null) {
            List<Spec> out = new ArrayList<>();
            for (Field field : own(FormConfig.FormData.class)) {
                String name = field.getName();
                String group = GROUP_OF.getOrDefault(name, "Other");
                boolean live = LOOK.contains(name);
                Class<?> type = field.getType();
                // A field with no known kind whose type is a DragonMineZ class is opened one level
                // deep: each of its own fields becomes a row "top.inner", with the parent's group
                // and live flag, and the parent gets no row of its own. A class nested inside that
                // one is not opened again and is edited as JSON. For example, aura3DStyle gives
                // aura3DStyle.coreColor and aura3DStyle.size.
                if (kindOf(name, field.getGenericType()) == null && !type.isPrimitive()
                        && type.getName().startsWith("com.dragonminez")) {
                    for (Field inner : own(type)) {
                        Kind kind = kindOf(inner.getName(), inner.getGenericType());
                        out.add(new Spec(name + "." + inner.getName(), group,
                                kind == null ? Kind.JSON : kind, live));
                    }
                    continue;
                }
                Kind kind = kindOf(name, field.getGenericType());
                out.add(new Spec(name, group, kind == null ? Kind.JSON : kind, live));
            }
            specs = List.copyOf(out);
        }
        return specs;
    }

    /**
     * Static and transient fields are skipped, the same ones Gson leaves out by default. Inherited
     * fields are not included.
     */
    private static List<Field> own(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int mods = field.getModifiers();
            if (Modifier.isStatic(mods) || Modifier.isTransient(mods)) continue;
            out.add(field);
        }
        return out;
    }

    /** How the builder edits a field, or {@code null} for one it does not know. */
    private static Kind kindOf(String name, Type type) {
        if (type == String.class) {
            // Any string field whose name ends in "color", in any case, is a colour, and this is
            // tested before the seeds. So aura3DStyle.coreColor is a colour, while colorMode,
            // which ends in "Mode", is not.
            if (name.toLowerCase(java.util.Locale.ROOT).endsWith("color")) return Kind.COLOR;
            // Nested fields arrive here by their inner name only, so the outline colour mode is
            // matched as "colorMode" and not by its full path.
            return SEEDS.containsKey(name) || name.equals("colorMode") ? Kind.CHOICE : Kind.TEXT;
        }
        if (type == Integer.class || type == int.class) return Kind.INT;
        if (type == Double.class || type == double.class
                || type == Float.class || type == float.class) return Kind.DECIMAL;
        if (type == Boolean.class || type == boolean.class) return Kind.BOOL;
        if (type == Float[].class || type == Double[].class
                || type == float[].class || type == double[].class) return Kind.FLOATS;
        // A List<String> is edited as comma separated text. Any other list is edited as JSON. A
        // raw List is no ParameterizedType, so it falls through to null and also becomes JSON.
        if (type instanceof ParameterizedType p && p.getRawType() == List.class) {
            return p.getActualTypeArguments()[0] == String.class ? Kind.LIST : Kind.JSON;
        }
        return null;
    }

    /** Every field in one group, in declaration order. */
    public static List<Spec> inGroup(String group) {
        return specs().stream().filter(s -> s.group().equals(group)).toList();
    }

    /** Whether this top level field is a look field. */
    public static boolean isLook(String top) {
        return LOOK.contains(top);
    }

    /** @return the spec for a full path, or {@code null} */
    public static Spec spec(String path) {
        return specs().stream().filter(s -> s.path().equals(path)).findFirst().orElse(null);
    }

    /** DragonMineZ' own default for every field, as Gson writes a fresh form. */
    private static JsonObject defaults;

    public static synchronized JsonObject defaults() {
        // The defaults are built once and shared, so callers must copy before they change them.
        if (defaults == null) defaults = toJson(new FormConfig.FormData());
        return defaults;
    }

    /** The default at a (possibly nested) path, or null if DragonMineZ has none. */
    public static JsonElement defaultAt(String path) {
        JsonElement value = get(defaults(), path);
        // The copy keeps callers from changing the cached defaults.
        return value == null ? null : value.deepCopy();
    }

    private static final Gson GSON = new Gson();

    /**
     * Nulls are serialized so that a removed field, which changes() writes as JSON null, stays in
     * the exported text.
     */
    public static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    /**
     * Why a value may not be put into a form, a draft or an export, or
     * {@code null} when it may.
     *
     * <ul>
     * <li>Every number has to be finite.</li>
     * <li>A text stays within its length, and a colour is #RRGGBB.</li>
     * <li>A resource field holds nothing but the characters of a resource
     * location.</li>
     * <li>A three value field holds three numbers above 0 and at most 16.</li>
     * </ul>
     */
    public static String check(String path, JsonElement value) {
        // An unset value always passes.
        if (value == null || value.isJsonNull()) return null;
        // The finite test runs before the spec lookup, so every number is covered, including
        // numbers under unknown paths and numbers deep inside custom JSON values.
        String finite = finite(value);
        if (finite != null) return path + ": " + finite;
        Spec spec = spec(path);
        // For an unknown path, only the inner keys that have a spec of their own are checked; any
        // other key passes unchecked. This is how check(top, object) covers a whole nested field
        // such as aura3DStyle.
        if (spec == null) {
            // a nested object is checked field by field where the builder
            // knows the fields
            if (value.isJsonObject()) {
                for (Map.Entry<String, JsonElement> inner : value.getAsJsonObject().entrySet()) {
                    if (spec(path + "." + inner.getKey()) == null) continue;
                    String wrong = check(path + "." + inner.getKey(), inner.getValue());
                    if (wrong != null) return wrong;
                }
            }
            return null;
        }
        // The rules for length, resource and hair code go by the last segment, so
        // "aura3DStyle.auraType3D" would be held to the same rule as "auraType3D".
        String key = path.substring(path.lastIndexOf('.') + 1);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String text = value.getAsString();
            // A forced hair code may be 262144 characters long (256 * 1024); any other text may be
            // 512.
            int most = key.equals("forcedHairCode") ? HAIR_CODE_MOST : TEXT_MOST;
            if (text.length() > most)
                return path + " is longer than " + most + " characters";
            // An empty colour passes.
            if (spec.kind() == Kind.COLOR && !text.isEmpty()
                    && !text.matches("#[0-9a-fA-F]{6}"))
                return path + ": a colour is #RRGGBB";
            if (RESOURCE.contains(key)) {
                // extraFormLayer is checked exactly as typed, so "Layer" fails. The other resource
                // fields are lower-cased before the test, so "Kakarot" passes even though it is
                // stored as typed.
                String plain = key.equals("extraFormLayer") ? text
                        : text.toLowerCase(java.util.Locale.ROOT);
                // the layer of a form may carry a namespace
                boolean ok = key.equals("extraFormLayer") && plain.contains(":")
                        ? plain.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                        : plain.matches("[a-z0-9/._-]*");
                if (!ok) return path + ": only a-z 0-9 / . _ - "
                        + "(DragonMineZ makes a texture path of it)";
            }
        }
        if (spec.kind() == Kind.FLOATS) {
            if (!value.isJsonArray()) return path + " is a list of numbers";
            JsonArray list = value.getAsJsonArray();
            for (JsonElement e : list) {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber())
                    return path + " holds something that is no number";
            }
            // Three value fields are matched by full path, not by the last segment, because each
            // size is named in full in TRIPLES.
            if (TRIPLES.contains(path)) {
                if (list.size() != 3) return path + " needs three numbers (x, y, z)";
                // The lower bound is exclusive and the upper inclusive: 0 fails, 16 passes.
                for (JsonElement e : list)
                    if (e.getAsDouble() <= 0 || e.getAsDouble() > 16)
                        return path + ": each number above 0 and at most 16";
            }
        }
        return null;
    }

    /** Why a number somewhere in the value is not finite, or {@code null}. */
    private static String finite(JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            double d = value.getAsDouble();
            return Double.isFinite(d) ? null : "not a finite number";
        }
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                String wrong = finite(e);
                if (wrong != null) return wrong;
            }
        }
        if (value.isJsonObject()) {
            for (JsonElement e : value.getAsJsonObject().asMap().values()) {
                String wrong = finite(e);
                if (wrong != null) return wrong;
            }
        }
        return null;
    }

    /**
     * The smallest and largest finite value of a top level number in the
     * forms, or {@code null} when none holds one.
     */
    public static double[] range(String key, java.util.Collection<JsonObject> forms) {
        // This looks only at top level numbers, and skips non-numbers and non-finite values.
        // Values 1.5, 0.5 and "x" give {0.5, 1.5}.
        double[] out = null;
        for (JsonObject form : forms) {
            JsonElement value = form.get(key);
            if (value == null || !value.isJsonPrimitive()
                    || !value.getAsJsonPrimitive().isNumber()
                    || !Double.isFinite(value.getAsDouble())) continue;
            double d = value.getAsDouble();
            out = out == null ? new double[] {d, d}
                    : new double[] {Math.min(out[0], d), Math.max(out[1], d)};
        }
        return out;
    }

    /** Whether the top level field is one of the "Strength" multipliers. */
    public static boolean isMultiplier(String top) {
        // This goes by group, so every field listed under "Strength" counts, including
        // attackSpeed.
        return "Strength".equals(GROUP_OF.get(top));
    }

    /**
     * The values offered for a field: its seeds, then every non-empty value
     * the given forms hold for it.
     */
    public static List<String> known(Spec spec, java.util.Collection<JsonObject> forms) {
        // "aura3DStyle.auraType3D" looks up "auraType3D", while "outlineShader.colorMode" looks up
        // its full path.
        String seedKey = spec.path().startsWith("outlineShader.")
                ? spec.path() // outline fields are seeded by their full path
                : spec.path().substring(spec.path().lastIndexOf('.') + 1);
        // Seeds come first, then form values in the order found; duplicates are kept once.
        Set<String> out = new LinkedHashSet<>(SEEDS.getOrDefault(seedKey, List.of()));
        for (JsonObject form : forms) {
            JsonElement value = get(form, spec.path());
            // A number or a flag is offered as its text.
            if (value != null && value.isJsonPrimitive()
                    && !value.getAsString().isEmpty()) out.add(value.getAsString());
        }
        return List.copyOf(out);
    }

    /** The form as Gson writes it. */
    public static JsonObject toJson(FormConfig.FormData data) {
        return GSON.toJsonTree(data).getAsJsonObject();
    }

    /** The value at a (possibly nested) path, or null when absent. */
    public static JsonElement get(JsonObject form, String path) {
        int dot = path.indexOf('.');
        // JSON null counts as absent, the same as a missing key.
        if (dot < 0) {
            JsonElement value = form.get(path);
            return value == null || value.isJsonNull() ? null : value;
        }
        JsonElement parent = form.get(path.substring(0, dot));
        // A parent that is no object gives null rather than throwing.
        return parent != null && parent.isJsonObject()
                ? get(parent.getAsJsonObject(), path.substring(dot + 1)) : null;
    }

    /**
     * Writes a value at a (possibly nested) path; a null value removes the
     * field, and a parent object left empty goes with it.
     */
    public static void set(JsonObject form, String path, JsonElement value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) form.remove(path);
            else form.add(path, value);
            return;
        }
        String top = path.substring(0, dot);
        JsonElement parent = form.get(top);
        // A missing parent, or one that is not an object, is replaced by a fresh object.
        JsonObject inner = parent != null && parent.isJsonObject()
                ? parent.getAsJsonObject() : new JsonObject();
        set(inner, path.substring(dot + 1), value);
        // Clearing the last key of a nested object removes the object itself, so no empty {}
        // reaches the export.
        if (inner.size() == 0) form.remove(top);
        else form.add(top, inner);
    }

    /**
     * The override object to export: only the top level fields that differ
     * between the two; a removed field is written as JSON null.
     */
    public static JsonObject changes(JsonObject before, JsonObject now) {
        JsonObject out = new JsonObject();
        Set<String> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(now.keySet());
        for (String key : keys) {
            JsonElement a = before.get(key);
            JsonElement b = now.get(key);
            // The comparison is deep and covers only top level keys, so a change inside
            // aura3DStyle exports the whole aura3DStyle object.
            if (a == null ? b == null : a.equals(b)) continue;
            out.add(key, b == null ? JsonNull.INSTANCE : b.deepCopy());
        }
        return out;
    }

    /** A value as a line for the value column. */
    public static String show(JsonElement value) {
        if (value == null || value.isJsonNull()) return "unset";
        if (value.isJsonPrimitive()) return value.getAsString();
        // An empty array shows as an empty line, because allMatch holds on no elements.
        if (value.isJsonArray()
                && value.getAsJsonArray().asList().stream().allMatch(JsonElement::isJsonPrimitive)) {
            List<String> parts = new ArrayList<>();
            value.getAsJsonArray().forEach(e -> parts.add(e.getAsString()));
            return String.join(", ", parts);
        }
        return value.toString();
    }

    /** Parses what the player typed for this field, {@code null} meaning unset. */
    public static JsonElement parse(Spec spec, String text) {
        // Blank input, "unset" and "default" all mean unset, in any case.
        String t = text.trim();
        if (t.isEmpty() || t.equalsIgnoreCase("unset") || t.equalsIgnoreCase("default"))
            return null;
        JsonElement out = parseRaw(spec, t);
        // check runs on every parsed value, so a bad value always comes out of parse as
        // IllegalArgumentException.
        String wrong = check(spec.path(), out);
        if (wrong != null) throw new IllegalArgumentException(wrong);
        return out;
    }

    private static JsonElement parseRaw(Spec spec, String t) {
        try {
            return switch (spec.kind()) {
                // A decimal or a value outside the int range is refused here.
                case INT -> new JsonPrimitive(Integer.parseInt(t));
                case DECIMAL -> new JsonPrimitive(round(finiteNumber(t)));
                case BOOL -> {
                    if (!t.equalsIgnoreCase("true") && !t.equalsIgnoreCase("false"))
                        throw new IllegalArgumentException("say true or false");
                    yield new JsonPrimitive(Boolean.parseBoolean(t.toLowerCase(java.util.Locale.ROOT)));
                }
                case COLOR -> {
                    // The colour is taken with or without '#' and stored in upper case: "abcdef"
                    // becomes "#ABCDEF".
                    String hex = t.startsWith("#") ? t.substring(1) : t;
                    if (!hex.matches("[0-9a-fA-F]{6}"))
                        throw new IllegalArgumentException("a colour is #RRGGBB");
                    yield new JsonPrimitive("#" + hex.toUpperCase(java.util.Locale.ROOT));
                }
                case FLOATS -> {
                    JsonArray out = new JsonArray();
                    // Brackets are stripped and every part must be a finite number, so an empty
                    // part such as a trailing comma is refused. Example: "1, 1.2,0.9" gives
                    // [1.0,1.2,0.9].
                    for (String part : t.replace("[", "").replace("]", "").split(","))
                        out.add(round(finiteNumber(part.trim())));
                    yield out;
                }
                case LIST -> {
                    JsonArray out = new JsonArray();
                    // Quotes and brackets are stripped and blank parts dropped, so an entry can
                    // hold neither a comma nor a double quote.
                    for (String part : t.replace("[", "").replace("]", "")
                            .replace("\"", "").split(","))
                        if (!part.isBlank()) out.add(part.trim());
                    yield out;
                }
                case JSON -> JsonParser.parseString(t);
                // a custom model is lower-cased: resource locations hold no
                // capital letter
                case TEXT, CHOICE -> new JsonPrimitive(spec.path().endsWith("customModel")
                        ? t.toLowerCase(java.util.Locale.ROOT) : t);
            };
        } catch (NumberFormatException | JsonParseException | StackOverflowError e) {
            // StackOverflowError: deeply nested JSON overruns the recursive parser
            throw new IllegalArgumentException("not a "
                    + spec.kind().name().toLowerCase(java.util.Locale.ROOT) + ": "
                    + (t.length() > 40 ? t.substring(0, 40) + "..." : t));
        }
    }

    /**
     * Moves a value one step up or down, or cycles a choice through the known
     * values, for the arrows of the value column. A step that fails the
     * field's check answers nothing, and so does anything that cannot be
     * stepped: a colour, a text, a list of strings, a custom JSON value.
     */
    public static JsonElement step(Spec spec, JsonElement now, int direction,
            boolean coarse, List<String> known) {
        try {
            JsonElement out = stepRaw(spec, now, direction, coarse, known);
            // Every stepped value must pass the field's check. For example, modelScaling stepped
            // from 0.05 down to 0 gives null, not the value.
            return out != null && check(spec.path(), out) == null ? out : null;
        } catch (UnsupportedOperationException | IllegalStateException
                | NumberFormatException odd) {
            // a value of the wrong kind cannot be stepped
            return null;
        }
    }

    private static JsonElement stepRaw(Spec spec, JsonElement now, int direction,
            boolean coarse, List<String> known) {
        return switch (spec.kind()) {
            case INT -> {
                // An unset integer steps from 0. A coarse step is 5.
                int base = now == null ? 0 : now.getAsInt();
                yield new JsonPrimitive(base + direction * (coarse ? 5 : 1));
            }
            case DECIMAL -> {
                double base = now == null ? 0 : now.getAsDouble();
                // The result is rounded to four places so that steps stay exact. For example, 0.1
                // + 0.05 would be 0.15000000000000002 without rounding and is 0.15 with it, which
                // the self-test compares with !=.
                yield new JsonPrimitive(round(base + direction * (coarse ? 0.25 : 0.05)));
            }
            case FLOATS -> {
                // An unset number list cannot be stepped. Every element moves by the same amount.
                // A null element throws inside getAsDouble, and step() turns that into null.
                if (now == null || !now.isJsonArray()) yield null;
                JsonArray out = new JsonArray();
                now.getAsJsonArray().forEach(e -> out.add(round(
                        e.getAsDouble() + direction * (coarse ? 0.25 : 0.05))));
                yield out;
            }
            // The direction is ignored: a flag toggles, and an unset flag becomes true.
            case BOOL -> new JsonPrimitive(now == null || !now.getAsBoolean());
            case CHOICE -> {
                if (known.isEmpty()) yield null;
                // A value that is not among the known ones starts at the first going forward and
                // at the last going back. Otherwise the index wraps around. With [a, b], "b" +1
                // gives "a", and "free" -1 gives "b".
                int at = now == null ? -1 : known.indexOf(now.getAsString());
                int next = at < 0 ? (direction > 0 ? 0 : known.size() - 1)
                        : Math.floorMod(at + direction, known.size());
                yield new JsonPrimitive(known.get(next));
            }
            default -> null; // color, text, list and custom JSON type their value
        };
    }

    /** Parses a number, refusing NaN and the infinities. */
    private static double finiteNumber(String text) {
        double d = Double.parseDouble(text);
        // Double.parseDouble accepts "NaN", "Infinity" and overflowing literals, so they are
        // refused after parsing.
        if (!Double.isFinite(d)) throw new NumberFormatException(text); // "NaN", "1e400"
        return d;
    }

    private static double round(double value) {
        // Four decimal places: 1.23456 becomes 1.2346.
        return Math.round(value * 10000) / 10000.0;
    }

    /** The export file name for a form, lower-cased, other characters as "_". */
    public static String fileName(String group, String form) {
        // Anything outside [a-z0-9_.-] becomes "_", but dots are kept: "Super Saiyan" with "../x"
        // gives "super_saiyan..._x.json".
        return (group + "." + form).toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9_.-]", "_") + ".json";
    }

    /**
     * Lays the look fields of a held edit over DragonMineZ' live form and puts
     * the originals back on {@link #restore()}. Every field is checked and
     * read, but only the look fields ({@link Spec#live()}) are written into
     * the live form.
     */
    public static final class Live {

        private final FormConfig.FormData data;

        /** top level field name to its value before the first laid over one */
        private final Map<String, Object> before = new LinkedHashMap<>();

        public Live(FormConfig.FormData data) {
            this.data = data;
        }

        public FormConfig.FormData data() {
            return data;
        }

        /**
         * Lays a value over the live form through DragonMineZ' own reading, or
         * refuses it: a refusal throws before anything is written, so a bad
         * value never reaches the form and the caller keeps the old one.
         */
        public void accept(Spec spec, JsonObject working) {
            Field field = FormBuilderFields.field(spec.top());
            // checked against the whole top level field
            String wrong = check(spec.top(), working.get(spec.top()));
            if (wrong != null) throw new IllegalArgumentException(wrong);
            // Reading happens before the live test, so a value that cannot be read is refused even
            // for a field that is never laid over.
            Object value = read(field, working.get(spec.top()));
            if (!spec.live()) return;
            try {
                // Only the first original of each field is kept, so repeated edits of one field
                // still restore to the value from before the first one.
                if (!before.containsKey(spec.top()))
                    before.put(spec.top(), field.get(data));
                field.set(data, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Caches are dropped after every write so that derived values, such as the RGB hair
            // colour, follow the new text.
            dropCaches(data);
        }

        /** Puts every laid over value back to exactly the form DragonMineZ held. */
        public void restore() {
            // Once the loop has run, the map is cleared, so a second restore() writes nothing and
            // drops no caches.
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                try {
                    field(entry.getKey()).set(data, entry.getValue());
                } catch (IllegalAccessException ignored) {
                    // every laid over field still exists
                }
            }
            if (!before.isEmpty()) dropCaches(data);
            before.clear();
        }

        public boolean changed() {
            return !before.isEmpty();
        }

        /**
         * Runs the given body with the form back as it was before the first
         * field the held edit laid over, then puts the held edit back over it.
         */
        public void asOriginal(Runnable body) {
            // The held edit is captured field by field as it is swapped out. The finally block
            // puts back only what was captured, even if the body or a later swap throws.
            Map<String, Object> now = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, Object> entry : before.entrySet()) {
                    Field field = field(entry.getKey());
                    now.put(entry.getKey(), field.get(data));
                    field.set(data, entry.getValue());
                }
                // The caches are dropped before the body runs, so that derived values show the
                // original and not the edit.
                dropCaches(data);
                body.run();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } finally {
                for (Map.Entry<String, Object> entry : now.entrySet()) {
                    try {
                        field(entry.getKey()).set(data, entry.getValue());
                    } catch (IllegalAccessException ignored) {
                        // every held over field still exists
                    }
                }
                dropCaches(data);
            }
        }
    }

    /**
     * Lays the look fields of an override over a form. A field that is no
     * look field, fails the check or cannot be read is reported and left out.
     *
     * @return one line per refused field
     */
    public static List<String> applyLook(FormConfig.FormData data, JsonObject look) {
        // Nothing is recorded for undoing this. Each field stands alone, so one refusal does not
        // stop the rest.
        List<String> refused = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : look.entrySet()) {
            String top = entry.getKey();
            if (!isLook(top)) {
                refused.add(top + " is no look field");
                continue;
            }
            try {
                String wrong = check(top, entry.getValue());
                if (wrong != null) throw new IllegalArgumentException(wrong);
                Field field = field(top);
                field.set(data, read(field, entry.getValue()));
            } catch (RuntimeException | IllegalAccessException e) {
                refused.add(top + ": " + e.getMessage());
            }
        }
        // the caches derive from the fields; drop them so the new values show
        dropCaches(data);
        return refused;
    }

    /**
     * Only FormData's own declared fields are looked up, so an inherited field throws
     * IllegalStateException.
     */
    private static Field field(String name) {
        try {
            Field field = FormConfig.FormData.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("DragonMineZ has no form field " + name);
        }
    }

    /**
     * The value itself, read by Gson into the field's type, or DragonMineZ'
     * default when unset; a value that cannot be read is refused with a
     * readable message.
     */
    private static Object read(Field field, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            try {
                // A new FormData is made on each call, so the default object given to one form is
                // never the object given to another.
                return field.get(new FormConfig.FormData()); // DragonMineZ' own default
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            // The generic type is passed so that a list keeps its element type.
            return GSON.fromJson(value, field.getGenericType());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(field.getName()
                    + " does not read: " + e.getMessage());
        }
    }

    /**
     * Clears the non-primitive transient caches {@code FormData} derives from
     * its fields, such as the hair colour, so they are rebuilt on read.
     */
    private static void dropCaches(FormConfig.FormData data) {
        for (Field field : FormConfig.FormData.class.getDeclaredFields()) {
            if (!Modifier.isTransient(field.getModifiers())
                    || Modifier.isStatic(field.getModifiers())) continue;
            // A primitive cannot hold null, so primitive caches are left as they are.
            if (field.getType().isPrimitive()) continue;
            try {
                field.setAccessible(true);
                field.set(data, null);
            } catch (IllegalAccessException | RuntimeException ignored) {
                // a field we cannot reset stays
            }
        }
    }

    /**
     * Checks the builder's assumptions against DragonMineZ' {@code FormData}:
     * completeness of the groups, the round trip through the live form, the
     * parse behaviour. Returns one line per broken assumption; an empty list
     * is the green light.
     */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        for (Spec spec : specs())
            if (spec.group().equals("Other"))
                wrong.add("DragonMineZ form field " + spec.path() + " has no builder group");
        for (String needed : List.of("aura3DStyle.coreColor", "outlineShader.colorMode",
                "modelScaling", "mobEffects", "strMultiplier"))
            if (specs().stream().noneMatch(s -> s.path().equals(needed)))
                wrong.add("builder misses " + needed);
        Spec strength = specs().stream().filter(s -> s.path().equals("strMultiplier"))
                .findFirst().orElse(null);
        if (strength == null || strength.live() || strength.kind() != Kind.DECIMAL)
            wrong.add("a multiplier is laid over live or not a number");
        Spec mode = specs().stream().filter(s -> s.path().equals("outlineShader.colorMode"))
                .findFirst().orElse(null);
        if (mode == null || mode.kind() != Kind.CHOICE
                || !known(mode, List.of()).contains("gradient"))
            wrong.add("the outline colour mode is no choice of DragonMineZ' modes");

        // A cached RGB value is filled before the snapshot, so the test shows whether a stale
        // cache survives the edit.
        FormConfig.FormData data = new FormConfig.FormData();
        // a cached color must not come back: DragonMineZ holds the value it
        // computed from the text
        data.setHairColor("#111111");
        data.getRgbHairColor();
        // Transient caches are not in Gson's output, so the RGB value is checked on its own below.
        String original = GSON.toJson(data);
        JsonObject start = toJson(data);
        JsonObject working = start.deepCopy();
        Live live = new Live(data);

        Spec hair = specs().stream().filter(s -> s.path().equals("hairColor"))
                .findFirst().orElseThrow();
        Spec core = specs().stream().filter(s -> s.path().equals("aura3DStyle.coreColor"))
                .findFirst().orElseThrow();
        // If strMultiplier is missing, that has been reported already; hair stands in so the
        // remaining steps still run.
        Spec str = strength == null ? hair : strength;
        set(working, hair.path(), parse(hair, "abcdef"));
        live.accept(hair, working);
        set(working, core.path(), parse(core, "#00ff00"));
        live.accept(core, working);
        // a multiplier goes into the export but never into the live form
        set(working, str.path(), parse(str, "9"));
        live.accept(str, working);
        float[] rgb = data.getRgbHairColor();
        if (!"#ABCDEF".equals(data.getHairColor()) || rgb == null
                || Math.abs(rgb[0] - 0xAB / 255f) > 0.01f)
            wrong.add("a hair colour laid over does not show (cached colour kept)");
        if (data.getAura3DStyle() == null
                || !"#00FF00".equals(data.getAura3DStyle().getCoreColor()))
            wrong.add("a 3D style colour laid over does not show");
        if (new JsonPrimitive(9.0).equals(toJson(data).get("strMultiplier")))
            wrong.add("a multiplier was laid over the client's copy");
        JsonObject diff = changes(start, working);
        if (!diff.keySet().equals(Set.of("hairColor", "aura3DStyle", "strMultiplier")))
            wrong.add("changes are " + diff.keySet());
        // an unset field leaves the export as JSON null
        set(working, hair.path(), parse(hair, "unset"));
        live.accept(hair, working);
        if (!"".equals(data.getHairColor())
                || !changes(start, working).get("hairColor").isJsonNull())
            wrong.add("unset does not give DragonMineZ' default or does not reach the export");
        // a value DragonMineZ cannot read is refused before it reaches the live form
        try {
            set(working, "mobEffects", JsonParser.parseString("\"not a list\""));
            live.accept(specs().stream().filter(s -> s.path().equals("mobEffects"))
                    .findFirst().orElseThrow(), working);
            wrong.add("a value DragonMineZ cannot read was accepted");
        } catch (IllegalArgumentException expected) {
            // refused before it could reach the live form
        }
        live.restore();
        // The second call checks that restore() leaves the form unchanged when called again.
        live.restore();
        if (!GSON.toJson(data).equals(original) || data.getRgbHairColor() == null
                || Math.abs(data.getRgbHairColor()[0] - 0x11 / 255f) > 0.01f)
            wrong.add("restoring leaves a trace");

        JsonObject nested = new JsonObject();
        set(nested, "outlineShader.enabled", new JsonPrimitive(true));
        set(nested, "outlineShader.enabled", null);
        if (nested.has("outlineShader")) wrong.add("an emptied nested object stays");

        // the steps of a decimal and the cycle of a choice
        Spec number = new Spec("x", "Other", Kind.DECIMAL, false);
        if (step(number, new JsonPrimitive(0.1), 1, false, List.of()).getAsDouble() != 0.15
                || step(number, null, -1, true, List.of()).getAsDouble() != -0.25)
            wrong.add("decimal steps do not hold");
        Spec choice = new Spec("y", "Other", Kind.CHOICE, false);
        if (!"a".equals(step(choice, new JsonPrimitive("b"), 1, false, List.of("a", "b")).getAsString())
                || !"b".equals(step(choice, new JsonPrimitive("free"), -1, false, List.of("a", "b")).getAsString()))
            wrong.add("a choice does not cycle");

        try {
            // Five digits are refused rather than padded.
            parse(hair, "#12345"); // short hex is a typo, not a color
            wrong.add("a short hex passes");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        if (!parse(new Spec("z", "Other", Kind.FLOATS, false), "1, 1.2,0.9").toString()
                .equals("[1.0,1.2,0.9]"))
            wrong.add("a number list does not parse");
        if (!fileName("Super Saiyan", "../x").equals("super_saiyan..._x.json"))
            wrong.add("export file name is " + fileName("Super Saiyan", "../x"));
        wrong.addAll(crashList());
        return wrong;
    }

    /**
     * Checks that the builder writes nothing DragonMineZ breaks on: unset
     * fields, values that fail while drawing, non-finite numbers, bad model
     * scales, steps on odd values, overrides and the before/after swap.
     * Returns one line per failure.
     */
    static List<String> crashList() {
        List<String> wrong = new ArrayList<>();
        FormConfig.FormData fresh = new FormConfig.FormData();
        Live probe = new Live(fresh);
        JsonObject blank = toJson(fresh);

        // C1: clearing any look field must never leave null in DragonMineZ'
        // live form where DragonMineZ has a default.
        for (Spec spec : specs()) {
            if (!spec.live()) continue;
            // Each case starts from a fresh copy, while probe gathers originals until the restore
            // below.
            JsonObject w = blank.deepCopy();
            set(w, spec.path(), null);
            try {
                probe.accept(spec, w);
                Object now = field(spec.top()).get(fresh);
                Object dmz = field(spec.top()).get(new FormConfig.FormData());
                if (now == null && dmz != null)
                    wrong.add("C1 unset " + spec.path() + " leaves null where DragonMineZ has " + dmz);
            } catch (RuntimeException | IllegalAccessException e) {
                wrong.add("C1 unset " + spec.path() + " is refused: " + e.getMessage());
            }
        }
        probe.restore();

        // C2: a value DragonMineZ breaks on while drawing must never pass here.
        for (String[] bad : new String[][] {
                {"auraType", "Kakarot Aura"},
                {"auraType", "my aura"},
                {"customModel", "ssj 4"},
                {"extraFormLayer", "Bad Layer"},
                {"extraFormLayer", "Layer"},
                {"extraAuraType3D", "sparking!"}})
            if (check(bad[0], new JsonPrimitive(bad[1])) == null)
                wrong.add("C2 " + bad[0] + " = \"" + bad[1]
                        + "\" passes, DragonMineZ throws on it while drawing");
        if (check("customModel", new JsonPrimitive("Buffed")) != null // lower-cased on reading
                || check("extraFormLayer", new JsonPrimitive("dragonminez:textures/x.png")) != null // legal layer
                || check("auraType", new JsonPrimitive("")) != null
                || check("auraType3D", new JsonPrimitive("userPreference")) != null
                || check("auraType", new JsonPrimitive("Kakarot")) != null) // reads lower-cased
            wrong.add("C2 a value DragonMineZ can draw is refused");
        // the same holds for a draft or an import
        JsonObject badDraft = blank.deepCopy();
        badDraft.addProperty("auraType", "Bad Type");
        try {
            probe.accept(spec("auraType"), badDraft);
            wrong.add("C2 a draft or import with a bad aura type is laid over");
        } catch (IllegalArgumentException expected) {
            // never reaches the live form
        }
        probe.restore();

        // C3: no number that is not finite may be parsed into a field.
        for (String[] bad : new String[][] {
                {"tintIntensity", "NaN"},
                {"tintIntensity", "1e400"},
                {"aura3DStyle.waveSpeed", "-Infinity"},
                {"modelScaling", "1, NaN, 1"},
                {"mobEffects", "[{\"amplifier\": 1e400}]"}}) {
            try {
                parse(spec(bad[0]), bad[1]);
                wrong.add("C3 " + bad[0] + " takes " + bad[1]);
            } catch (IllegalArgumentException expected) {
                // refused before it could reach the form
            }
        }

        // C4: modelScaling takes three numbers above 0 and at most 16.
        for (String bad : new String[] {"1, 1", "0, 1, 1", "1, 1, 99", "-1, 1, 1"})
            try {
                // "1, 1" has the wrong count, 0 and -1 are not above 0, and 99 is above 16.
                parse(spec("modelScaling"), bad);
                wrong.add("C4 modelScaling takes " + bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }

        // C5: an arrow on an odd value must not give a value.
        if (step(spec("modelScaling"), JsonParser.parseString("[1.0,null,1.0]"), 1, false,
                        List.of()) != null
                || step(spec("auraLayer"), new JsonPrimitive("abc"), 1, false,
                        List.of()) != null)
            wrong.add("C5 a step on an odd value gives a value");

        // C6: an override lays its good look fields over the form and reports
        // the rest instead of throwing.
        FormConfig.FormData server = new FormConfig.FormData();
        JsonObject look = new JsonObject();
        look.addProperty("hairColor", "#FF0000");
        look.addProperty("strMultiplier", 99.0); // not a look field
        look.addProperty("auraType", "Bad Type"); // fails the resource check
        List<String> refused = applyLook(server, look);
        // Exactly two refusals are expected: strMultiplier is no look field, and "Bad Type" fails
        // the resource check.
        if (refused.size() != 2 || !"#FF0000".equals(server.getHairColor())
                || Double.valueOf(99.0).equals(server.getStrMultiplier()))
            wrong.add("C6 an override lays " + refused + " wrongly over the server's form");

        // C7: asOriginal shows the original value inside the body and leaves
        // the held edit in place afterwards.
        FormConfig.FormData shown = new FormConfig.FormData();
        Live both = new Live(shown);
        JsonObject w = toJson(shown);
        set(w, "hairColor", new JsonPrimitive("#00FF00"));
        both.accept(spec("hairColor"), w);
        String[] seen = new String[1];
        // The body must see the value from before the edit, and the edit must be back afterwards.
        both.asOriginal(() -> seen[0] = shown.getHairColor());
        if (!"".equals(seen[0]) || !"#00FF00".equals(shown.getHairColor()))
            wrong.add("C7 before/after shows " + seen[0] + " and leaves " + shown.getHairColor());
        both.restore();
        return wrong;
    }
}
