package com.nornelio.dmzsparking.living;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The outward appearance of a runner.
 *
 * <p>Only IDs, colours and small flags are kept here; armour and scouter names are resolved to
 * DragonMineZ items on demand.</p>
 */
public record SaiyanLook(
        int hairId,
        int hairColor,
        int skinColor,
        int bodyType,
        boolean female,
        String armor,
        String scouter,
        float size,
/** DMZ name of the hair, empty when it simply wears a numbered preset. */
        String hairName,
/** DMZ hair code, not a preset index. */
        String hairCode,
/** ID of a figure; empty when the look belongs to none. */
        String figure,
        /** Further appearance channels of a figure; see {@link Parts}. */
        Parts parts
) {

    /** The classic preset look, used whenever nothing else could be rolled. */
    static final SaiyanLook DEFAULT = new SaiyanLook(4, 2237993, 16041902, 1, false, "", "", 1.0F, "", "", "");

    /** Separator between the chest, leg and remaining pieces of a mixed armour set. */
    public static final String MIX = "|";

    /**
     * Must stay at least 1: plainLooks() reads colours, body and size from the last rolled look,
     * which would otherwise be null.
     */
    static final int ATTEMPTS = 24;

    /**
     * Everything a defined figure needs beyond the look that roll() fills in.
     *
     * <p>{@code NONE} (every field -1 or empty) means no extra channel is set - a look saved
     * without parts loads back as exactly this. An empty {@link #head()} means no head is set.</p>
     */
    public record Parts(
            int bodyColor2,
            int bodyColor3,
            int eye1Color,
            int eye2Color,
            int eyesType,
            String head,
            int nose,
            int mouth
    ) {
        /**
         * Built through the six-value constructor, so nose and mouth are -1 as well.
         */
        public static final Parts NONE = new Parts(-1, -1, -1, -1, -1, "");

        /** Parts without nose and mouth. */
        public Parts(int bodyColor2, int bodyColor3, int eye1Color, int eye2Color, int eyesType, String head) {
            this(bodyColor2, bodyColor3, eye1Color, eye2Color, eyesType, head, -1, -1);
        }

        public Parts {
            // Anything but a plain lower-case head name counts as no head.
            head = head != null && head.matches("[a-z0-9_+]{0,48}") ? head : "";
        }

        /** True when no channel is set. */
        public boolean none() {
            // Record equality: any channel other than -1, or a non-empty head, makes the parts
            // count as set.
            return this.equals(NONE);
        }
    }

    public SaiyanLook {
        // null or anything but 1 to 32 characters of [a-z0-9_] becomes "", so hasFigure() is
        // false.
        figure = figure != null && figure.matches("[a-z0-9_]{1,32}") ? figure : "";
        // A look never holds null parts; NONE stands for none.
        parts = parts == null ? Parts.NONE : parts;
    }

    /** Shared path for every caller that has just resolved by name and has no figure in mind. */
    public SaiyanLook(int hairId, int hairColor, int skinColor, int bodyType, boolean female,
                      String armor, String scouter, float size, String hairName, String hairCode) {
        this(hairId, hairColor, skinColor, bodyType, female, armor, scouter, size,
                hairName, hairCode, "", Parts.NONE);
    }

    /** Constructor keeping a figure ID, without parts. */
    public SaiyanLook(int hairId, int hairColor, int skinColor, int bodyType, boolean female,
                      String armor, String scouter, float size, String hairName, String hairCode, String figure) {
        this(hairId, hairColor, skinColor, bodyType, female, armor, scouter, size, hairName, hairCode, figure, Parts.NONE);
    }

    /** Constructor for a numbered preset look without hair code or figure. */
    public SaiyanLook(int hairId, int hairColor, int skinColor, int bodyType, boolean female,
                      String armor, String scouter, float size) {
        // Empty hair name and code, so hairKey() is the preset number.
        this(hairId, hairColor, skinColor, bodyType, female, armor, scouter, size, "", "");
    }

    public boolean hasFigure() {
        return !figure.isEmpty();
    }

    /** Key of the hairstyle: its DMZ name when a hair code is set, otherwise the preset number. */
    public String hairKey() {
        // With no hair code this is the preset number as text, e.g. "4". Combo hair lists and
        // preset traits use the same keys.
        return hairCode.isEmpty() ? String.valueOf(hairId) : hairName;
    }

    // --- Loading rules -------------------------------------------------------

    /** A hairstyle as DragonMineZ names it. */
    record HairStyle(String name, String code, boolean female, List<String> traits) {}

    /** A combination of traits - a figure is recognised by all of them together, not by any one of them. */
    record Combo(List<String> hair, List<String> traits, List<String> armor,
                 Boolean scouter, Boolean female, List<Integer> skins) {

        boolean matches(SaiyanLook look, Frame frame) {
            // Within a combo every set field must hold. A null or empty list means any value.
            if (hair != null && !hair.isEmpty() && !hair.contains(look.hairKey())) return false;
            if (traits != null && !traits.isEmpty()) {
                List<String> has = frame.traitsOf(look.hairKey());
                // One shared trait is enough; the listed traits are alternatives.
                if (has.stream().noneMatch(traits::contains)) return false;
            }
            // Compares the whole armour string, so a mixed set only matches when listed exactly as
            // stored.
            if (armor != null && !armor.isEmpty() && !armor.contains(look.armor())) return false;
            // true requires a scouter, false forbids one, null ignores it.
            if (scouter != null && scouter != !look.scouter().isEmpty()) return false;
            if (female != null && female != look.female()) return false;
            // Exact colour match; a skin one step off is not caught.
            if (skins != null && !skins.isEmpty() && !skins.contains(look.skinColor())) return false;
            return true;
        }

        boolean empty() {
            // True when no condition is set; such a combo matches every look.
            return (hair == null || hair.isEmpty())
                    && (traits == null || traits.isEmpty())
                    && (armor == null || armor.isEmpty())
                    && scouter == null && female == null
                    && (skins == null || skins.isEmpty());
        }
    }

    /** Clothes, gear and the list of possible hairstyles. */
    record Outfit(List<String> armor, List<String> armorFemale, List<String> scouters,
                  double scouterShare, double femaleShare,
                  // Optional: this outfit's own hair pools instead of the shared ones.
                  List<Integer> hairMale, List<Integer> hairFemale,
                  List<String> codesMale, List<String> codesFemale) {

        /** Shorthand for outfits without own hair pools. */
        Outfit(List<String> armor, List<String> armorFemale, List<String> scouters,
               double scouterShare, double femaleShare) {
            this(armor, armorFemale, scouters, scouterShare, femaleShare,
                    null, null, null, null);
        }

        List<Integer> presets(Frame frame, boolean female) {
            // A null pool falls back to the shared one. A pool given as an empty array stays empty
            // and does not fall back.
            List<Integer> own = female ? hairFemale : hairMale;
            return own != null ? own : (female ? frame.hairFemale() : frame.hairMale());
        }

        List<String> codes(Frame frame, boolean female) {
            List<String> own = female ? codesFemale : codesMale;
            return own != null ? own : (female ? frame.codesFemale() : frame.codesMale());
        }

        List<String> armours(boolean female) {
            // Women get the women's armour only when that list has entries; otherwise they share
            // the outfit's armour.
            return female && !armorFemale.isEmpty() ? armorFemale : armor;
        }
    }

    /**
     * The shared table of contents: everything a look can be rolled from.
     */
    record Frame(
            List<Integer> skins,
            List<Integer> hairColors,
            List<Integer> hairMale,
            List<Integer> hairFemale,
            List<Integer> bodyMale,
            List<Integer> bodyFemale,
            float sizeMin,
            float sizeMax,
            Map<String, Outfit> outfits,
            /** Known hairstyles by their DragonMineZ name. */
            Map<String, HairStyle> styles,
        // Hair codes offered to men and women unless an outfit brings its own.
            List<String> codesMale,
            List<String> codesFemale,
            /** Trait labels for preset numbers. */
            Map<String, List<String>> presetTraits,

            // Known figures and the trait combinations that identify them; rolled looks must not resemble one.
            Map<String, List<Combo>> figures
    ) {

        /** Frame without hairstyle table, hair codes, traits or figures. */
        Frame(List<Integer> skins, List<Integer> hairColors,
              List<Integer> hairMale, List<Integer> hairFemale,
              List<Integer> bodyMale, List<Integer> bodyFemale,
              float sizeMin, float sizeMax, Map<String, Outfit> outfits) {
            // No styles and no figures: resembles() always returns null, so roll() accepts its
            // first attempt.
            this(skins, hairColors, hairMale, hairFemale, bodyMale, bodyFemale,
                    sizeMin, sizeMax, outfits, Map.of(), List.of(), List.of(), Map.of(), Map.of());
        }

        Outfit outfit(String id) {
            return id == null ? null : outfits.get(id);
        }

        /** Traits of a hairstyle, looked up by DMZ name or preset number. */
        List<String> traitsOf(String hairKey) {
            // Styles are looked up before presets, so a style named like a preset number hides
            // that preset's traits.
            HairStyle style = styles.get(hairKey);
            if (style != null) return style.traits();
            return presetTraits.getOrDefault(hairKey, List.of());
        }

        /** Name of the first known figure this look resembles, otherwise null. */
        String resembles(SaiyanLook look) {
            // The first matching figure wins, in the iteration order of the figures map.
            for (Map.Entry<String, List<Combo>> figure : figures.entrySet())
                for (Combo combo : figure.getValue())
                    if (combo.matches(look, this)) return figure.getKey();
            return null;
        }

        static Frame parse(JsonObject o) {
            Map<String, Outfit> outfits = new LinkedHashMap<>();
            // "ausstattung" and each outfit's "ruestung" are required. The other outfit keys are
            // optional, and the four hair pools become null when absent.
            o.getAsJsonObject("ausstattung").entrySet().forEach(e -> {
                JsonObject a = e.getValue().getAsJsonObject();
                outfits.put(e.getKey(), new Outfit(
                        texts(a.getAsJsonArray("ruestung")),
                        a.has("ruestung_frau") ? texts(a.getAsJsonArray("ruestung_frau")) : List.of(),
                        a.has("scouter") ? texts(a.getAsJsonArray("scouter")) : List.of(),
                        a.has("scouter_anteil") ? a.get("scouter_anteil").getAsDouble() : 0.0,
                        a.has("frauen_anteil") ? a.get("frauen_anteil").getAsDouble() : 0.0,
                        a.has("haar_mann") ? numbers(a.getAsJsonArray("haar_mann")) : null,
                        a.has("haar_frau") ? numbers(a.getAsJsonArray("haar_frau")) : null,
                        a.has("haarcodes_mann") ? texts(a.getAsJsonArray("haarcodes_mann")) : null,
                        a.has("haarcodes_frau") ? texts(a.getAsJsonArray("haarcodes_frau")) : null
                ));
            });

            Map<String, HairStyle> styles = new LinkedHashMap<>();
            if (o.has("haarcodes")) {
                o.getAsJsonObject("haarcodes").entrySet().forEach(e -> {
                    JsonObject h = e.getValue().getAsJsonObject();
                    // Every hair code entry needs "code"; "frau" defaults to false and "merkmale"
                    // to no traits.
                    styles.put(e.getKey(), new HairStyle(e.getKey(),
                            h.get("code").getAsString(),
                            h.has("frau") && h.get("frau").getAsBoolean(),
                            h.has("merkmale") ? texts(h.getAsJsonArray("merkmale")) : List.of()));
                });
            }

            Map<String, List<String>> presetTraits = new LinkedHashMap<>();
            if (o.has("haar_merkmale")) {
                o.getAsJsonObject("haar_merkmale").entrySet()
                        .forEach(e -> presetTraits.put(e.getKey(), texts(e.getValue().getAsJsonArray())));
            }

            Map<String, List<Combo>> figures = new LinkedHashMap<>();
            if (o.has("figuren")) {
                o.getAsJsonObject("figuren").entrySet().forEach(e -> {
                    List<Combo> combos = new ArrayList<>();
                    for (JsonElement c : e.getValue().getAsJsonArray()) {
                        JsonObject k = c.getAsJsonObject();
                        combos.add(new Combo(
                                k.has("haar") ? texts(k.getAsJsonArray("haar")) : null,
                                k.has("haarmerkmal") ? texts(k.getAsJsonArray("haarmerkmal")) : null,
                                k.has("ruestung") ? texts(k.getAsJsonArray("ruestung")) : null,
                                k.has("scouter") ? k.get("scouter").getAsBoolean() : null,
                                k.has("frau") ? k.get("frau").getAsBoolean() : null,
                                k.has("haut") ? colours(k.getAsJsonArray("haut")) : null));
                    }
                    figures.put(e.getKey(), List.copyOf(combos));
                });
            }

            // Holds min and max; the first two entries are read and any more are ignored.
            JsonArray size = o.getAsJsonArray("groesse");
            return new Frame(
                    colours(o.getAsJsonArray("haut")), colours(o.getAsJsonArray("haarfarbe")),
                    numbers(o.getAsJsonArray("haar_mann")), numbers(o.getAsJsonArray("haar_frau")),
                    numbers(o.getAsJsonArray("koerper_mann")), numbers(o.getAsJsonArray("koerper_frau")),
                    size.get(0).getAsFloat(), size.get(1).getAsFloat(), Map.copyOf(outfits),
                    Map.copyOf(styles),
                    o.has("haarcodes_mann") ? texts(o.getAsJsonArray("haarcodes_mann")) : List.of(),
                    o.has("haarcodes_frau") ? texts(o.getAsJsonArray("haarcodes_frau")) : List.of(),
                    Map.copyOf(presetTraits), figures);
        }

    }

    // --- Rolling -------------------------------------------------------------

    /** Mixes the world seed with an id into a seed of its own. */
    static long seed(long worldSeed, String id) {
        // The int hash is widened to long before multiplying. Ids with equal String.hashCode() get
        // the same seed for a world.
        long h = worldSeed ^ (id.hashCode() * 0x9E3779B97F4A7C15L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        return h ^ (h >>> 33);
    }

    /** Rolls a plausible, deterministic saiyan appearance from the shared table of contents. */
    static SaiyanLook roll(long seed, Frame frame, Outfit outfit) {
        boolean female = sexOf(seed, frame, outfit);
        // An appearance that would resemble a known figure is rejected and rolled again.
        SaiyanLook last = null;
        for (int k = 0; k < ATTEMPTS; k++) {
            // Attempt k uses seed + k times the constant, so attempt 0 uses the seed itself. Only
            // the gender stays fixed across attempts.
            last = rollOnce(new SplittableRandom(seed + k * 0x9E3779B97F4A7C15L), frame, outfit, female);
            if (frame.resembles(last) == null) return last;
        }
        for (SaiyanLook plain : plainLooks(frame, outfit, female, last))
            if (frame.resembles(plain) == null) return plain;
        // Last resort; unlike the looks above, this one is not checked against the figures.
        return DEFAULT;
    }

    /** Which gender the wearer rolls - from the seed alone, so every retry keeps it. */
    static boolean sexOf(long seed, Frame frame, Outfit outfit) {
        SplittableRandom r = new SplittableRandom(seed);
        List<Integer> womenPresets = outfit.presets(frame, true);
        List<String> womenCodes = outfit.codes(frame, true);
        // Without any women's presets or codes no number is drawn and the wearer is always male.
        // With a share of 0 the wearer is never female; with 1.0 always, because nextDouble() is
        // below 1.
        return (!womenPresets.isEmpty() || !womenCodes.isEmpty())
                && r.nextDouble() < outfit.femaleShare();
    }

    /**
     * Plain fallback looks: the first armour, no scouter and each hairstyle of the pools,
     * with colours, body and size taken from {@code from}.
     */
    private static List<SaiyanLook> plainLooks(Frame frame, Outfit outfit, boolean female, SaiyanLook from) {
        // Tried in order by roll(); the first look resembling no figure is taken.
        List<SaiyanLook> out = new ArrayList<>();
        List<String> armours = outfit.armours(female);
        String armour = armours.isEmpty() ? "" : armours.get(0);
        // Hair codes come before presets; names missing from the style table are skipped.
        for (String name : outfit.codes(frame, female)) {
            HairStyle style = frame.styles().get(name);
            if (style != null)
                out.add(new SaiyanLook(fallbackPreset(frame, outfit, female), from.hairColor(),
                        from.skinColor(), from.bodyType(), female, armour, "", from.size(), name, style.code()));
        }
        for (int preset : outfit.presets(frame, female))
            out.add(new SaiyanLook(preset, from.hairColor(), from.skinColor(), from.bodyType(),
                    female, armour, "", from.size()));
        return out;
    }

    /**
     * Draw order is scouter chance, size, hair pick, hair colour, skin, body, armour, scouter
     * choice. Reordering or adding a draw changes the look every existing seed produces. Empty
     * lists skip their draw, which also shifts the later ones.
     */
    private static SaiyanLook rollOnce(SplittableRandom r, Frame frame, Outfit outfit, boolean female) {
        List<Integer> womenPresets = outfit.presets(frame, true);
        List<String> womenCodes = outfit.codes(frame, true);
        // Skipped under exactly the condition sexOf() uses, so this burns the draw that decided
        // the gender. On attempt 0 the seed equals sexOf's seed, so the gender roll is not reused.
        // Changing either condition shifts every later draw.
        if (!womenPresets.isEmpty() || !womenCodes.isEmpty()) r.nextDouble();

        List<String> armours = outfit.armours(female);
        boolean scouter = !outfit.scouters().isEmpty() && r.nextDouble() < outfit.scouterShare();

        List<Integer> presets = outfit.presets(frame, female);
        List<String> codes = outfit.codes(frame, female);
        List<Integer> body = female ? frame.bodyFemale() : frame.bodyMale();
        // Uniform in [sizeMin, sizeMax); equal bounds always give sizeMin.
        float size = frame.sizeMin() + (float) r.nextDouble() * (frame.sizeMax() - frame.sizeMin());

        int hairId = DEFAULT.hairId;
        String hairName = "";
        String hairCode = "";
        // Hair codes and numbered presets share one pool with equal weight.
        int pool = presets.size() + codes.size();
        // Presets come first in the pool. With 3 presets and 2 codes, pool is 5 and pick 3 selects
        // codes.get(0). An unknown code name leaves the default preset and no hair code.
        if (pool > 0) {
            int pick = r.nextInt(pool);
            if (pick < presets.size()) {
                hairId = presets.get(pick);
            } else {
                HairStyle style = frame.styles().get(codes.get(pick - presets.size()));
                if (style != null) {
                    hairName = style.name();
                    hairCode = style.code();
                    // The numbered preset is kept as a fallback for the hair code.
                    hairId = fallbackPreset(frame, outfit, female);
                }
            }
        }
        return new SaiyanLook(
                hairId,
                pick(r, frame.hairColors(), DEFAULT.hairColor),
                pick(r, frame.skins(), DEFAULT.skinColor),
                pick(r, body, DEFAULT.bodyType),
                female,
                armours.isEmpty() ? "" : armours.get(r.nextInt(armours.size())),
                scouter ? outfit.scouters().get(r.nextInt(outfit.scouters().size())) : "",
                Math.round(size * 100f) / 100f,
                hairName, hairCode
        );
    }

    /** The preset that goes with a hair code: the first of the pool, otherwise the default. */
    private static int fallbackPreset(Frame frame, Outfit outfit, boolean female) {
        List<Integer> presets = outfit.presets(frame, female);
        return presets.isEmpty() ? DEFAULT.hairId : presets.get(0);
    }

    private static int pick(SplittableRandom r, List<Integer> from, int otherwise) {
        return from.isEmpty() ? otherwise : from.get(r.nextInt(from.size()));
    }

    /**
     * Parses a fixed look: a known `figur` yields that figure's look, otherwise the fields
     * written out are used, with defaults for the missing ones.
     */
    static SaiyanLook fixed(JsonObject o, Frame frame) {
        // A known figure's look is returned whole and the other fields are ignored. An unknown
        // figur falls through, and its name is still kept as the figure if it passes the name
        // check.
        if (o.has("figur")) {
            Figures.Figure figure = Figures.get(o.get("figur").getAsString());
            if (figure != null) return figure.look();
        }

        // Without a frame, or with an unknown name, the hair code is dropped and the "haar" preset
        // is used alone.
        HairStyle style = o.has("haarcode") && frame != null
                ? frame.styles().get(o.get("haarcode").getAsString()) : null;
        return new SaiyanLook(
                o.has("haar") ? o.get("haar").getAsInt() : DEFAULT.hairId,
                o.has("haarfarbe") ? colour(o.get("haarfarbe").getAsString()) : DEFAULT.hairColor,
                o.has("haut") ? colour(o.get("haut").getAsString()) : DEFAULT.skinColor,
                o.has("koerper") ? o.get("koerper").getAsInt() : DEFAULT.bodyType,
                // Defaults to male.
                o.has("frau") && o.get("frau").getAsBoolean(),
                o.has("ruestung") ? o.get("ruestung").getAsString() : DEFAULT.armor,
                o.has("scouter") ? o.get("scouter").getAsString() : DEFAULT.scouter,
                o.has("groesse") ? o.get("groesse").getAsFloat() : DEFAULT.size,
                style == null ? "" : style.name(),
                style == null ? "" : style.code(),
                o.has("figur") ? o.get("figur").getAsString() : DEFAULT.figure
        );
    }

    // --- Output --------------------------------------------------------------

    /** One-line, readable description of the look. */
    public String describe() {
        return (female ? "woman" : "man")
                + ", hair " + hairKey() + " " + hairHex()
                + ", skin " + skinHex()
                + ", body " + bodyType
                + ", armour " + (armor.isEmpty() ? "-" : armor)
                + ", scouter " + (scouter.isEmpty() ? "-" : scouter)
                + ", size " + size
                + (figure.isEmpty() ? "" : ", figure " + figure)
                + (parts.none() ? "" : ", body2 " + hex(parts.bodyColor2())
                + ", body3 " + hex(parts.bodyColor3())
                + ", eyes " + parts.eyesType() + " " + hex(parts.eye1Color()) + "/" + hex(parts.eye2Color())
                + ", head " + (parts.head().isEmpty() ? "-" : parts.head())
                + (parts.nose() < 0 && parts.mouth() < 0 ? "" : ", nose " + parts.nose() + ", mouth " + parts.mouth()));
    }

    /** Hex form of one colour channel for describe(); a negative value means "not set" and yields null. */
    public static String hex(int colour) {
        // Masks to 24 bits, so 0x1FF8800 prints as #FF8800. A negative value returns null before
        // masking.
        return colour < 0 ? null : String.format("#%06X", colour & 0xFFFFFF);
    }

    // --- Keeping ---------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Hair", hairId);
        tag.m_128405_("HairColor", hairColor);
        tag.m_128405_("SkinColor", skinColor);
        tag.m_128405_("Body", bodyType);
        tag.m_128379_("Female", female);
        tag.m_128359_("Armor", armor);
        tag.m_128359_("Scouter", scouter);
        tag.m_128350_("Size", size);
        // The hair name is only kept together with a code; load() reads both only when HairCode
        // exists.
        if (!hairCode.isEmpty()) {
            tag.m_128359_("HairName", hairName);
            tag.m_128359_("HairCode", hairCode);
        }
        if (!figure.isEmpty()) tag.m_128359_("Figure", figure);
        if (!parts.none()) {
            CompoundTag p = new CompoundTag();
            p.m_128405_("BodyColor2", parts.bodyColor2());
            p.m_128405_("BodyColor3", parts.bodyColor3());
            p.m_128405_("Eye1Color", parts.eye1Color());
            p.m_128405_("Eye2Color", parts.eye2Color());
            p.m_128405_("EyesType", parts.eyesType());
            p.m_128359_("Head", parts.head());
            // Nose and mouth are written only when set, and load back as -1 when missing.
            if (parts.nose() >= 0) p.m_128405_("Nose", parts.nose());
            if (parts.mouth() >= 0) p.m_128405_("Mouth", parts.mouth());
            tag.m_128365_("Parts", p);
        }
        return tag;
    }

    /** Restores a look written by save(). Returns null when the tag holds none. */
    public static SaiyanLook load(CompoundTag tag) {
        // Hair marks a saved look; a tag without it is not one.
        if (tag == null || !tag.m_128441_("Hair")) return null;
        Parts parts = Parts.NONE;
        // Only looks that actually carry parts write a "Parts" key at all, so any
        // look saved without one loads back as Parts.NONE.
        if (tag.m_128441_("Parts")) {
            CompoundTag p = tag.m_128469_("Parts");
            // Any missing channel loads as -1.
            parts = new Parts(
                    p.m_128441_("BodyColor2") ? p.m_128451_("BodyColor2") : -1,
                    p.m_128441_("BodyColor3") ? p.m_128451_("BodyColor3") : -1,
                    p.m_128441_("Eye1Color") ? p.m_128451_("Eye1Color") : -1,
                    p.m_128441_("Eye2Color") ? p.m_128451_("Eye2Color") : -1,
                    p.m_128441_("EyesType") ? p.m_128451_("EyesType") : -1,
                    p.m_128461_("Head"),
                    p.m_128441_("Nose") ? p.m_128451_("Nose") : -1,
                    p.m_128441_("Mouth") ? p.m_128451_("Mouth") : -1
            );
        }
        return new SaiyanLook(
                tag.m_128451_("Hair"),
                tag.m_128441_("HairColor") ? tag.m_128451_("HairColor") : DEFAULT.hairColor,
                tag.m_128441_("SkinColor") ? tag.m_128451_("SkinColor") : DEFAULT.skinColor,
                tag.m_128441_("Body") ? tag.m_128451_("Body") : DEFAULT.bodyType,
                tag.m_128471_("Female"),
                tag.m_128441_("Armor") ? tag.m_128461_("Armor") : DEFAULT.armor,
                tag.m_128441_("Scouter") ? tag.m_128461_("Scouter") : DEFAULT.scouter,
                tag.m_128441_("Size") ? tag.m_128457_("Size") : DEFAULT.size,
                tag.m_128441_("HairCode") ? tag.m_128461_("HairName") : DEFAULT.hairName,
                tag.m_128441_("HairCode") ? tag.m_128461_("HairCode") : DEFAULT.hairCode,
                tag.m_128441_("Figure") ? tag.m_128461_("Figure") : DEFAULT.figure,
                parts
        );
    }



    /**
     * The armour piece for the given slot; a mixed set names the chest, leg and remaining
     * pieces separated by {@link #MIX}.
     */
    public ItemStack armorPiece(ArmorItem.Type type) {
        if (armor.isEmpty()) return ItemStack.f_41583_;
        // The limit -1 keeps trailing empty pieces, so "a|b|" has three parts and the third is "".
        String[] mix = armor.split("\\|", -1);
        // Only exactly three parts count as a mixed set; anything else names one set for every
        // slot. Chest takes part 0, legs part 1, helmet and boots part 2.
        String worn = mix.length != 3 ? armor
                : mix[type == ArmorItem.Type.CHESTPLATE ? 0 : type == ArmorItem.Type.LEGGINGS ? 1 : 2];
        String[] set = CitizenClothes.split(worn);
        ItemStack piece = stack(set[0] + "_" + type.m_266355_());
        // A valid clothing variant is stored on the item itself.
        if (!piece.m_41619_() && CitizenClothes.valid(set[1]))
            piece.m_41784_().m_128359_("Kleidung", set[1]);
        return piece;
    }

    /** The scouter item, or an empty stack when none is worn. */
    public ItemStack scouterStack() {
        return scouter.isEmpty() ? ItemStack.f_41583_ : stack(scouter);
    }

    /** Unknown IDs simply yield an empty stack; names without namespace belong to DragonMineZ. */
    private static ItemStack stack(String name) {
        // "x" resolves as "dragonminez:x"; a name with a namespace is used as given.
        ResourceLocation id = ResourceLocation.m_135820_(name.contains(":") ? name : "dragonminez:" + name);
        // When the id comes back null the name yields an empty stack instead of an item.
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    public String hairHex() {
        return String.format("#%06X", hairColor & 0xFFFFFF);
    }

    public String skinHex() {
        return String.format("#%06X", skinColor & 0xFFFFFF);
    }

    private static List<String> texts(JsonArray a) {
        List<String> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsString()));
        return List.copyOf(out);
    }

    private static List<Integer> numbers(JsonArray a) {
        List<Integer> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsInt()));
        return List.copyOf(out);
    }

    private static List<Integer> colours(JsonArray a) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : a) out.add(colour(e.getAsString()));
        return List.copyOf(out);
    }

    private static int colour(String hex) {
        // Accepts "#FF8800" or "FF8800" (16746496). An eight-digit value at or above 80000000
        // exceeds int and throws NumberFormatException.
        return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
    }
}
