package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.hair.HairPresets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.SaiyanLook;

/**
 * <p>How the Z Fighters look: rolled from a fighters data file, dressed per race, and checked
 * against what DragonMineZ can draw.</p>
 */
public final class FighterLooks {

    private FighterLooks() {
    }

    /** Salt for the dice of the parts, so they do not run in step with the rest. */
    private static final long PARTS_SALT = 0x5DEECE66DL;

    /** What the Z Fighters file owns of one race (empty what it does not). */
    static JsonObject own(JsonObject data, String race) {
        // A missing "rassen_aussehen" block or race gives a fresh empty object, never null. Every
        // has() check on it then fails, and anything written into it is lost.
        JsonObject all = data.has("rassen_aussehen") ? data.getAsJsonObject("rassen_aussehen") : null;
        return all != null && all.has(race) ? all.getAsJsonObject(race) : new JsonObject();
    }

    /** The outfit group of a race: as the file sets it, otherwise by race. */
    static String outfit(JsonObject data, String race) {
        JsonObject own = own(data, race);
        // A string "ausstattung" in the race's own block wins. Otherwise namekians get "namek" and
        // every other race gets "kaempfer".
        return own.has("ausstattung") ? own.get("ausstattung").getAsString() : switch (race) {
            case "namekian" -> "namek";
            default -> "kaempfer";
        };
    }


    /**
     * <p>A look for a fighter of a race: rolled from the file's frame and outfit group, then
     * dressed with what the file sets for the race.</p>
     */
    public static SaiyanLook roll(long seed, JsonObject data, String race) {
        JsonObject frame = data.getAsJsonObject("aussehen");
        String group = outfit(data, race);
        // Re-roll up to 24 times until the look resembles none of the named fighters; if none
        // does, fall back to the plain undressed look.
        for (int k = 0; k < 24; k++) {
            // The first try (k 0) uses the seed itself, so the same seed always yields the same
            // look. The long multiplication may wrap, which keeps it deterministic. The parts dice
            // are seeded from s XOR the salt.
            long s = seed + k * 0x9E3779B97F4A7C15L;
            SaiyanLook look = dress(
                    FighterPeople.rollLook(s, frame, group),
                    new java.util.SplittableRandom(s ^ PARTS_SALT),
                    own(data, race));
            if (FighterPeople.resembles(frame, look) == null) return look;
        }
        // This fallback is the undressed roll of the plain seed. It is returned without a
        // resemblance check.
        return FighterPeople.rollLook(seed, frame, group);
    }

    /**
     * <p>Dresses a rolled look with the race's own skin, hair colour, body type, eyes, eye shape
     * and head part, where the file names them; the rest stays as rolled.</p>
     */
    private static SaiyanLook dress(SaiyanLook base, java.util.SplittableRandom r, JsonObject aus) {
        // A key draws from r only if it holds a non-empty array. Adding or removing a key
        // therefore shifts every later draw for the same seed.
        int skinColor = pick(r, aus, "haut", base.skinColor());
        // When "haar_wie_haut" is true, the hair takes the skin colour and "haarfarbe" is not
        // drawn.
        int hairColor = aus.has("haar_wie_haut") && aus.get("haar_wie_haut").getAsBoolean()
                ? skinColor : pick(r, aus, "haarfarbe", base.hairColor());
        int body = pickInt(r, aus, "koerperform", base.bodyType());
        int eye1Color = pick(r, aus, "augen", 0xFFFFFFFF);
        // Without "augen2", both eyes take the first eye colour and no extra draw is made.
        int eye2Color = aus.has("augen2") ? pick(r, aus, "augen2", eye1Color) : eye1Color;
        SaiyanLook.Parts parts = new SaiyanLook.Parts(
                pick(r, aus, "koerper2", 0xFFFFFFFF),
                pick(r, aus, "koerper3", 0xFFFFFFFF),
                eye1Color, eye2Color,
                pickInt(r, aus, "augenform", -1),
                pickText(r, aus, "kopf"));
        // A fixed 'haar' replaces the rolled hair and drops its name and code.
        boolean fixhair = aus.has("haar");
        // "haar" is a single number, unlike the arrays behind the other keys.
        return new SaiyanLook(fixhair ? aus.get("haar").getAsInt() : base.hairId(), hairColor,
                skinColor, body, base.female(), base.armor(), base.scouter(), base.size(),
                fixhair ? "" : base.hairName(), fixhair ? "" : base.hairCode(), "", parts);
    }

    /**
     * Entries are hex strings with or without "#", so "#FF8800" gives 0xFF8800. Values from
     * 80000000 up do not fit parseInt and throw NumberFormatException. outside() also rejects any
     * hair colour above six hex digits.
     */
    private static int pick(java.util.SplittableRandom r, JsonObject aus, String key, int else_) {
        JsonArray a = aus.has(key) ? aus.getAsJsonArray(key) : null;
        if (a == null || a.isEmpty()) return else_;
        String hex = a.get(r.nextInt(a.size())).getAsString();
        return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
    }

    private static int pickInt(java.util.SplittableRandom r, JsonObject aus, String key, int else_) {
        JsonArray a = aus.has(key) ? aus.getAsJsonArray(key) : null;
        // The entries must be JSON numbers. A missing key or an empty array returns else_ without
        // a draw.
        return a == null || a.isEmpty() ? else_ : a.get(r.nextInt(a.size())).getAsInt();
    }

    private static String pickText(java.util.SplittableRandom r, JsonObject aus, String key) {
        JsonArray a = aus.has(key) ? aus.getAsJsonArray(key) : null;
        // An empty result means no head part, and outside() then skips the head-bone check.
        return a == null || a.isEmpty() ? "" : a.get(r.nextInt(a.size())).getAsString();
    }

    /** The races of DragonMineZ. */
    static final java.util.List<String> RACES = java.util.List.of(
            "human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin");

    /**
     * <p>Checks a fighters file against DragonMineZ: the races it names, their names in en_us,
     * their outfits, and 500 rolled looks per race.</p>
     *
     * @return the problems found, empty if there are none
     */
    static java.util.List<String> check(String world, String file, JsonObject data, boolean inArena) {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        // Only the keys of "rassen" are checked here. variety() reads its values as shares.
        java.util.Set<String> races = data.getAsJsonObject("rassen").keySet();
        // only the overworld's file has to name every race
        if ("minecraft:overworld".equals(world) && !races.containsAll(RACES))
            wrong.add(file + " leaves out a race of DragonMineZ: " + races + " of " + RACES);
        JsonObject frame = data.getAsJsonObject("aussehen");
        // en_us has to name every race
        JsonObject lang;
        // If the language file is absent, the reader is never opened and every race is reported as
        // unnamed.
        try (var in = FighterLooks.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            lang = in == null ? new JsonObject() : com.google.gson.JsonParser
                    .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception unreadable) {
            lang = new JsonObject(); // unreadable: every key looks missing
        }
        for (String race : races) {
            if (!RACES.contains(race)) {
                wrong.add(file + " names a race DragonMineZ does not have: " + race);
                continue;
            }
            if (!lang.has("gui.dmzsparking.fighter.race." + race))
                wrong.add("en_us cannot name a fighter's race: " + race);
            if (!frame.getAsJsonObject("ausstattung").has(outfit(data, race))) {
                wrong.add(file + " cannot dress a " + race + ": no outfit " + outfit(data, race));
                // Without an outfit no look can be rolled, so the rolls for this race are skipped.
                continue;
            }
            // the first rolled look that DragonMineZ cannot draw or that doubles a named
            // fighter is reported
            for (long seed = 0; seed < 500; seed++) {
                // The seeds 0 to 499 are fixed, so the check reports the same first failure on
                // every run.
                SaiyanLook look = roll(seed * 0x9E3779B97F4A7C15L, data, race);
                String why = outside(race, look, inArena);
                String twin = FighterPeople.resembles(frame, look);
                if (twin != null || why != null) {
                    wrong.add("a rolled " + race + " of " + file + " is "
                            + (twin != null ? twin + "'s double" : why) + ": " + look.describe());
                    break; // one is a verdict, not five hundred
                }
            }
        }
        return wrong;
    }

    /**
     * <p>Whether DragonMineZ can draw a look: its armour, the gender rules of the race, the hair
     * preset and colour, the eye, nose and mouth textures, the body texture and the head
     * bones.</p>
     *
     * @return what is foreign, or null for what DragonMineZ has
     */
    static String outside(String race, SaiyanLook look, boolean inArena) {
        // The checks run in order and the first one that fails is reported. In the arena the chest
        // piece is checked as well.
        if (look.armor().isEmpty() || inArena && look.armorPiece(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE).m_41619_())
            return "without armour of DragonMineZ (" + look.armor() + ")";
        // A Namekian passes only with hair id 5 and as male.
        if ("namekian".equals(race) && (look.hairId() != 5 || look.female()))
            return "a Namekian with hair or a woman";
        if (java.util.Set.of("frostdemon", "bioandroid", "namekian").contains(race) && look.female())
            return "a woman of a race DragonMineZ draws without gender";
        // Hair id 0, or hair with a code, skips the preset lookup. The colour's top byte must be
        // zero: 0x00FF8800 passes, 0xFFFF8800 fails.
        if ((look.hairCode().isEmpty() && look.hairId() != 0 && !HairPresets.exists(look.hairId()))
                || (look.hairColor() >>> 24) != 0)
            return "hair preset " + look.hairId() + " or colour "
                    + Integer.toHexString(look.hairColor()) + " DragonMineZ does not have";
        SaiyanLook.Parts p = look.parts();
        // A negative eye shape, nose or mouth means none is set and skips the texture lookup.
        if (p.eyesType() >= 0 && !exists(eyePath(race, p.eyesType())))
            return "eye shape " + p.eyesType() + " DragonMineZ does not draw for the race";
        if (p.nose() >= 0 && !exists(facePath(race, "nose", p.nose()))
                || p.mouth() >= 0 && !exists(facePath(race, "mouth", p.mouth())))
            return "nose " + p.nose() + " or mouth " + p.mouth() + " DragonMineZ does not draw for the race";
        if (!exists(bodyPath(race, look.bodyType(), look.female())))
            return "body type " + look.bodyType() + " DragonMineZ does not draw for the race";
        // A head part like "horns1+horns3" is split on "+" and every piece must belong to the
        // race. Bio-androids and unknown races have no bones, so any part fails.
        if (!p.head().isEmpty()
                && !HEADS.getOrDefault(race, java.util.Set.of()).containsAll(java.util.List.of(p.head().split("\\+"))))
            return "head part " + p.head() + " not among the race's head bones";
        return null;
    }

    /**
     * <p>The head bones a look may name per race.</p>
     */
    private static final java.util.Map<String, java.util.Set<String>> HEADS = java.util.Map.of(
            "human", java.util.Set.of("hair"), "saiyan", java.util.Set.of("hair"),
            "namekian", java.util.Set.of("ears1", "ears2", "ears3"),
            "frostdemon", java.util.Set.of("horns1", "horns2", "horns3", "horns4", "horns5"),
            "bioandroid", java.util.Set.of(),
            "majin", java.util.Set.of("majin1", "majin2", "majin3"));

    /** The eye texture of a race; humans and saiyans share {@code humansaiyan}. */
    static String eyePath(String race, int type) {
        return switch (race) {
            // Example: saiyan, type 2 gives ".../humansaiyan/faces/humansaiyan_eye_2_1.png".
            case "human", "saiyan" -> "/assets/dragonminez/textures/entity/races/humansaiyan"
                    + "/faces/humansaiyan_eye_" + type + "_1.png";
            // Bio-android type 0 has no number: ".../bioandroid/faces/base_eye_layer1.png".
            case "bioandroid" -> "/assets/dragonminez/textures/entity/races/bioandroid"
                    + "/faces/base_eye" + (type == 0 ? "" : "_" + type) + "_layer1.png";
            default -> "/assets/dragonminez/textures/entity/races/" + race + "/faces/"
                    + race + "_eye_" + type + "_1.png";
        };
    }

    /**
     * <p>The nose or the mouth texture of a race: humans and saiyans share them under
     * {@code humansaiyan}, the other races have them under their own names.</p>
     */
    static String facePath(String race, String part, int type) {
        // Example: human, "nose", 3 gives ".../humansaiyan/faces/humansaiyan_nose_3.png".
        String folder = "human".equals(race) || "saiyan".equals(race) ? "humansaiyan" : race;
        return "/assets/dragonminez/textures/entity/races/" + folder
                + "/faces/" + folder + "_" + part + "_" + type + ".png";
    }

    /** How many textures DragonMineZ has for the part of the race, counted up to 64. */
    static int faces(String race, String part) {
        int n = 0;
        while (n < 64 && exists(facePath(race, part, n))) n++;
        return n;
    }

    /**
     * <p>The body texture of a race: per sex and build for humans, saiyans and majins, per build
     * only for the other races (bio-androids under {@code base_}).</p>
     */
    static String bodyPath(String race, int type, boolean female) {
        return switch (race) {
            case "human", "saiyan" -> "/assets/dragonminez/textures/entity/races/humansaiyan"
                    + "/bodytype_" + (female ? "female_" : "male_") + type + "_layer1.png";
            case "majin" -> "/assets/dragonminez/textures/entity/races/majin"
                    + "/bodytype_" + (female ? "female_" : "male_") + type + "_layer1.png";
            case "bioandroid" -> "/assets/dragonminez/textures/entity/races/bioandroid"
                    + "/base_" + type + "_layer1.png";
            // Namekians and frost demons have a single body texture per build, so the sex is
            // ignored.
            default -> "/assets/dragonminez/textures/entity/races/" + race
                    + "/bodytype_" + type + "_layer1.png";
        };
    }

    private static boolean exists(String path) {
        // The absolute path is looked up through DragonMineZ's ConfigManager class. Any error
        // while opening the resource counts as missing.
        try (var s = com.dragonminez.common.config.ConfigManager.class.getResourceAsStream(path)) {
            return s != null;
        } catch (Exception unreadable) {
            return false;
        }
    }

    /**
     * <p>How many different races, outfits, hairs, skins and looks n rolls give, with a fixed
     * seed and the race shares of the file.</p>
     */
    static String variety(JsonObject data, int n) {
        java.util.Set<String> armour = new java.util.HashSet<>(), hair = new java.util.HashSet<>(), skin = new java.util.HashSet<>(), hairColour = new java.util.HashSet<>(), parts = new java.util.HashSet<>(), whole = new java.util.HashSet<>();
        java.util.Map<String, Integer> races = new java.util.TreeMap<>();
        // A fixed seed makes two runs on the same data give the same counts.
        java.util.SplittableRandom r = new java.util.SplittableRandom(29102026L);
        JsonObject shares = data.getAsJsonObject("rassen");
        int total = 0;
        // Negative shares count as 0. With shares human 3 and saiyan 1, the total is 4: picks 0 to
        // 2 give human and pick 3 gives saiyan, in the file's order.
        for (var e : shares.entrySet()) total += Math.max(0, e.getValue().getAsInt());
        for (int i = 0; i < n; i++) {
            // If every share is 0, pick stays 0, nothing goes below 0, and every roll is human.
            int pick = r.nextInt(Math.max(1, total));
            String race = "human";
            for (var e : shares.entrySet()) {
                pick -= Math.max(0, e.getValue().getAsInt());
                if (pick < 0) { race = e.getKey(); break; }
            }
            // The race is drawn before the look seed, so each roll takes exactly two draws from r
            // in a fixed order.
            SaiyanLook l = roll(r.nextLong(), data, race);
            races.merge(race, 1, Integer::sum);
            armour.add(l.armor());  hair.add(race + ":" + l.hairKey());
            skin.add(l.skinHex());  hairColour.add(l.hairHex());
            parts.add(l.parts().toString());
            whole.add(race + l);
        }
        return n + " rolled: races " + races + ", " + armour.size() + " outfits, "
                + hair.size() + " hairs, " + skin.size() + " skins, "
                + hairColour.size() + " hair colours, "
                + parts.size() + " part sets, " + whole.size() + " different looks";
    }
}
