package com.nornelio.dmzsparking.majin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The one place that says which armor set an absorbed opponent is shown wearing.
 *
 * <p>The table is keyed by entity path. Every path must be one that can be absorbed and may appear
 * only once; {@link #put} fails otherwise.
 *
 * <p>The ODD entity is {@link #LIVING_WORLD_FIGHTER}: a generic fighter with no outfit of its own,
 * which is clothed by {@link #BY_RACE} instead.
 *
 * <p>Add a kind by adding one line to {@link #BY_ENTITY}. No code path changes.
 */
public final class AbsorptionOutfits {

    /**
     * This must stay above the static block. Static initialisers run in textual order, so put
     * would otherwise meet a null map.
     */
    private static final Map<String, String> BY_ENTITY = new HashMap<>();

    /** Race outfits for the living-world fighter, which has no outfit of its own. */
    private static final Map<String, String> BY_RACE = new HashMap<>();

    /**
     * Only consulted after the exact lookup misses. Giving this path its own BY_ENTITY entry would
     * bypass the race outfits.
     */
    private static final String LIVING_WORLD_FIGHTER = "ambient_fighter";

    /**
     * Keys are stored exactly as given, but outfitFor lowercases its lookup, so a key containing
     * capitals would never be found. Only the path is checked, never the namespace.
     */
    private static void put(String entityPath, String armorSet) {
        // A throw here happens during class initialisation, which makes the whole class unusable,
        // not just this one entry.
        if (!AbsorptionEligibility.isFighterPath(entityPath)) {
            throw new IllegalStateException("Outfit for an entity that can never be absorbed: " + entityPath);
        }
        // HashMap.put returns the previous value, so any repeated path throws, even one mapped to
        // the same armor set.
        if (BY_ENTITY.put(entityPath, armorSet) != null) {
            throw new IllegalStateException("Duplicate outfit entry: " + entityPath);
        }
    }

    static {
        // Saga roster and their forms.
        put("saga_raditz",                   "raditz_armor");
        put("saga_turles",                   "turles_armor");

        put("saga_vegeta",                   "vegeta_saiyan_armor");
        put("saga_vegeta_namek",             "vegeta_namek_armor");
        put("saga_vegeta_mid_base",          "vegeta_z_armor");
        put("saga_vegeta_mid_ssj",           "vegeta_z_armor");
        put("saga_vegeta_mid_ssg2",          "vegeta_z_armor");
        put("saga_vegeta_end_base",          "vegeta_buu_armor");
        put("saga_vegeta_end_ssj",           "vegeta_buu_armor");
        put("saga_vegeta_end_ssj2",          "vegeta_buu_armor");
        put("saga_vegeta_majin",             "vegeta_buu_armor");
        // Great Ape Vegeta wears the Saiyan armor.
        put("saga_ozaruvegeta",              "vegeta_saiyan_armor");

        put("saga_goku_early",               "goku_armor");
        put("saga_goku_early_noweights",     "goku_armor");
        put("saga_goku_mid_base",            "goku_armor");
        put("saga_goku_mid_ssj",             "goku_armor");
        put("saga_goku_end_base",            "goku_armor");
        put("saga_goku_end_ssj",             "goku_armor");
        put("saga_goku_end_ssj2",            "goku_armor");
        put("saga_goku_end_ssj3",            "goku_armor");
        put("saga_ginyu_goku",               "goku_armor");

        // Kid Gohan wears Piccolo's armor.
        put("saga_kid_gohan",                "piccolo_armor");

        put("saga_gohan_mid_base",           "goku_armor");
        put("saga_gohan_mid_ssj",            "goku_armor");
        put("saga_gohan_mid_ssj2",           "goku_armor");
        put("saga_gohan_end_base",           "goku_armor");
        put("saga_gohan_end_ssj",            "goku_armor");
        put("saga_gohan_end_ssj2",           "goku_armor");
        put("saga_gohan_end_ultimate",       "goku_armor");
        // Future Gohan has his own armor.
        put("saga_fgohan_base",              "future_gohan_armor");
        put("saga_fgohan_ssj",               "future_gohan_armor");

        // Goten has his own armor in both forms.
        put("saga_goten",                    "goten_armor");
        put("saga_goten_ssj",                "goten_armor");

        put("saga_kid_trunks",               "trunks_kid_armor");
        put("saga_kid_trunks_ssj",           "trunks_kid_armor");
        put("saga_ftrunks_base",             "trunks_z_armor");
        put("saga_ftrunks_ssj",              "trunks_z_armor");
        put("saga_ftrunks_ssg3",             "vegeta_z_armor");
        put("saga_ftrunks_kid_base",         "capsule_corp_armor");
        put("saga_ftrunks_kid_ssj",          "capsule_corp_armor");

        // Every Broly form wears the Broly Z armor.
        put("saga_broly_base",               "broly_z_armor");
        put("saga_broly_ssj",                "broly_z_armor");
        put("saga_broly_lssj",               "broly_z_armor");
        put("saga_broly_ssj_restricted",     "broly_z_armor");

        // Namekians.
        put("saga_piccolo",                  "piccolo_armor");
        put("saga_piccolo_kami",             "piccolo_armor");
        put("saga_nail",                     "warrior_clan_armor");
        // Giant Slug wears the same armor as Slug.
        put("saga_slug",                     "slug_armor");
        put("saga_slug_giant",               "slug_armor");

        // Common Namekians.
        put("namek_warrior",                 "warrior_clan_armor");
        put("namek_trader",                  "dragon_clan_armor");
        put("cc_namekian",                   "age1000_armor");

        // Red Ribbon androids.
        put("saga_a13",                      "a13_armor");
        put("saga_super_a13",                "a13_armor");
        put("saga_a14",                      "a14_armor");
        put("saga_a16",                      "a16_armor");
        put("saga_a17",                      "a17_armor");
        put("saga_a18",                      "a18_armor");
        // Dr. Gero wears the Android 20 armor.
        put("saga_drgero",                   "a20_armor");

        // Majin Buu.
        put("saga_buufat",                   "majin_buu_armor");
        // No saga_ prefix is required. Only the exclusions in AbsorptionEligibility limit which
        // keys are allowed.
        put("mini_buu",                      "majin_buu_armor");
        put("saga_evilbuu",                  "evil_buu_armor");
        // Super Buu and his absorbed forms.
        put("saga_superbuu",                 "super_buu_armor");
        // The Gohan and Gotenks forms reuse the outfits their namesakes map to. The Piccolo form
        // keeps Super Buu's.
        put("saga_superbuu_gohan",           "goku_armor");
        put("saga_superbuu_gotenks",         "gogeta_armor");
        put("saga_superbuu_piccolo",         "super_buu_armor");

        // Other fighters.
        // Krillin wears Goku's armor.
        put("saga_krillin",                  "goku_armor");
        put("saga_tien_early",               "tien_armor");
        put("saga_chaoz",                    "chaoz_armor");
        put("saga_videl",                    "videl_armor");
        put("saga_bulma",                    "capsule_corp_armor");

        // Supreme Kai cast.
        put("saga_shin",                     "shin_armor");
        put("saga_kibito",                   "kibito_armor");

        // Frieza Force.
        put("saga_ginyu",                    "vegeta_namek_armor");
        put("saga_jeice",                    "vegeta_namek_armor");
        put("saga_burter",                   "vegeta_namek_armor");
        put("saga_recoome",                  "vegeta_namek_armor");
        put("saga_guldo",                    "vegeta_namek_armor");
        put("saga_dodoria",                  "vegeta_namek_armor");
        put("saga_zarbon",                   "vegeta_namek_armor");
        put("saga_zarbont1",                 "vegeta_namek_armor");
        put("saga_cui",                      "vegeta_namek_armor");
        // Rank-and-file soldiers wear the same armor.
        put("saga_friezasoldier01",          "vegeta_namek_armor");
        put("saga_friezasoldier03",          "vegeta_namek_armor");
        put("saga_salza",                    "cooler_soldier_armor");
        put("saga_dore",                     "cooler_soldier_armor");
        put("saga_neiz",                     "cooler_soldier_armor");

        // Gotenks wears Gogeta's armor.
        put("saga_gotenks",                  "gogeta_armor");
        put("saga_gotenks_ssj",              "gogeta_armor");
        put("saga_gotenks_ssj3",             "gogeta_armor");
        // Vegetto has his own armor.
        put("saga_vegetto_base",             "vegetto_armor");
        put("saga_vegetto_ssj",              "vegetto_armor");

        // Race keys must be lowercase because outfitFor lowercases the race. A null or unknown
        // race yields null.
        BY_RACE.put("namekian",              "warrior_clan_armor");
        BY_RACE.put("human",                 "fighter_armor");
        BY_RACE.put("majin",                 "majin_buu_armor");
    }

    private AbsorptionOutfits() {}

    /**
     * The armour set to wear for {@code entityPath} of {@code race}, or {@code null} when there is no
     * fit.
     */
    public static String outfitFor(String entityPath, String race) {
        String path = entityPath == null ? "" : entityPath.toLowerCase(Locale.ROOT);
        // An exact entry always wins over the race fallback.
        String exact = BY_ENTITY.get(path);
        if (exact != null) return exact;
        if (LIVING_WORLD_FIGHTER.equals(path)) {
            return BY_RACE.get(race == null ? "" : race.toLowerCase(Locale.ROOT));
        }
        return null;
    }

    /** How many entity paths have an outfit. */
    public static int mappedEntities() {
        // This counts paths, not distinct armor sets, since many paths share one set.
        return BY_ENTITY.size();
    }

    /** Every armour set id this table can put on a player. */
    public static Collection<String> allArmorSets() {
        // Each call builds a fresh set, so duplicates collapse and callers can change it without
        // touching the table.
        Set<String> all = new HashSet<>(BY_ENTITY.values());
        all.addAll(BY_RACE.values());
        return all;
    }
}
