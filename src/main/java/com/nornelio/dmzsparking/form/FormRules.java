package com.nornelio.dmzsparking.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.compat.OverhaulForms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules the forms module applies to the config tree: files to place, gaps to fill, lists and prices to set where the files still hold what was shipped. */
final class FormRules {

    static final double FOLLOW_UP_GATE = 25;

    /** Price of a level that is not sold for TP. */
    static final int NOT_SOLD = -1;

    /** The prices we want for one race+skill pair; -1 and Integer.MAX_VALUE mark levels not sold for TP. */
    record RacePrices(String race, String skill, boolean fromMaster, List<Integer> prices) {}

    /**
     * Where a DragonMineZ list exists, ours must start with it for the automatic extension to
     * apply. For example, saiyan superforms repeats DragonMineZ' 8 prices and adds two -1 levels.
     * writePathCheck also requires every level past DragonMineZ' list to be -1 or
     * Integer.MAX_VALUE, except for non-Saiyan superforms.
     */
    static final List<RacePrices> RACE_PRICES = List.of(
            new RacePrices("bioandroid", "godforms", false, List.of(-1, -1)),
            new RacePrices("bioandroid", "superforms", false, List.of(26000, 57000, 88000, 125000)),
            new RacePrices("namekian", "superforms", false, List.of(23000, 47000, 78000, 117000, 220000)),
            new RacePrices("namekian", "godforms", false, List.of(-1, -1, -1, -1)),
            new RacePrices("saiyan", "legendaryforms", false, List.of(-1, -1, -1, -1, -1)),
            new RacePrices("saiyan", "superforms", false, List.of(13000, 21000, 31000, 42000, 52000, 65000, 78000, 104000, -1, -1)),
            new RacePrices("saiyan", "godforms", false, List.of(-1, -1, -1, -1)),
            new RacePrices("saiyan", "evildivineforms", false, List.of(-1, -1, -1, -1)),
            new RacePrices("saiyan", "beastforms", true, List.of(-1)),
            new RacePrices("human", "majuubstyle", true, List.of(Integer.MAX_VALUE)),
            new RacePrices("saiyan", "dmzsparking_af", true, List.of(Integer.MAX_VALUE)),
            new RacePrices("human", "godforms", false, List.of(-1, -1)),
            new RacePrices("majin", "godforms", false, List.of(-1, -1)),
            new RacePrices("glind", "godforms", false, List.of(-1, -1, -1)),
            // master-only and locked at Integer.MAX_VALUE, so no TP price ever sells them
            new RacePrices("human", "god", true, List.of(Integer.MAX_VALUE, Integer.MAX_VALUE)),
            new RacePrices("human", "hellfusion", true, List.of(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)),
            new RacePrices("human", "majincells", true, List.of(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)),
            new RacePrices("majin", "shapeup", true, List.of(Integer.MAX_VALUE))
    );

    /** The Ultimate form, as it is named in incompatibleWith lists. */
    static final String ULTIMATE = "ultimate.ultimate";

    /** Top forms, per file, that are kept apart from Ultimate through their incompatibleWith list. */
    static final Map<String, List<String>> ULTIMATE_APART = Map.of(
            "races/saiyan/forms/godforms.json", List.of("supersaiyanblueevolved"),
            "races/saiyan/forms/evildivineforms.json", List.of("supersaiyanrosefullpower"),
            "races/namekian/forms/divineforms.json", List.of("supernamekiangod"),
            "races/bioandroid/forms/biogodforms.json", List.of("perfectblue"),
            "forms/ultrainstinct.json", List.of("sign", "mastered"),
            "forms/ultraego.json", List.of("sign", "mastered")
    );

    /** What the incompatibleWith list under a form holds now. */
    enum ListVerdict { SET, ALREADY, FOREIGN }

    /** The incompatibleWith verdict of one form; only a missing or empty list is ours to set. */
    static ListVerdict ultimateVerdict(JsonArray present) {
        // A non-empty list that holds Ultimate is ALREADY even if it holds other forms too. Any
        // other non-empty list is FOREIGN.
        if (present == null || present.isEmpty()) return ListVerdict.SET;
        return JsonEdits.holds(present, ULTIMATE) ? ListVerdict.ALREADY : ListVerdict.FOREIGN;
    }

    /** Keys DragonMineZ fills in with its own defaults when it rewrites a form file. */
    static final Map<String, JsonElement> DMZ_DEFAULTS = Map.of(
            "otherworldTimeDrain", new JsonPrimitive(1.0),
            "otherworldTimeDrainMastered", new JsonPrimitive(1.0),
            "sagaRequisite", new JsonPrimitive("")
    );

    /** True when a field holds DragonMineZ' own default while we ship a different value: the file was most likely filled in when DragonMineZ rewrote it, so the value is flagged rather than taken for a choice. */
    static boolean prefilledDefault(String field, JsonElement present, JsonElement shipped) {
        JsonElement dmz = DMZ_DEFAULTS.get(field);
        // Example: otherworldTimeDrain found at 1.0 while we ship 3.0 gives true. If we ship 1.0
        // ourselves it gives false, and a key missing from DMZ_DEFAULTS always gives false.
        return dmz != null && OwnShape.same(present, dmz) && !OwnShape.same(shipped, dmz);
    }

    private FormRules() {}

    /** Applies every rule to one tree; {@code judged} records the verdicts already reached, {@code overhaul} switches to Overhaul's scale and prices. */
    static void apply(ConfigWorkspace work, ClassLoader loader, boolean bundleChanged,
                      java.util.Set<String> recorded, JsonObject judged, boolean overhaul) throws IOException {
        java.util.Set<String> ours = FormBundle.ownForms(loader);
        // Null scale means no Overhaul profile, and every onScale call is skipped.
        java.util.Map<String, JsonObject> scale = overhaul ? FormProfileMigration.profile(loader, "overhaul") : null;
        // Gaps are only looked for when the bundle changed or the file was never recorded.
        // Otherwise a present file is left exactly as it stands.
        for (String file : FormBundle.FILES)
            place(work, loader, file, ours, bundleChanged || !recorded.contains(file), scale);
        // These rules run after every file is placed, so a file created just now is already there
        // for them to read.
        cellMax(work);
        keepApart(work);
        ultimateApart(work, judged);
        orangeSymbol(work, judged);
        godFire(work, judged);
        for (RacePrices prices : RACE_PRICES)
            racePrices(work, prices, overhaul);
    }

    private static void place(ConfigWorkspace work, ClassLoader loader, String file,
                              java.util.Set<String> ours, boolean lookForGaps, Map<String, JsonObject> scale) throws IOException {
        // A missing file is placed from the shipped bytes, put on Overhaul's scale when a profile
        // is given, and then left without any gap filling.
        if (!work.present(file)) {
            work.create(file, FormBundle.bytes(loader, file), "placed as shipped");
            // A freshly placed file is written on Overhaul's scale when that profile is active.
            JsonObject placed = work.read(file);
            JsonObject forms = JsonEdits.objectIn(placed, "forms");
            if (scale != null && forms != null && onScale(scale, groupOf(placed, file), forms, forms.keySet()) > 0)
                work.edited(file, "written on Overhaul's scale (profile overhaul)");
            return;
        }
        // Present file: only add what the shipped copy carries and the file lacks.
        JsonObject standing = work.read(file);
        // A file that reads as null is left untouched.
        if (standing == null || !lookForGaps) return;
        JsonObject shipped = FormBundle.json(loader, file);
        List<String> added = new ArrayList<>();
        for (java.util.Map.Entry<String, JsonElement> key : shipped.entrySet()) {
            // Top-level keys are only added, never replaced. "forms" is skipped here because it is
            // merged form by form below.
            if (key.getKey().equals("forms") || standing.has(key.getKey())) continue;
            // deepCopy keeps the shipped tree from being shared with the file being edited.
            standing.add(key.getKey(), key.getValue().deepCopy());
            added.add(key.getKey());
        }
        String group = groupOf(shipped, file);
        JsonObject shippedForms = JsonEdits.objectIn(shipped, "forms");
        if (shippedForms != null) {
            JsonObject standingForms = JsonEdits.objectAt(standing, "forms");
            for (java.util.Map.Entry<String, JsonElement> form : shippedForms.entrySet()) {
                // Only forms of our own are filled in.
                if (!ours.contains(group + "." + form.getKey()) || !form.getValue().isJsonObject()) continue;
                JsonObject there = JsonEdits.objectIn(standingForms, form.getKey());
                // A missing form is copied whole and then put on Overhaul's scale. Fields added to
                // an existing form are not scaled.
                if (!standingForms.has(form.getKey())) {
                    standingForms.add(form.getKey(), form.getValue().deepCopy());
                    added.add(form.getKey());
                    if (scale != null) onScale(scale, group, standingForms, java.util.Set.of(form.getKey()));
                } else if (there != null) for (java.util.Map.Entry<String, JsonElement> field : form.getValue().getAsJsonObject().entrySet())
                    if (!there.has(field.getKey())) {
                        there.add(field.getKey(), field.getValue().deepCopy());
                        added.add(form.getKey() + "." + field.getKey());
                    } else if (prefilledDefault(field.getKey(), there.get(field.getKey()), field.getValue()))
                        // A DragonMineZ default where we ship another value: flagged, never overwritten.
                        DMZSparking.LOGGER.warn("[Forms] {} {}.{}: found {} (DragonMineZ' default, probably filled in when DragonMineZ rewrote the file) - we would set {}. Left as it is; change it there if you want ours.",
                                file, form.getKey(), field.getKey(), there.get(field.getKey()), field.getValue());
            }
        }
        if (!added.isEmpty()) work.edited(file, "added what was missing of ours: " + String.join(", ", added));
    }

    /** Overlays Overhaul's profile onto the named forms of one group; returns the number of fields changed. */
    static int onScale(Map<String, JsonObject> scale, String group, JsonObject forms, java.util.Set<String> names) {
        int changed = 0;
        for (String name : names) {
            JsonObject entry = scale.get(group + "." + name);
            // Forms without a profile entry, or whose entry is not an object, count for nothing. A
            // zero total means the caller records no edit.
            if (entry != null && forms.get(name) != null && forms.get(name).isJsonObject())
                changed += FormProfileMigration.overlay(forms.getAsJsonObject(name), entry);
        }
        return changed;
    }

    /** Cell Max comes by wish only, and the Orange Giant Bio-Android is kept apart from it; lists or prices somebody else set are left alone. */
    private static void cellMax(ConfigWorkspace work) {
        JsonObject character = work.read("races/bioandroid/character.json");
        if (character != null) cellMaxSkillPrice(work, character);
        JsonObject giant = JsonEdits.objectIn(JsonEdits.objectIn(work.read("forms/piccolobiodata.json"), "forms"), "orangegiantbioandroid");
        if (giant != null) {
            String cellMaxForm = "cellmax.corruptedgiant";
            JsonArray apart = JsonEdits.arrayIn(giant, "incompatibleWith");
            // An empty list counts as unset, just like a missing one. A list that already holds
            // Cell Max is left without a warning.
            if (apart == null || apart.isEmpty()) { // no list of anybody's yet: ours to set
                JsonArray fresh = new JsonArray();
                fresh.add(cellMaxForm);
                giant.add("incompatibleWith", fresh);
                work.edited("forms/piccolobiodata.json", "Orange Giant Bio-Android kept apart from Cell Max - no two giants on one body");
            } else if (!JsonEdits.holds(apart, cellMaxForm)) DMZSparking.LOGGER.warn("[Forms] Orange Giant Bio-Android has its own incompatibleWith list without {} - left alone.", cellMaxForm);
        }
    }

    private static void cellMaxSkillPrice(ConfigWorkspace work, JsonObject character) {
        JsonObject costs = JsonEdits.objectAt(character, "formSkillsCosts");
        JsonElement entry = costs.get("cellmax");
        JsonArray standing = JsonEdits.prices(entry);
        // No price list exists yet, so the entry is written as master-only with a locked price.
        if (standing == null) {
            JsonObject ours = new JsonObject();
            ours.addProperty("buyFromMaster", true);
            JsonArray locked = new JsonArray();
            locked.add(Integer.MAX_VALUE);            // locked price: the skill is never bought with TP
            ours.add("prices", locked);
            costs.add("cellmax", ours);
            work.edited("races/bioandroid/character.json", "cellmax skill master-only with a locked price - the wish sets it");
        } else {
            // Our own entry is exactly one MAX_VALUE price on an object whose buyFromMaster is
            // true. A bare array can never count as master-only.
            boolean locked = standing.size() == 1 && JsonEdits.isInt(standing.get(0), Integer.MAX_VALUE);
            boolean masterOnly = entry.isJsonObject() && entry.getAsJsonObject().has("buyFromMaster") && entry.getAsJsonObject().get("buyFromMaster").getAsBoolean();
            if (!locked || !masterOnly)
                DMZSparking.LOGGER.warn("[Forms] {} prices the cellmax skill at {} - not one of our values, left alone. Cell Max is meant to come by wish only.", "races/bioandroid/character.json", standing);
        }
    }

    /** Keeps the top forms in ULTIMATE_APART from stacking with Ultimate, where their list is still ours to set. */
    private static void ultimateApart(ConfigWorkspace work, JsonObject judged) {
        // Without a verdict record the rule does nothing. Every judged rule below follows the same
        // pattern.
        if (judged == null) return;
        for (java.util.Map.Entry<String, List<String>> rule : ULTIMATE_APART.entrySet()) {
            JsonObject root = work.read(rule.getKey());
            JsonObject forms = JsonEdits.objectIn(root, "forms");
            if (forms == null) continue;
            String group = groupOf(root, rule.getKey());
            List<String> set = new ArrayList<>();
            for (String name : rule.getValue()) {
                // Each form is judged once; the verdict is recorded under this key.
                String key = "ultimate:" + rule.getKey() + "#" + name;
                JsonObject form = JsonEdits.objectIn(forms, name);
                // A recorded verdict is final: once a form has been judged under this key, it is
                // never looked at again, even if the file is later reset to what we shipped.
                if (form == null || judged.has(key)) continue;
                ListVerdict verdict = ultimateVerdict(JsonEdits.arrayIn(form, "incompatibleWith"));
                // An empty list is only set when the entry is exactly the one we shipped; otherwise it may be a choice.
                if (verdict == ListVerdict.SET && !OwnShape.untouched(form, OwnShape.shipped("dmzconfig/" + rule.getKey(), name),
                        OwnShape.profiles(group + "." + name), false)) {
                    judged.addProperty(key, "kept");
                    DMZSparking.LOGGER.warn("[Forms] {} {}: incompatibleWith is {} - we would set [{}], but the entry is not exactly the one we shipped, so the list may be a choice. Left as it is; Ultimate still stacks on it there.", rule.getKey(), name, form.get("incompatibleWith"), ULTIMATE);
                    continue;
                }
                if (verdict == ListVerdict.SET) {
                    JsonArray list = new JsonArray();
                    list.add(ULTIMATE);
                    form.add("incompatibleWith", list);
                    set.add(name);
                    judged.addProperty(key, "set");
                } else if (verdict == ListVerdict.ALREADY) {
                    judged.addProperty(key, "already");
                } else if (verdict == ListVerdict.FOREIGN) {
                    judged.addProperty(key, "kept"); // somebody else's list stands
                    DMZSparking.LOGGER.warn("[Forms] {} {} has its own incompatibleWith list without {} - left alone, Ultimate still stacks on it there.", rule.getKey(), name, ULTIMATE);
                }
            }
            if (!set.isEmpty()) work.edited(rule.getKey(), "takes no Ultimate, as DragonMineZ' top forms and its own UI/UE: " + String.join(", ", set));
        }
    }

    /** Our former skin symbol texture for Orange Piccolo. */
    static final String ORANGE_SYMBOL = "dmzsparking:textures/entity/form/orange_symbol.png";

    /** Orange Piccolo forms whose skin symbol is withdrawn. */
    static final List<String> ORANGE_FORMS = List.of("golden", "awakenedgoldengiant");

    /** What extraFormLayer holds now; only our own texture is ours to clear. */
    static ListVerdict symbolVerdict(String layer) {
        // Our texture is tested first. An empty layer means it was already cleared, and any other
        // text is somebody else's layer.
        if (layer.equals(ORANGE_SYMBOL)) return ListVerdict.SET;                 // our texture: to be cleared
        if (layer.isEmpty()) return ListVerdict.ALREADY;                         // already cleared
        return ListVerdict.FOREIGN;                                              // another layer stands there
    }

    private static void orangeSymbol(ConfigWorkspace work, JsonObject judged) {
        JsonObject root = work.read("races/namekian/forms/divineforms.json");
        JsonObject forms = JsonEdits.objectIn(root, "forms");
        if (judged == null || forms == null) return;
        List<String> cleared = new ArrayList<>();
        for (String name : ORANGE_FORMS) {
            String key = "symbol-off:races/namekian/forms/divineforms.json#" + name;
            JsonObject form = JsonEdits.objectIn(forms, name);
            if (form == null || judged.has(key)) continue;
            ListVerdict verdict = symbolVerdict(JsonEdits.text(form, "extraFormLayer"));
            if (verdict == ListVerdict.SET) {
                form.addProperty("extraFormLayer", "");
                cleared.add(name);
            }
            // Every form looked at gets a verdict, even when nothing was cleared, so it is not
            // judged again.
            judged.addProperty(key, verdict == ListVerdict.SET ? "cleared" : verdict == ListVerdict.ALREADY ? "already" : "kept");
        }
        if (!cleared.isEmpty()) work.edited("races/namekian/forms/divineforms.json",
                "Orange Piccolo's skin symbol withdrawn (now a ring behind the back): " + String.join(", ", cleared));
    }

    /** Super Saiyan God's outline: the old glow that is replaced, and the fire it is replaced with. */
    static final String GOD_FORMS = "races/saiyan/forms/godforms.json";
    static final String GOD_OUTLINE_OLD = "{\"enabled\":true,\"primaryColor\":\"#F4718A\",\"secondaryColor\":\"#520010\",\"outlineThickness\":1.0}";
    static final String GOD_OUTLINE_FIRE = "{\"enabled\":true,\"primaryColor\":\"#FFD336\",\"secondaryColor\":\"#FF3636\",\"outlineThickness\":2.5,\"fireIntensity\":1.0,\"colorMode\":\"gradient\",\"bodyGlow\":0.6}";

    static ListVerdict godFireVerdict(JsonObject outline) {
        // A missing outline, or one that is not an object, is never given the fire.
        if (outline == null) return ListVerdict.FOREIGN;
        // Gson compares objects as maps, so key order does not matter. Any extra non-null key, or
        // any changed value, makes the outline FOREIGN.
        JsonObject clean = new JsonObject(); // keys set to null count as absent
        outline.entrySet().forEach(e -> { if (!e.getValue().isJsonNull()) clean.add(e.getKey(), e.getValue()); });
        if (clean.equals(JsonParser.parseString(GOD_OUTLINE_FIRE))) return ListVerdict.ALREADY;
        return clean.equals(JsonParser.parseString(GOD_OUTLINE_OLD)) ? ListVerdict.SET : ListVerdict.FOREIGN;
    }

    /** Gives Super Saiyan God the fire outline, but only where the old glow still stands. */
    private static void godFire(ConfigWorkspace work, JsonObject judged) {
        JsonObject forms = JsonEdits.objectIn(work.read(GOD_FORMS), "forms");
        JsonObject form = forms == null ? null : JsonEdits.objectIn(forms, "supersaiyangod");
        String key = "god-fire:" + GOD_FORMS + "#supersaiyangod";
        // A missing form or a missing verdict record leaves the outline alone and records nothing.
        if (judged == null || form == null || judged.has(key)) return;
        JsonObject outline = form.get("outlineShader") != null && form.get("outlineShader").isJsonObject() ? form.getAsJsonObject("outlineShader") : null;
        ListVerdict verdict = godFireVerdict(outline);
        if (verdict == ListVerdict.SET) {
            form.add("outlineShader", JsonParser.parseString(GOD_OUTLINE_FIRE));
            work.edited(GOD_FORMS, "Super Saiyan God burns like DragonMineZ' ritual form (its outline)");
        }
        // Each verdict is stored, so a FOREIGN outline is not looked at again either.
        judged.addProperty(key, verdict == ListVerdict.SET ? "set" : verdict == ListVerdict.ALREADY ? "already" : "kept");
    }

    /** Frost god forms kept apart from Frieza's evolutions. */
    private static final java.util.Map<String, List<String>> KEPT_APART = java.util.Map.of(
            "golden", List.of("evolutionforms.second", "evolutionforms.third"),
            "black", List.of("evolutionforms.second", "evolutionforms.third")
    );

    /**
     * Unlike the other rules, this one has no verdict record and also appends to a list somebody
     * else wrote. Only entries reported as added are logged.
     */
    private static void keepApart(ConfigWorkspace work) {
        String file = "forms/frostgodforms.json";
        JsonObject forms = JsonEdits.objectIn(work.read(file), "forms");
        if (forms == null) return;
        List<String> added = new ArrayList<>();
        for (java.util.Map.Entry<String, List<String>> rule : KEPT_APART.entrySet()) {
            JsonObject form = JsonEdits.objectIn(forms, rule.getKey());
            if (form == null) continue;
            // Both evolutions are added, one by one, to whatever list the form already has.
            JsonArray list = JsonEdits.arrayAt(form, "incompatibleWith");
            for (String other : rule.getValue()) if (JsonEdits.add(list, other)) added.add(rule.getKey() + " - " + other);
        }
        if (!added.isEmpty()) work.edited(file, "kept apart from Frieza's evolutions: " + String.join(", ", added));
    }

    private static void racePrices(ConfigWorkspace work, RacePrices wanted, boolean overhaul) {
        String file = "races/" + wanted.race() + "/character.json";
        JsonObject character = work.read(file);
        if (character == null) return;
        JsonObject costs = JsonEdits.objectAt(character, "formSkillsCosts");
        JsonElement entry = costs.get(wanted.skill());
        // An object entry gives its "prices" array, and any other shape goes through
        // JsonEdits.prices. Null means there is no list at all, and then the whole entry is
        // written from ours.
        JsonArray prices = entry != null && entry.isJsonObject() ? JsonEdits.arrayIn(entry.getAsJsonObject(), "prices") : JsonEdits.prices(entry);
        if (prices == null) {
            JsonObject ours = new JsonObject();
            ours.addProperty("buyFromMaster", wanted.fromMaster());
            JsonArray list = new JsonArray();
            wanted.prices().forEach(list::add);
            ours.add("prices", list);
            costs.add(wanted.skill(), ours);
            work.edited(file, wanted.skill() + " priced " + wanted.prices());
            return;
        }
        // Overhaul's prices are only looked up when the Overhaul profile is active. Otherwise the
        // extension is skipped.
        List<Integer> extended = overhaulExtended(wanted.race(), wanted.skill(), prices, wanted.prices(),
                overhaul ? OverhaulForms.characterPrices(wanted.race(), wanted.skill()) : null);
        if (extended != null) { // Overhaul's list, extended by our extra levels
            JsonArray list = new JsonArray();
            extended.forEach(list::add);
            JsonObject ours = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
            // An existing buyFromMaster is kept, and only a missing one gets ours. A bare price
            // list is replaced by a new object.
            if (!ours.has("buyFromMaster")) ours.addProperty("buyFromMaster", wanted.fromMaster());
            ours.add("prices", list);
            costs.add(wanted.skill(), ours);
            work.edited(file, wanted.skill() + " Overhaul's default " + prices + " extended by our levels to " + extended);
            return;
        }
        // Branch order matters. An Overhaul list is extended first, then an untouched DragonMineZ
        // list. Only after that is a foreign list either set back or kept. A list that already
        // equals ours falls through every branch and is left as it is.
        if (untouchedDmzList(wanted.race(), wanted.skill(), prices, wanted.prices())) { // only an untouched DragonMineZ list is lengthened
            JsonArray list = new JsonArray();
            wanted.prices().forEach(list::add);
            JsonObject ours = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
            if (!ours.has("buyFromMaster")) ours.addProperty("buyFromMaster", wanted.fromMaster());
            ours.add("prices", list);
            costs.add(wanted.skill(), ours);
            work.edited(file, wanted.skill() + " DragonMineZ' default " + prices + " extended to " + wanted.prices());
            return;
        }
        // A foreign list is kept unless prices.keepEditedPrices is off, which sets ours back.
        else if (priceVerdict(prices, wanted.prices()) == PriceVerdict.FOREIGN && !SparkingServerConfig.keepEditedPrices()) {
            JsonArray list = new JsonArray();
            wanted.prices().forEach(list::add);
            JsonObject ours = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
            ours.addProperty("buyFromMaster", wanted.fromMaster());
            ours.add("prices", list);
            costs.add(wanted.skill(), ours);
            work.edited(file, wanted.skill() + " set back to our prices " + wanted.prices() + " (prices.keepEditedPrices = false)");
        } else if (priceVerdict(prices, wanted.prices()) == PriceVerdict.FOREIGN && !ConfigWorkspace.quiet)
            DMZSparking.LOGGER.info("[Forms] {}: {} has its own prices {} - kept (ours would be {}).", file, wanted.skill(), prices, wanted.prices());
    }

    /** DragonMineZ' shipped price lists; only a list still holding one of these is extended automatically. */
    static final java.util.Map<String, List<Integer>> DMZ_PRICES = java.util.Map.of(
            "saiyan/superforms", List.of(13000, 21000, 31000, 42000, 52000, 65000, 78000, 104000),
            "saiyan/legendaryforms", List.of(-1, -1, -1),
            "saiyan/godforms", List.of(),
            "namekian/superforms", List.of(23000, 47000, 78000, 117000),
            "namekian/godforms", List.of(),
            "bioandroid/godforms", List.of(),
            "human/godforms", List.of(),
            "majin/godforms", List.of(),
            "glind/godforms", List.of());

    /** True when the list is exactly DragonMineZ' shipped one and ours starts with it and adds levels. */
    static boolean untouchedDmzList(String race, String skill, JsonArray present, List<Integer> ours) {
        // Example: the saiyan superforms file still holds DragonMineZ' 8 prices, and ours starts
        // with those 8 and adds two -1 levels, so this is true. An empty DragonMineZ list matches
        // only an empty file list, which any longer list of ours then extends.
        List<Integer> dmz = DMZ_PRICES.get(race + "/" + skill);
        return dmz != null && priceVerdict(present, dmz) == PriceVerdict.CURRENT
                && ours.size() > dmz.size() && ours.subList(0, dmz.size()).equals(dmz);
    }

    /** Overhaul's list, when the file still holds it, extended by our levels past DragonMineZ' list; null otherwise. */
    static List<Integer> overhaulExtended(String race, String skill, JsonArray present, List<Integer> ours, List<Integer> overhaul) {
        // Example for a namekian superforms entry: ours has 5 levels and DragonMineZ' list has 4.
        // The result is Overhaul's list followed by 220000. When Overhaul's list equals
        // DragonMineZ' list, this returns null and untouchedDmzList handles it instead.
        List<Integer> dmz = DMZ_PRICES.get(race + "/" + skill);
        if (overhaul == null || dmz == null || overhaul.equals(dmz)) return null;
        if (priceVerdict(present, overhaul) != PriceVerdict.CURRENT || ours.size() <= dmz.size()
                || !ours.subList(0, dmz.size()).equals(dmz)) return null;
        List<Integer> out = new ArrayList<>(overhaul);
        out.addAll(ours.subList(dmz.size(), ours.size()));
        return out;
    }

    enum PriceVerdict { CURRENT, FOREIGN }

    /** CURRENT only when the list holds exactly the given numbers, in order. */
    static PriceVerdict priceVerdict(JsonArray present, List<Integer> ours) {
        // Any difference in length is FOREIGN, so a shorter list is never extended from here. An
        // empty file list matches only an empty list of ours.
        if (present.size() != ours.size()) return PriceVerdict.FOREIGN;
        for (int i = 0; i < present.size(); i++) {
            JsonElement v = present.get(i);
            // A null or non-numeric element makes the list FOREIGN, as with a gap left by an older
            // price list.
            if (!JsonEdits.isNumber(v) || v.getAsInt() != ours.get(i)) return PriceVerdict.FOREIGN;
        }
        return PriceVerdict.CURRENT;
    }

    /** Every judgment of the module in one run, no files: empty is good. */
    public static List<String> writePathCheck() {
        // Runs the module's judgments against fixed inputs without touching files. Every entry
        // returned names a rule that misjudges.
        List<String> wrong = new ArrayList<>();
        List<Integer> saiyanSuper = List.of(13000, 21000, 31000, 42000, 52000, 65000, 78000, 104000, -1, -1);
        JsonArray dmzSuper = new JsonArray(); DMZ_PRICES.get("saiyan/superforms").forEach(dmzSuper::add);
        JsonArray editedSuper = dmzSuper.deepCopy(); editedSuper.set(0, new JsonPrimitive(99999));
        if (!untouchedDmzList("saiyan", "superforms", dmzSuper, saiyanSuper)
                || untouchedDmzList("saiyan", "superforms", editedSuper, saiyanSuper)
                || !untouchedDmzList("saiyan", "godforms", new JsonArray(), List.of(80000, 160000))
                || untouchedDmzList("saiyan", "beastforms", new JsonArray(), List.of(650000))   // no DragonMineZ list for this skill
                || untouchedDmzList("saiyan", "superforms", dmzSuper, List.of(1, 2, 3, 4, 5, 6, 7, 8, 9))) // ours does not start with DragonMineZ' list
            wrong.add("an untouched DragonMineZ price list is not lengthened by our levels, or an edited one is");
        for (RacePrices race : RACE_PRICES) {
            // A skill with no DragonMineZ list has every level checked.
            List<Integer> dmz = DMZ_PRICES.getOrDefault(race.race() + "/" + race.skill(), List.of());
            // Non-Saiyan super forms may carry TP prices past DragonMineZ' list.
            boolean dmzOwn = race.skill().equals("superforms") && !race.race().equals("saiyan");
            for (int i = dmz.size(); i < race.prices().size() && !dmzOwn; i++)
                if (race.prices().get(i) != -1 && race.prices().get(i) != Integer.MAX_VALUE)
                    wrong.add(race.race() + " " + race.skill() + " level " + (i + 1) + " of ours still carries a TP price");
        }
        // These inputs cover the exact match plus the empty, shorter, locked and gapped cases, all
        // of which must be FOREIGN.
        List<Integer> want = List.of(100, 200, 300);
        JsonArray current = new JsonArray(); current.add(100); current.add(200); current.add(300);
        JsonArray oldOurs = new JsonArray(); oldOurs.add(100); oldOurs.add(JsonNull.INSTANCE);
        JsonArray shorter = new JsonArray(); shorter.add(100); shorter.add(200);
        JsonArray otherWithGap = new JsonArray(); otherWithGap.add(150); otherWithGap.add(JsonNull.INSTANCE);
        JsonArray locked = new JsonArray(); locked.add(-1); locked.add(200); locked.add(300);
        if (priceVerdict(current, want) != PriceVerdict.CURRENT || priceVerdict(oldOurs, want) != PriceVerdict.FOREIGN
                || priceVerdict(new JsonArray(), want) != PriceVerdict.FOREIGN
                || priceVerdict(shorter, want) != PriceVerdict.FOREIGN
                || priceVerdict(locked, want) != PriceVerdict.FOREIGN
                || priceVerdict(otherWithGap, want) != PriceVerdict.FOREIGN)
            wrong.add("a price list that is not exactly ours (empty, shorter, locked or with a gap) could be extended");
        // The Ultimate rule: a missing or empty list is ours to set, a foreign one is kept.
        JsonArray ultimateOnly = new JsonArray(); ultimateOnly.add(ULTIMATE);
        JsonArray foreign = new JsonArray(); foreign.add("evolutionforms.second");
        if (ultimateVerdict(null) != ListVerdict.SET || ultimateVerdict(new JsonArray()) != ListVerdict.SET
                || ultimateVerdict(ultimateOnly) != ListVerdict.ALREADY
                || ultimateVerdict(foreign) != ListVerdict.FOREIGN)
            wrong.add("the Ultimate rule would overwrite somebody's incompatibleWith list or miss our empty one");
        // A prefilled default must be told apart both from a chosen value and from a value equal
        // to ours.
        if (!prefilledDefault("otherworldTimeDrain", new JsonPrimitive(1.0), new JsonPrimitive(3.0))
                || !prefilledDefault("sagaRequisite", new JsonPrimitive(""), new JsonPrimitive("buu_saga:35"))
                || prefilledDefault("otherworldTimeDrain", new JsonPrimitive(2.0), new JsonPrimitive(3.0))  // a chosen value is a choice
                || prefilledDefault("otherworldTimeDrain", new JsonPrimitive(1.0), new JsonPrimitive(1.0)) // matches our own value
                || prefilledDefault("strMultiplier", new JsonPrimitive(1.0), new JsonPrimitive(3.0)))      // not a DragonMineZ default key
            wrong.add("a prefilled DragonMineZ default is not told apart from a choice or from our own value");
        // The Orange Piccolo symbol: our texture clears, an empty layer is done, somebody else's layer stays.
        if (symbolVerdict(ORANGE_SYMBOL) != ListVerdict.SET || symbolVerdict("") != ListVerdict.ALREADY
                || symbolVerdict("dragonminez:textures/entity/races/namekian/some_mark.png") != ListVerdict.FOREIGN)
            wrong.add("withdrawing the Orange skin symbol would clear somebody's form layer or miss our own");
        // Super Saiyan God's fire: only the old glow is replaced, a null key counts as absent.
        JsonObject withNull = JsonParser.parseString(GOD_OUTLINE_OLD).getAsJsonObject(); withNull.add("colorMode", JsonNull.INSTANCE);
        JsonObject recoloured = JsonParser.parseString(GOD_OUTLINE_OLD).getAsJsonObject(); recoloured.addProperty("primaryColor", "#00FF00");
        if (godFireVerdict(withNull) != ListVerdict.SET
                || godFireVerdict(JsonParser.parseString(GOD_OUTLINE_FIRE).getAsJsonObject()) != ListVerdict.ALREADY
                || godFireVerdict(recoloured) != ListVerdict.FOREIGN || godFireVerdict(null) != ListVerdict.FOREIGN)
            wrong.add("Super Saiyan God's fire would overwrite somebody's outline or miss our old glow");
        wrong.addAll(OwnShape.check());
        // The shipped entries the Ultimate rule compares against must be in the jar.
        for (java.util.Map.Entry<String, List<String>> rule : ULTIMATE_APART.entrySet())
            for (String name : rule.getValue()) if (OwnShape.shipped("dmzconfig/" + rule.getKey(), name) == null)
                wrong.add("our old " + rule.getKey() + " " + name + " is missing from the jar - nothing can be proven ours");
        return wrong;
    }

    private static String groupOf(JsonObject root, String file) {
        // Without a groupName, the file's base name is used as the group. For example,
        // "forms/ultraego.json" gives "ultraego".
        String group = root == null ? "" : JsonEdits.text(root, "groupName");
        return group.isBlank() ? file.substring(file.lastIndexOf('/') + 1).replace(".json", "") : group;
    }
}
