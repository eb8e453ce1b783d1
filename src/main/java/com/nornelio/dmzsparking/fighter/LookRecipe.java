package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.hair.HairPresets;
import com.dragonminez.common.init.armor.DbzArmorTextured;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.SaiyanLook;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.world.item.ArmorItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The editor's nine steps for one race, and the look they make. A step has as
 * many choices as look different -- rolls that look the same count once.
 * <p>
 * It only ever asks {@link FighterLooks#roll} for the look. That, and every step
 * reaching the look it is meant to reach, is what {@link #check} looks at.
 */
public final class LookRecipe {

    /** The editor's nine steps, in order. */
    public static final List<String> PARTS = List.of("hair", "hair_colour", "skin", "eyes",
            "body", "clothes", "head", "nose", "mouth");

    private LookRecipe() {
    }

    public static List<String> races() {
        return FighterLooks.RACES;
    }

    /**
     * Indexes into PARTS; they must stay in step with "nose" and "mouth" there.
     */
    static final int NOSE = 7;
    static final int MOUTH = 8;

    /** Races DragonMineZ draws no woman of. */
    static final Set<String> GENDERLESS = Set.of("namekian", "frostdemon", "bioandroid");

    public static boolean genderless(String race) {
        return GENDERLESS.contains(race);
    }

    /** Races whose hair is a DragonMineZ preset and whose hair colour is a free slider. */
    static final Set<String> STYLED = Set.of("human", "saiyan");

    public static boolean freeColour(String race) {
        return STYLED.contains(race);
    }

    /** One past the largest hair colour: colours are three bytes. */
    static final int MAX_TONE = 0x1000000;

    /** How many rolls a step looks through for different looks. */
    static final int SCAN = 512;

    /** DragonMineZ's hair preset ids, sorted. */
    static int[] presets() {
        return HairPresets.ids().stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /** The fighter data the looks are rolled from. */
    public static JsonObject data() {
        return Fighters.data();
    }

    /** The choices of each race, side and step, worked out once. */
    private static final Map<String, int[]> CHOICES = new ConcurrentHashMap<>();

    /**
     * The step numbers offered for one part: noses and mouths by count, the hair
     * presets for styled races, the outfits and their mixes, and otherwise those of
     * the first {@link #SCAN} rolls that look different from every roll before them.
     * Colours count as the same when every channel is close.
     */
    public static int[] choices(JsonObject data, String race, boolean female, int part) {
        if (part == NOSE || part == MOUTH) {
            int faces = FighterLooks.faces(race, part == NOSE ? "nose" : "mouth");
            return faces == 0 ? new int[]{0} : IntStream.range(0, faces).toArray();
        }
        if (part == 0 && STYLED.contains(race)) return presets();
        // One step past the list is offered too. With 80 outfits the steps are 0 to 80, and step
        // 80 is a mix.
        if (part == 5 && !outfits().isEmpty()) return IntStream.rangeClosed(0, outfits().size()).toArray();
        boolean woman = female && !genderless(race);
        // Worked out before computeIfAbsent, because a ConcurrentHashMap mapping function must not
        // update the same map, and this call can fill the entry for step 0.
        int[] hairs = part == 1 && !STYLED.contains(race) ? choices(data, race, female, 0) : null;
        // The key uses woman, not female, so both sides of a genderless race share one entry. The
        // data is not in the key, so the first data seen for a key decides its choices from then
        // on.
        return CHOICES.computeIfAbsent(race + "/" + woman + "/" + part, k -> {
            List<Shown> kept = new ArrayList<>();
            List<Integer> numbers = new ArrayList<>();
            JsonObject own = FighterLooks.own(data, race);
            // When hair follows the skin, or every hair step is bald, every colour roll shows the
            // same look. The step then has a single choice: roll 0.
            boolean hairIsSkin = own.has("haar_wie_haut") && own.get("haar_wie_haut").getAsBoolean()
                    || hairs != null && Arrays.stream(hairs).allMatch(n1 ->
                            bald(part(data, race, woman, 0, n1)));
            for (int n = 0; n < SCAN; n++) {
                Shown shown = part == 1 && hairIsSkin ? new Shown("skin", new int[0])
                        : shownPart(part, part(data, race, woman, part, n));
                // Keeping is greedy and in roll order, and alike is not transitive, so which rolls
                // survive depends on which came first. Roll 0 is always kept, so the result is
                // never empty.
                if (kept.stream().noneMatch(shown::alike)) {
                    kept.add(shown);
                    numbers.add(n); // the editor keeps the roll, so single(part, n) builds exactly this look
                }
            }
            return numbers.stream().mapToInt(Integer::intValue).toArray();
        });
    }

    /** The hair colour that hair colour step n gives. */
    public static int tone(JsonObject data, String race, boolean female, int n) {
        return part(data, race, female && !genderless(race), 1, n).hairColor();
    }

    /** Whether a roll wears no hair of its own. */
    static boolean bald(SaiyanLook l) {
        // Both must hold: a roll with a hair code is never bald, whatever its id.
        return l.hairCode().isEmpty() && (l.hairId() == 0 || l.hairId() == 5);
    }

    /** How far apart two colours' channels may be and still look the same. */
    static final int ALIKE = 16;

    /** The clothes step. */
    static final int CLOTHES = 5;

    /**
     * What a step shows, to tell steps apart: a value that has to match, and colours
     * that may differ a little.
     */
    record Shown(Object other, int[] colours) {

        boolean alike(Shown o) {
            if (!other.equals(o.other) || colours.length != o.colours.length) return false;
            for (int i = 0; i < colours.length; i++) {
                int a = colours[i], b = o.colours[i];
                // A negative colour matches only the same negative value. Otherwise each of the
                // three low bytes may differ by up to ALIKE. For example, 0x222629 and 0x1C1F24
                // differ by 6, 7 and 5 and are alike, while 0x222629 and 0x2F4A6E differ by 13, 36
                // and 69 and are not.
                if (a < 0 || b < 0) {
                    if (a != b) return false; // the race's own default is no colour
                } else if (Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) > ALIKE
                        || Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)) > ALIKE
                        || Math.abs((a & 0xFF) - (b & 0xFF)) > ALIKE) return false;
            }
            return true;
        }
    }

    static Shown shownPart(int part, SaiyanLook l) {
        SaiyanLook.Parts p = l.parts();
        return switch (part) {
            case 0 -> new Shown(l.hairId() + "/" + l.hairName() + "/" + l.hairCode(), new int[0]);
            case 1 -> new Shown("", new int[]{l.hairColor()});
            case 2 -> new Shown("", new int[]{l.skinColor(), p.bodyColor2(), p.bodyColor3()});
            case 3 -> new Shown(p.eyesType(), new int[]{p.eye1Color(), p.eye2Color()});
            case 4 -> new Shown(l.bodyType(), new int[0]);
            case 5 -> new Shown(l.armor() + "/" + l.scouter(), new int[0]);
            case 7 -> new Shown(p.nose(), new int[0]);
            case 8 -> new Shown(p.mouth(), new int[0]);
            // Step 6, the head, lands here, and so does any other part number.
            default -> new Shown(p.head(), new int[0]);
        };
    }

    private static volatile List<String> outfits = List.of();

    /**
     * The outfits on offer: every textured DragonMineZ chestplate's set whose texture
     * is drawn, each texture once, by registry name, then the citizen clothes this
     * mod draws.
     */
    public static List<String> outfits() {
        List<String> have = outfits;
        if (!have.isEmpty()) return have;
        List<String> sets = new ArrayList<>();
        Set<String> textures = new HashSet<>();
        // Sorting by registry name keeps the outfit order, and so every clothes step number, the
        // same from run to run.
        for (var e : new TreeMap<>(ForgeRegistries.ITEMS.getEntries().stream().collect(Collectors.toMap(
                x -> x.getKey().m_135782_().toString(), Map.Entry::getValue))).entrySet()) {
            String mod = e.getKey().substring(0, e.getKey().indexOf(':'));
            if (!e.getKey().endsWith("_chestplate")) continue;
            if (!(e.getValue() instanceof DbzArmorTextured armour)) continue;
            // Citizen clothes are listed one texture at a time below. Any item whose texture is
            // missing, or is already taken by an earlier item, is skipped.
            if ("citizen_clothes".equals(armour.getItemId())
                    || !drawn(mod, "textures/armor/" + armour.getItemId() + "_layer1.png")
                    || !textures.add(mod + ":" + armour.getItemId())) continue;
            String set = e.getKey().substring(0, e.getKey().length() - "_chestplate".length());
            // DragonMineZ sets are kept bare, as "goku_armor". Other mods keep their namespace, as
            // "dmzsparking:bardock_armor".
            sets.add(set.startsWith("dragonminez:") ? set.substring("dragonminez:".length()) : set);
        }
        if (sets.isEmpty()) return have; // not kept, so a later call looks again
        // Tries m_00 to m_99, f_00 to f_99, then buero_0 to buero_9 and so on. Each name is
        // listed, as dmzsparking:citizen_clothes#m_07, only if its layer1 texture exists.
        for (String[] pattern : new String[][]{
                {"m_", "%02d", "100"}, {"f_", "%02d", "100"},
                {"buero_", "%d", "10"}, {"laden_", "%d", "10"}, {"polizei_", "%d", "10"}}) {
            for (int i = 0; i < Integer.parseInt(pattern[2]); i++) {
                String name = pattern[0] + String.format(pattern[1], i);
                if (drawn("dmzsparking", "textures/armor/citizen/" + name + "_layer1.png"))
                    sets.add("dmzsparking:citizen_clothes#" + name);
            }
        }
        // Set only after a full, non-empty build. Two callers racing may both build the list, and
        // each gets a complete one.
        outfits = List.copyOf(sets);
        return outfits;
    }

    private static boolean drawn(String mod, String path) {
        // DragonMineZ's textures are read through its own classes, the rest through this mod's.
        Class<?> of = "dragonminez".equals(mod) ? ConfigManager.class : LookRecipe.class;
        // The leading slash makes the path absolute from the classpath root. Any error while
        // opening it counts as not drawn.
        try (InputStream in = of.getResourceAsStream("/assets/" + mod + "/" + path)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Past the real outfits: where a roll wears three sets instead of all of one. */
    public static boolean mix(int n) {
        // Negative steps count as real outfits, not mixes.
        return n >= outfits().size();
    }

    static String outfit(int n) {
        List<String> all = outfits();
        // Negative steps fall back to the first outfit.
        if (n < all.size()) return all.get(Math.max(0, n));
        // The mix is seeded by n alone, so the same step always gives the same three sets. The
        // three picks are independent and may repeat an outfit.
        var r = new SplittableRandom(n * -7046029254386353131L);
        return all.get(r.nextInt(all.size())) + "|" + all.get(r.nextInt(all.size()))
                + "|" + all.get(r.nextInt(all.size()));
    }

    /**
     * The look step n of a part rolls: the first of up to 64 rolls on the wanted
     * side, or the first roll if none is.
     */
    static SaiyanLook part(JsonObject data, String race, boolean female, int part, int n) {
        // Mixes step and part into one seed, so the same n on two parts rolls unrelated looks, and
        // the same n and part always roll the same look.
        long seed = n * -7046029254386353131L ^ (part + 1) * -4417276706812531889L;
        SaiyanLook first = null;
        for (int k = 0; k < 64; k++) {
            // Each retry moves the seed by a fixed stride. After 64 rolls on the wrong side, the
            // first roll is used whatever its side.
            SaiyanLook l = FighterLooks.roll(seed + k * 7146057691288625177L, data, race);
            if (first == null) first = l;
            if (l.female() == female) return l;
        }
        return first;
    }

    /** The look all nine steps make together. */
    public static SaiyanLook compose(JsonObject data, String race, boolean female, int[] n) {
        boolean woman = female && !genderless(race);
        // A null or wrong-length array is read as every step 0. Otherwise the caller's array is
        // only read.
        int[] at = n == null || n.length != PARTS.size() ? new int[PARTS.size()] : n;
        SaiyanLook hair = part(data, race, woman, 0, at[0]);
        SaiyanLook hairColour = part(data, race, woman, 1, at[1]);
        SaiyanLook skin = part(data, race, woman, 2, at[2]);
        SaiyanLook eyes = part(data, race, woman, 3, at[3]);
        SaiyanLook body = part(data, race, woman, 4, at[4]);
        SaiyanLook clothes = part(data, race, woman, 5, at[5]);
        SaiyanLook head = part(data, race, woman, 6, at[6]);
        JsonObject own = FighterLooks.own(data, race);
        // For styled races the colour step is used directly as an RGB value below MAX_TONE. A
        // haar_wie_haut race takes the skin roll's colour instead of the hair colour roll.
        int hairColor = STYLED.contains(race) ? at[1] // the step is the colour itself
                : own.has("haar_wie_haut") && own.get("haar_wie_haut").getAsBoolean()
                ? skin.skinColor() : hairColour.hairColor();
        int noses = FighterLooks.faces(race, "nose"), mouths = FighterLooks.faces(race, "mouth");
        SaiyanLook.Parts parts = new SaiyanLook.Parts(
                skin.parts().bodyColor2(), skin.parts().bodyColor3(),
                eyes.parts().eye1Color(), eyes.parts().eye2Color(), eyes.parts().eyesType(),
                head.parts().head(),
                noses == 0 ? -1 : Math.floorMod(at[NOSE], noses),
                mouths == 0 ? -1 : Math.floorMod(at[MOUTH], mouths));
        boolean listed = !outfits().isEmpty();
        boolean styled = STYLED.contains(race);
        return new SaiyanLook(
                styled ? at[0] : hair.hairId(), hairColor, skin.skinColor(), body.bodyType(), woman,
                listed ? outfit(at[5]) : clothes.armor(), listed ? "" : clothes.scouter(), body.size(),
                styled ? "" : hair.hairName(), styled ? "" : hair.hairCode(), "", parts);
    }

    /** Steps with only one part set; every other step is 0. */
    private static int[] single(int part, int n) {
        int[] at = new int[PARTS.size()];
        at[part] = n;
        return at;
    }

    /** A new hair and hair colour on a look; everything else stays. */
    public static SaiyanLook haircut(JsonObject data, SaiyanLook now, String race, int hairN, int colourN) {
        // For styled races hairN is the preset id and colourN the colour. The rolled hair name and
        // code are cleared, as compose does.
        if (STYLED.contains(race))
            return new SaiyanLook(hairN, colourN, now.skinColor(),
                    now.bodyType(), now.female(), now.armor(), now.scouter(), now.size(),
                    "", "", now.figure(), now.parts());
        // For rolled races the steps are roll numbers, as in compose, and the side comes from the
        // current look.
        SaiyanLook hair = part(data, race, now.female(), 0, hairN);
        SaiyanLook colour = part(data, race, now.female(), 1, colourN);
        JsonObject own = FighterLooks.own(data, race);
        int hairColor = own.has("haar_wie_haut") && own.get("haar_wie_haut").getAsBoolean()
                ? now.skinColor() : colour.hairColor();
        return new SaiyanLook(
                hair.hairId(), hairColor, now.skinColor(), now.bodyType(),
                now.female(), now.armor(), now.scouter(), now.size(),
                hair.hairName(), hair.hairCode(), now.figure(), now.parts());
    }

    /** Why a fighter of yours does not get this look, or null if it does. */
    public static String refusal(JsonObject data, String race, SaiyanLook look, boolean items) {
        if (!races().contains(race)) return "race";
        // An unknown race is reported before any look is compared. A look matching one in
        // "aussehen" is "double" even if it would also be outside.
        if (FighterPeople.resembles(data.getAsJsonObject("aussehen"), look) != null) return "double";
        return FighterLooks.outside(race, look, items) != null ? "outside" : null;
    }

    static List<String> clothesCheck() {
        List<String> wrong = new ArrayList<>();
        List<String> all = outfits();
        // Needs at least 80 outfits, none listed twice; otherwise the per-step checks are not run.
        if (all.size() < 80 || new HashSet<>(all).size() != all.size()) {
            wrong.add("editor clothes: " + all.size() + " outfits, " + new HashSet<>(all).size() + " different");
            return wrong;
        }
        for (String o : List.of("goku_armor", "taiyou_gi_armor",
                "dmzsparking:bardock_armor", "dmzsparking:citizen_clothes#m_00"))
            if (!all.contains(o)) wrong.add("editor clothes: " + o + " is not offered");
        JsonObject data = data();
        // Every offer is what is worn.
        for (int n = 0; n < all.size(); n++) {
            SaiyanLook l = compose(data, "human", false, single(5, n));
            if (!l.armor().equals(all.get(n)) || l.armorPiece(ArmorItem.Type.CHESTPLATE).m_41619_()) {
                wrong.add("editor clothes: step " + n + " (" + all.get(n) + ") wears " + l.armor()
                        + " without a chest piece of it");
                break;
            }
        }
        // Well inside the mix range, while the last real outfit must still not be a mix.
        int at = all.size() + 77; // a roll past the real outfits
        String mixed = compose(data, "saiyan", true, single(5, at)).armor();
        String[] pieces = mixed.split("\\|");
        if (!mix(at) || mix(all.size() - 1) || pieces.length != 3
                || !all.containsAll(List.of(pieces))
                || !mixed.equals(compose(data, "saiyan", true, single(5, at)).armor()))
            wrong.add("editor clothes: the random mix " + mixed + " is not three outfits, or not the same twice");
        // A mixed look reads back as saved, with a chest piece.
        SaiyanLook l = compose(data, "saiyan", false, single(5, at));
        if (!SaiyanLook.load(l.save()).equals(l) || l.armorPiece(ArmorItem.Type.CHESTPLATE).m_41619_())
            wrong.add("editor clothes: a mixed look does not read back as saved, or has no chest piece");
        // Goku, Raditz and a fighter are three clothes -- not one set with three boots.
        SaiyanLook three = new SaiyanLook(4, 0, 0, 1, false,
                "goku_armor|raditz_armor|fighter_armor", "", 1.0f);
        String worn = ForgeRegistries.ITEMS.getKey(three.armorPiece(ArmorItem.Type.CHESTPLATE).m_41720_()) + " "
                + ForgeRegistries.ITEMS.getKey(three.armorPiece(ArmorItem.Type.LEGGINGS).m_41720_()) + " "
                + ForgeRegistries.ITEMS.getKey(three.armorPiece(ArmorItem.Type.BOOTS).m_41720_());
        if (!worn.equals("dragonminez:goku_armor_chestplate dragonminez:raditz_armor_leggings dragonminez:fighter_armor_boots"))
            wrong.add("editor clothes: a mix of Goku, Raditz and fighter wears " + worn);
        if (!new SaiyanLook(4, 0, 0, 1, false,
                "goku_armor_raditz_armor_fighter_armor", "", 1.0f)
                .armorPiece(ArmorItem.Type.CHESTPLATE).m_41619_())
            wrong.add("mutant: three sets read as one still found a chest piece");
        return wrong;
    }

    static List<String> hairCheck(JsonObject data) {
        List<String> wrong = new ArrayList<>();
        int[] presets = presets();
        for (String race : STYLED) {
            // Every preset is a step, worn as itself and not refused.
            for (boolean female : new boolean[]{false, true}) {
                int[] c = choices(data, race, female, 0);
                Set<Integer> worn = new HashSet<>();
                for (int n : c) {
                    SaiyanLook l = compose(data, race, female, single(0, n));
                    worn.add(l.hairId());
                    if (FighterLooks.outside(race, l, false) != null)
                        wrong.add("editor hair: preset " + n + " of a " + race + " is refused: "
                                + FighterLooks.outside(race, l, false));
                }
                // Preset ids are the steps themselves, so steps, worn hair ids and presets must
                // all agree, with at least 20 presets.
                if (presets.length < 20 || !Arrays.equals(c, presets) || worn.size() != presets.length)
                    wrong.add("editor hair: a " + race + (female ? " woman" : "") + " has "
                            + c.length + " steps, " + worn.size() + " hairs, of " + presets.length + " DragonMineZ presets");
            }
            // A slider colour is worn, read back as saved, and set again by a haircut.
            int[] at = single(0, presets[presets.length - 1]);
            at[1] = 0x3A8DFF;
            SaiyanLook l = compose(data, race, true, at);
            SaiyanLook cut = haircut(data, l, race, presets[0], 0xC0FFEE);
            if (l.hairColor() != 0x3A8DFF || !SaiyanLook.load(l.save()).equals(l)
                    || cut.hairColor() != 0xC0FFEE || cut.hairId() != presets[0]
                    || FighterLooks.outside(race, l, false) != null || FighterLooks.outside(race, cut, false) != null)
                wrong.add("editor hair colour: a " + race + "'s slider colour is not worn, not read back, or refused");
            // And the editor takes nothing but what DragonMineZ has.
            SaiyanLook beyond = compose(data, race, false, single(0, presets[presets.length - 1] + 1));
            // MAX_TONE itself, like one past the largest preset id, must be refused.
            at[1] = 0x1000000;
            if (FighterLooks.outside(race, beyond, false) == null
                    || FighterLooks.outside(race, compose(data, race, false, at), false) == null)
                wrong.add("mutant: the editor takes a hair preset or colour DragonMineZ does not have");
        }
        for (String race : races()) {
            if (STYLED.contains(race)) continue;
            // A rolled race must offer a single hair step.
            if (choices(data, race, false, 0).length != 1)
                wrong.add("editor hair: a " + race + ", a race without hair of its own, has "
                        + choices(data, race, false, 0).length + " hair steps");
        }
        return wrong;
    }

    /**
     * The editor makes only what DragonMineZ draws: the same choices make the same
     * look, most choices make a look that passes, and every step looks different
     * from the others.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        JsonObject data = data();
        if (!data.has("aussehen")) {
            wrong.add("the editor's looks have no data");
            return wrong;
        }
        // A fixed seed makes the sampled choices the same on every run, so a failure repeats.
        SplittableRandom r = new SplittableRandom(15112026L);
        for (String race : races()) {
            int ok = 0;
            for (int i = 0; i < 40; i++) {
                boolean female = r.nextBoolean();
                int[] n = new int[PARTS.size()];
                for (int p = 0; p < n.length; p++) {
                    int[] c = choices(data, race, female, p);
                    // Other steps pick among at most the first 60 choices.
                    n[p] = p == 1 && freeColour(race) ? r.nextInt(MAX_TONE) // every slider value saves
                            : c[r.nextInt(Math.min(c.length, 60))];
                }
                SaiyanLook a = compose(data, race, female, n);
                SaiyanLook b = compose(data, race, female, n.clone());
                if (!a.equals(b)) {
                    wrong.add("the same choices make two looks for a " + race);
                    break;
                }
                if (genderless(race) && a.female()) {
                    wrong.add("a " + race + " made a woman, which DragonMineZ does not draw");
                    break;
                }
                if (refusal(data, race, a, false) == null) ok++;
            }
            // At least half of the 40 sampled looks per race must pass refusal.
            if (ok < 20)
                wrong.add("most choices for a " + race + " make no look DragonMineZ draws (" + ok + " of 40)");
        }
        // A human can be made a woman or a man.
        if (!compose(data, "human", true, new int[PARTS.size()]).female()
                || compose(data, "human", false, new int[PARTS.size()]).female())
            wrong.add("the editor cannot make a woman of a human");
        // Steps 7 and 8 are DragonMineZ's faces: faces DragonMineZ does not draw
        // are not made, and two chosen faces are two faces.
        if (choices(data, "human", false, NOSE).length < 2
                || choices(data, "saiyan", true, MOUTH).length < 2
                || choices(data, "bioandroid", false, NOSE).length != 1
                || compose(data, "bioandroid", false, single(NOSE, 3)).parts().nose() != -1)
            wrong.add("editor nose/mouth: a human or Saiyan has one nose or mouth, or a bio-android is given one DragonMineZ does not draw");
        SaiyanLook faced = compose(data, "human", false, single(MOUTH, 2));
        if (faced.parts().mouth() != 2 || !SaiyanLook.load(faced.save()).equals(faced)
                || FighterLooks.outside("human", faced, false) != null
                || FighterLooks.outside("human", new SaiyanLook(faced.hairId(), faced.hairColor(),
                faced.skinColor(), faced.bodyType(), false, faced.armor(), "", 1.0f,
                faced.hairName(), faced.hairCode(), "", new SaiyanLook.Parts(-1, -1, -1, -1, -1, "", 63, -1)),
                false) == null)
            wrong.add("editor nose/mouth: a chosen mouth is not kept, not read back, or a nose DragonMineZ does not draw passes (mutant)");
        // Popo's cut keeps the clothes, the skin and the body.
        SaiyanLook base = compose(data, "saiyan", false, new int[PARTS.size()]);
        // Saiyans are styled, so this wears preset 5 in colour 9.
        SaiyanLook cut = haircut(data, base, "saiyan", 5, 9);
        if (!cut.armor().equals(base.armor()) || cut.skinColor() != base.skinColor()
                || cut.bodyType() != base.bodyType())
            wrong.add("Popo's haircut changes more than the hair");
        // Every step of every part looks different from the other steps of it.
        for (String race : races()) {
            for (boolean female : new boolean[]{false, true}) {
                for (int p = 0; p < PARTS.size(); p++) {
                    if (p == 1 && freeColour(race)) continue; // a slider has no choices to count
                    int[] c = choices(data, race, female, p);
                    List<Shown> shown = new ArrayList<>();
                    for (int n : c) {
                        SaiyanLook l = compose(data, race, female, single(p, n));
                        Shown s = p == 1 ? new Shown("", new int[]{l.hairColor()}) : shownPart(p, l);
                        if (shown.stream().noneMatch(s::alike)) shown.add(s);
                    }
                    // Composed alone, with every other step 0, each offered step must still look
                    // different from the others. So a step's composed look has to match what
                    // choices saw when it kept that roll.
                    if (c.length == 0 || shown.size() != c.length)
                        wrong.add("editor " + race + (female ? " woman " : " ") + PARTS.get(p)
                                + ": " + c.length + " steps, " + shown.size() + " different looks");
                }
            }
        }
        // Human hair steps are presets, not rolls.
        if (choices(data, "human", false, 0).length >= 64)
            wrong.add("mutant: the human hair row counts rolls, not hairstyles");
        // The editor counts colours that do not look the same -- not every spot of a slider.
        if (!new Shown(1, new int[]{0x222629}).alike(new Shown(1, new int[]{0x1C1F24}))
                || new Shown(1, new int[]{0x222629}).alike(new Shown(1, new int[]{0x2F4A6E}))
                || new Shown(1, new int[]{-1}).alike(new Shown(1, new int[]{0})))
            wrong.add("mutant: the editor counts colours that look the same as two steps, or a race default as a colour");
        wrong.addAll(hairCheck(data));
        wrong.addAll(clothesCheck());
        if (!"race".equals(refusal(data, "android", base, false)))
            wrong.add("the editor takes a race DragonMineZ does not have");
        return wrong;
    }
}
