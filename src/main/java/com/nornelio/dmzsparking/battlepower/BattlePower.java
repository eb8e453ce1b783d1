/*
 * Holds fixed lookup tables that map full entity-type ids ("namespace:path") to a battle power
 * number and to a bare saga name, and answers queries against them by name or by ResourceLocation.
 * The static initializer fills the tables in one pass when the class loads: DMZ_FIXED first, then
 * VALUES through the duplicate-checking put helper, then SAGA through saga. After that block, no
 * shown code writes to any table. Every String query first goes through idOf, which turns a
 * namespaced or bare name into a ResourceLocation, and the ResourceLocation overloads compare its
 * toString form against the tables. For ids in DMZ_OWN, of reads DMZ_FIXED only, and for every
 * other id it reads VALUES; known, unreadable, dragonMineZRuntime and sagaOf build on these same
 * lookups.
 */
package com.nornelio.dmzsparking.battlepower;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static table of the estimated battle power of fighters, keyed by the
 * fighter's full entity-type registry id (namespace:path), together with the
 * saga each fighter belongs to.
 *
 * DragonMineZ's own entities ({@link #DMZ_OWN}) only take a value from
 * {@link #DMZ_FIXED}; every other fighter is read from {@link #VALUES}.
 * A fighter in {@link #UNREADABLE} counts as known whatever its value.
 */
public final class BattlePower {

    /** entity-type id (full, "namespace:path") -> battle power. */
    private static final Map<String, Long> VALUES = new LinkedHashMap<>();

    /**
     * Which saga each fighter belongs to, as the bare saga name
     * ({@code "saga_frieza"}). A fighter with no entry here has no saga.
     */
    private static final Map<String, String> SAGA = new LinkedHashMap<>();
    /**
     * Stores the saga under the id exactly as passed, so callers must use the full
     * "namespace:path" form that sagaOf builds with ResourceLocation.toString; a key without a
     * colon could never be matched. A repeated id quietly replaces the earlier saga because the
     * result of Map.put is ignored here, unlike in put below. Only the static initializer calls
     * this.
     */
    private static void saga(String shortId, String saga) {
        SAGA.put(shortId, saga);
    }

    /**
     * Adds one VALUES entry and rejects a repeated id. Map.put returns the previous value, which
     * is non-null only when the id was already present, since every value passed in is a boxed
     * long and never null. This check is what lets the whole table rely on each id appearing at
     * most once, however far apart two copies of a line sit in the list.
     */
    private static void put(String id, long value) {
        if (VALUES.put(id, value) != null) {
            // This exception is thrown from inside the static initializer, so Java wraps it in an
            // ExceptionInInitializerError and the class fails to initialize; any later access to
            // BattlePower then throws NoClassDefFoundError. A duplicate therefore shows up at the
            // first use of the class, with the id in the message, instead of silently changing a
            // value.
            throw new IllegalStateException("Battle power listed twice: " + id);
        }
    }

    /** Fighters treated as known even without a readable battle power — see {@link #known}. */
    private static final Set<String> UNREADABLE = Set.of(
            "dmzsparking:saga_beerus",
            "dmzsparking:saga_whis",
            "dmzsparking:saga_super_champa");

    /** Fixed battle power for DragonMineZ's own entities. */
    private static final Map<String, Long> DMZ_FIXED = new LinkedHashMap<>();

    /** DragonMineZ's own entity ids — see {@link #dragonMineZOwn}. */
    private static final Set<String> DMZ_OWN = Set.of(
            "dragonminez:bandit", "dragonminez:black_nimbus", "dragonminez:cc_namekian",
            "dragonminez:demon_villager", "dragonminez:dino1", "dragonminez:dino2",
            "dragonminez:dino3", "dragonminez:dinokid", "dragonminez:flying_nimbus",
            "dragonminez:gete_cable", "dragonminez:gete_scrap", "dragonminez:giant_fish",
            "dragonminez:giant_turtle", "dragonminez:hellzone_grenade", "dragonminez:hellzone_grenade_orb",
            "dragonminez:ki_area", "dragonminez:ki_barrier", "dragonminez:ki_blast",
            "dragonminez:ki_disc", "dragonminez:ki_explosion", "dragonminez:ki_explosion_visual",
            "dragonminez:ki_laser", "dragonminez:ki_wave", "dragonminez:kill_driver",
            "dragonminez:majin_skill", "dragonminez:master_babidi", "dragonminez:master_beerus",
            "dragonminez:master_cell", "dragonminez:master_dende", "dragonminez:master_enma",
            "dragonminez:master_frieza", "dragonminez:master_gero", "dragonminez:master_gohan",
            "dragonminez:master_goku", "dragonminez:master_grandkai", "dragonminez:master_guru",
            "dragonminez:master_kaiosama", "dragonminez:master_karin", "dragonminez:master_krillin",
            "dragonminez:master_oldkai", "dragonminez:master_otherworld_announcer",
            "dragonminez:master_piccolo", "dragonminez:master_popo", "dragonminez:master_roshi",
            "dragonminez:master_toribot", "dragonminez:master_trunks", "dragonminez:master_uranai",
            "dragonminez:master_uranai_earth", "dragonminez:master_vegeta", "dragonminez:master_whis",
            "dragonminez:master_yamcha", "dragonminez:namek_frog", "dragonminez:namek_frog_ginyu",
            "dragonminez:namek_trader", "dragonminez:namek_warrior", "dragonminez:punch_machine",
            "dragonminez:quest_npc", "dragonminez:red_ribbon_soldier", "dragonminez:robot1",
            "dragonminez:robot2", "dragonminez:robot3", "dragonminez:robotxv",
            "dragonminez:sabertooth", "dragonminez:saga_baby_golden_ozaru",
            "dragonminez:saga_bioman", "dragonminez:saga_burter", "dragonminez:saga_cell_imperfect",
            "dragonminez:saga_cell_jr", "dragonminez:saga_cell_perfect",
            "dragonminez:saga_cell_semiperfect", "dragonminez:saga_cell_superperfect",
            "dragonminez:saga_cui", "dragonminez:saga_dodoria", "dragonminez:saga_frieza_base",
            "dragonminez:saga_frieza_first", "dragonminez:saga_frieza_fp",
            "dragonminez:saga_frieza_second", "dragonminez:saga_frieza_third",
            "dragonminez:saga_ginyu", "dragonminez:saga_ginyu_goku",
            "dragonminez:saga_goku_early_noweights", "dragonminez:saga_goku_mid_base",
            "dragonminez:saga_goku_mid_ssj", "dragonminez:saga_guldo", "dragonminez:saga_jeice",
            "dragonminez:saga_kid_gohan", "dragonminez:saga_king_cold",
            "dragonminez:saga_krillin", "dragonminez:saga_mecha_frieza",
            "dragonminez:saga_nail", "dragonminez:saga_nappa", "dragonminez:saga_ozaru",
            "dragonminez:saga_ozaruvegeta", "dragonminez:saga_piccolo",
            "dragonminez:saga_piccolo_kami", "dragonminez:saga_raditz", "dragonminez:saga_recoome",
            "dragonminez:saga_saibaman1", "dragonminez:saga_saibaman2", "dragonminez:saga_saibaman3",
            "dragonminez:saga_saibaman4", "dragonminez:saga_saibaman5", "dragonminez:saga_saibaman6",
            "dragonminez:saga_saiyan_elite", "dragonminez:saga_saiyan_oozaru",
            "dragonminez:saga_saiyan_soldier", "dragonminez:saga_vegeta",
            "dragonminez:saga_vegeta_mid_base", "dragonminez:saga_vegeta_mid_ssg2",
            "dragonminez:saga_vegeta_mid_ssj", "dragonminez:saga_vegeta_namek",
            "dragonminez:saga_zarbon", "dragonminez:saga_zarbont1", "dragonminez:shadow_dummy",
            "dragonminez:sp_blue_hurricane", "dragonminez:sp_dragon_fist",
            "dragonminez:sp_majin_candy", "dragonminez:sp_ozaru_fist", "dragonminez:spacepod",
            "dragonminez:tamagami_pillar", "dragonminez:thrown_tamagami_hammer",
            "dragonminez:time_patroller");

    static {
        // Fixed values for DragonMineZ's own entities.
        DMZ_FIXED.put("dragonminez:cc_namekian", 20L);
        // The static block runs after the field initializers above it, because Java runs static
        // initializers in textual order; VALUES, SAGA and DMZ_FIXED are already constructed here,
        // and moving this block above those fields would throw a NullPointerException at load.
        // DMZ_FIXED is filled with plain Map.put, so unlike VALUES a repeated id would keep its
        // last value without error. A DMZ_FIXED entry only matters to of() when its id is also in
        // DMZ_OWN; dragonminez:namek_warrior is, so of() returns 750 for it.
        DMZ_FIXED.put("dragonminez:namek_trader", 20L);
        DMZ_FIXED.put("dragonminez:namek_warrior", 750L);
        DMZ_FIXED.put("dragonminez:saga_baby_golden_ozaru", 180_000L);
        DMZ_FIXED.put("dragonminez:saga_bioman", 1_100L);
        DMZ_FIXED.put("dragonminez:saga_burter", 40_000L);
        // Several of these ids are also listed in VALUES with another number, and of() picks this
        // table for them. dragonminez:saga_cell_imperfect gets 750,000,000 from here, while its
        // VALUES entry of 50,000,000 is never read by of() and only shows up through all().
        DMZ_FIXED.put("dragonminez:saga_cell_imperfect", 750_000_000L);
        DMZ_FIXED.put("dragonminez:saga_cell_jr", 2_100_000_000L);
        DMZ_FIXED.put("dragonminez:saga_cell_perfect", 2_100_000_000L);
        DMZ_FIXED.put("dragonminez:saga_cell_semiperfect", 1_450_000_000L);
        DMZ_FIXED.put("dragonminez:saga_cell_superperfect", 2_100_000_000L);
        DMZ_FIXED.put("dragonminez:saga_cui", 18_000L);
        DMZ_FIXED.put("dragonminez:saga_dodoria", 22_000L);
        DMZ_FIXED.put("dragonminez:saga_frieza_base", 120_000_000L);
        DMZ_FIXED.put("dragonminez:saga_frieza_first", 530_000L);
        DMZ_FIXED.put("dragonminez:saga_frieza_fp", 120_000_000L);
        DMZ_FIXED.put("dragonminez:saga_frieza_second", 1_000_000L);
        DMZ_FIXED.put("dragonminez:saga_frieza_third", 2_100_000L);
        DMZ_FIXED.put("dragonminez:saga_ginyu", 120_000L);
        DMZ_FIXED.put("dragonminez:saga_ginyu_goku", 120_000L);
        // Another case where the two tables differ: of("dragonminez:saga_goku_early_noweights")
        // returns 416 from this entry, not the 12,000 listed for the same id in VALUES, because
        // the id is in DMZ_OWN.
        DMZ_FIXED.put("dragonminez:saga_goku_early_noweights", 416L);
        DMZ_FIXED.put("dragonminez:saga_goku_mid_base", 3_000_000L);
        DMZ_FIXED.put("dragonminez:saga_goku_mid_ssj", 150_000_000L);
        DMZ_FIXED.put("dragonminez:saga_guldo", 10_000L);
        DMZ_FIXED.put("dragonminez:saga_jeice", 40_000L);
        DMZ_FIXED.put("dragonminez:saga_kid_gohan", 200_000L);
        DMZ_FIXED.put("dragonminez:saga_king_cold", 80_000_000L);
        DMZ_FIXED.put("dragonminez:saga_krillin", 13_000L);
        DMZ_FIXED.put("dragonminez:saga_mecha_frieza", 120_000_000L);
        DMZ_FIXED.put("dragonminez:saga_nail", 42_000L);
        DMZ_FIXED.put("dragonminez:saga_nappa", 4_000L);
        DMZ_FIXED.put("dragonminez:saga_ozaru", 180_000L);
        DMZ_FIXED.put("dragonminez:saga_ozaruvegeta", 180_000L);
        DMZ_FIXED.put("dragonminez:saga_piccolo", 230L);
        DMZ_FIXED.put("dragonminez:saga_piccolo_kami", 320_000_000L);
        DMZ_FIXED.put("dragonminez:saga_raditz", 1_200L);
        DMZ_FIXED.put("dragonminez:saga_recoome", 40_000L);
        DMZ_FIXED.put("dragonminez:saga_saibaman1", 1_200L);
        DMZ_FIXED.put("dragonminez:saga_saibaman2", 1_200L);
        DMZ_FIXED.put("dragonminez:saga_saibaman3", 1_200L);
        DMZ_FIXED.put("dragonminez:saga_saibaman4", 1_200L);
        DMZ_FIXED.put("dragonminez:saga_saibaman5", 1_200L);
        DMZ_FIXED.put("dragonminez:saga_saibaman6", 1_200L);
        DMZ_FIXED.put("dragonminez:saga_saiyan_elite", 4_000L);
        DMZ_FIXED.put("dragonminez:saga_saiyan_oozaru", 30_000L);
        DMZ_FIXED.put("dragonminez:saga_saiyan_soldier", 1_500L);
        DMZ_FIXED.put("dragonminez:saga_vegeta", 18_000L);
        DMZ_FIXED.put("dragonminez:saga_vegeta_mid_base", 13_000_000L);
        DMZ_FIXED.put("dragonminez:saga_vegeta_mid_ssg2", 650_000_000L);
        DMZ_FIXED.put("dragonminez:saga_vegeta_mid_ssj", 650_000_000L);
        DMZ_FIXED.put("dragonminez:saga_vegeta_namek", 24_000L);
        DMZ_FIXED.put("dragonminez:saga_zarbon", 23_000L);
        DMZ_FIXED.put("dragonminez:saga_zarbont1", 30_000L);
        DMZ_FIXED.put("dragonminez:shadow_dummy", 700_000_000L);

        // Every call from here on goes through put, so each id must be unique within VALUES,
        // although it may also appear in DMZ_FIXED. LinkedHashMap keeps this insertion order,
        // which is the order all() iterates in. The list is not sorted by value or by namespace,
        // and its placement has no effect on of().
        put("dmzsparking:saga_cl_android8", 32L);
        put("dmzsparking:saga_cl_chiaotzu2", 32L);
        put("dmzsparking:saga_cl_commander_red", 32L);
        put("dmzsparking:saga_cl_jackie_chun2", 32L);
        put("dmzsparking:saga_cl_jackie_chun3", 32L);
        put("dmzsparking:saga_cl_mai_mecha", 32L);
        put("dmzsparking:saga_cl_master_shen", 32L);
        put("dmzsparking:saga_cl_kami", 220L);
        put("dmzsparking:saga_cl_piano", 32L);
        put("dmzsparking:saga_cl_pilaf_mecha", 32L);
        put("dmzsparking:saga_cl_pilaf_mecha_combined", 32L);
        put("dmzsparking:saga_cl_shu_mecha", 32L);
        put("dragonminez:bandit", 145L);
        put("dmzsparking:saga_cl_chiaotzu", 145L);
        // dragonminez:saga_raditz is in DMZ_OWN, so of() answers 1,200 from DMZ_FIXED. The 1,500
        // stored here is what all() reports for the same id.
        put("dragonminez:saga_raditz", 1_500L);
        put("dragonminez:saga_krillin", 1_770L);
        put("dragonminez:saga_friezasoldier01", 1_800L);
        put("dragonminez:saga_friezasoldier02", 2_400L);
        put("dragonminez:saga_kid_gohan", 2_800L);
        put("dragonminez:saga_friezasoldier03", 3_200L);
        put("dragonminez:saga_nappa", 4_000L);
        put("dragonminez:saga_goku_early", 8_000L);
        put("dragonminez:saga_guldo", 10_000L);
        put("dragonminez:saga_goku_early_noweights", 12_000L);
        put("dragonminez:saga_cui", 18_000L);
        put("dragonminez:saga_ginyu_goku", 18_000L);
        // Worked case of the table choice: of("dragonminez:saga_king_cold") checks DMZ_OWN, finds
        // the id there and returns DMZ_FIXED's 80,000,000. The 18,000 listed here applies only to
        // readers of all().
        put("dragonminez:saga_king_cold", 18_000L);
        put("dragonminez:saga_shin", 18_000L);
        put("dragonminez:saga_vegeta", 18_000L);
        put("dragonminez:saga_dodoria", 22_000L);
        put("dragonminez:saga_zarbon", 23_000L);
        put("dragonminez:saga_vegeta_namek", 24_000L);
        put("dragonminez:saga_zarbont1", 30_000L);
        put("dragonminez:saga_burter", 40_000L);
        put("dragonminez:saga_jeice", 40_000L);
        put("dragonminez:saga_recoome", 40_000L);
        put("dragonminez:saga_nail", 42_000L);
        put("dragonminez:saga_ginyu", 120_000L);
        put("dragonminez:saga_ozaruvegeta", 180_000L);
        put("dragonminez:saga_frieza_first", 530_000L);
        put("dragonminez:saga_frieza_second", 1_000_000L);
        put("dragonminez:saga_frieza_third", 2_000_000L);
        // dragonminez:saga_a16 is not in DMZ_OWN, so of() returns this 50,000,000 from VALUES even
        // though the namespace is dragonminez. Membership in DMZ_OWN, not the namespace, chooses
        // which table is read.
        put("dragonminez:saga_a16", 50_000_000L);
        put("dragonminez:saga_a13", 55_000_000L);
        put("dragonminez:saga_a14", 55_000_000L);
        put("dragonminez:saga_a15", 55_000_000L);
        put("dragonminez:saga_a19", 55_000_000L);
        put("dragonminez:saga_fgohan_base", 55_000_000L);
        put("dragonminez:saga_super_a13", 55_000_000L);
        put("dragonminez:saga_buufat", 1_000_000_000L);
        put("dragonminez:saga_dabura", 1_000_000_000L);
        put("dragonminez:saga_evilbuu", 1_000_000_000L);
        put("dragonminez:saga_goten", 1_000_000_000L);
        put("dragonminez:saga_kibito", 1_000_000_000L);
        put("dragonminez:saga_kidbuu", 1_000_000_000L);
        put("dragonminez:saga_paikuhan", 1_000_000_000L);
        put("dragonminez:saga_spopovitch", 1_000_000_000L);
        put("dragonminez:saga_superbuu_gohan", 1_000_000_000L);
        // 2_750_000_000 is above Integer.MAX_VALUE (2,147,483,647), so the L suffix is needed for
        // this literal to compile as a long. The largest value in either table, 3_000_000_000_000
        // for dmzsparking:saga_jiren_fp, is still far below Long.MAX_VALUE.
        put("dragonminez:saga_fgohan_ssj", 2_750_000_000L);
        put("dragonminez:saga_bido", 3_200_000_000L);
        put("dragonminez:saga_bio_broly", 3_200_000_000L);
        put("dragonminez:saga_bio_broly_giant", 3_200_000_000L);
        put("dragonminez:saga_bojack", 3_200_000_000L);
        put("dragonminez:saga_broly_base", 3_200_000_000L);
        put("dragonminez:saga_broly_ssj_restricted", 3_200_000_000L);
        put("dragonminez:saga_bujin", 3_200_000_000L);
        put("dragonminez:saga_cooler", 3_200_000_000L);
        put("dragonminez:saga_dore", 3_200_000_000L);
        put("dragonminez:saga_dr_wheelo", 3_200_000_000L);
        put("dragonminez:saga_garlick_jr", 3_200_000_000L);
        put("dragonminez:saga_garlick_jr_transformed", 3_200_000_000L);
        put("dragonminez:saga_gete_robot", 3_200_000_000L);
        put("dragonminez:saga_hirudegarn", 3_200_000_000L);
        put("dragonminez:saga_hirudegarn_incomplete1", 3_200_000_000L);
        put("dragonminez:saga_hirudegarn_incomplete2", 3_200_000_000L);
        put("dragonminez:saga_janemba_fat", 3_200_000_000L);
        put("dragonminez:saga_metal_cooler", 3_200_000_000L);
        put("dragonminez:saga_metal_cooler_core", 3_200_000_000L);
        put("dragonminez:saga_neiz", 3_200_000_000L);
        put("dragonminez:saga_paragus", 3_200_000_000L);
        put("dragonminez:saga_salza", 3_200_000_000L);
        put("dragonminez:saga_slug", 3_200_000_000L);
        put("dragonminez:saga_super_hirudegarn", 3_200_000_000L);
        put("dragonminez:saga_super_janemba", 3_200_000_000L);
        put("dragonminez:saga_turles", 3_200_000_000L);
        put("dragonminez:saga_zangya", 3_200_000_000L);
        put("dragonminez:saga_bojack_fp", 6_400_000_000L);
        put("dragonminez:saga_goten_ssj", 50_000_000_000L);
        put("dragonminez:saga_broly_ssj", 160_000_000_000L);
        put("dragonminez:robot1", 850L);
        put("dragonminez:saga_goku_mid_base", 90_000L);
        put("dragonminez:saga_cell_imperfect", 50_000_000L);
        put("dragonminez:saga_cell_semiperfect", 50_000_000L);
        put("dragonminez:saga_drgero", 50_000_000L);
        put("dragonminez:saga_ftrunks_base", 50_000_000L);
        put("dragonminez:saga_ftrunks_kid_base", 50_000_000L);
        put("dragonminez:saga_ftrunks_ssg3", 50_000_000L);
        put("dragonminez:saga_gohan_mid_base", 50_000_000L);
        put("dragonminez:saga_piccolo_kami", 50_000_000L);
        put("dragonminez:saga_vegeta_mid_base", 50_000_000L);
        put("dragonminez:saga_goku_mid_ssj", 150_000_000L);
        put("dragonminez:saga_ftrunks_kid_ssj", 260_000_000L);
        put("dragonminez:saga_ftrunks_ssj", 2_500_000_000L);
        put("dragonminez:saga_gohan_mid_ssj", 2_500_000_000L);
        put("dragonminez:saga_vegeta_mid_ssj", 2_500_000_000L);
        put("dragonminez:saga_gohan_mid_ssj2", 5_000_000_000L);
        put("dragonminez:saga_a17", 50_000_000L);
        put("dragonminez:saga_a18", 50_000_000L);
        put("dragonminez:saga_videl", 75_000_000L);
        put("dragonminez:saga_babidi", 1_000_000_000L);
        put("dragonminez:saga_gohan_end_base", 1_000_000_000L);
        put("dragonminez:saga_goku_end_base", 1_000_000_000L);
        put("dragonminez:saga_kid_trunks", 1_000_000_000L);
        put("dragonminez:saga_superbuu", 1_000_000_000L);
        put("dragonminez:saga_vegeta_end_base", 1_000_000_000L);
        put("dragonminez:saga_vegeta_majin", 1_000_000_000L);
        put("dragonminez:saga_vegetto_base", 1_000_000_000L);
        put("dragonminez:saga_puipui", 1_500_000_000L);
        put("dragonminez:saga_yakon", 2_500_000_000L);
        put("dragonminez:saga_gotenks", 6_200_000_000L);
        put("dragonminez:saga_gotenks_ssj", 9_000_000_000L);
        put("dragonminez:saga_gotenks_ssj3", 21_000_000_000L);
        put("dragonminez:saga_superbuu_piccolo", 24_000_000_000L);
        put("dragonminez:saga_superbuu_gotenks", 28_500_000_000L);
        put("dragonminez:saga_gohan_end_ssj", 50_000_000_000L);
        put("dragonminez:saga_goku_end_ssj", 50_000_000_000L);
        put("dragonminez:saga_kid_trunks_ssj", 50_000_000_000L);
        put("dragonminez:saga_vegeta_end_ssj", 50_000_000_000L);
        put("dragonminez:saga_vegetto_ssj", 50_000_000_000L);
        put("dragonminez:saga_gohan_end_ssj2", 100_000_000_000L);
        put("dragonminez:saga_goku_end_ssj2", 100_000_000_000L);
        put("dragonminez:saga_vegeta_end_ssj2", 100_000_000_000L);
        put("dragonminez:saga_gohan_end_ultimate", 250_000_000_000L);
        put("dragonminez:saga_goku_end_ssj3", 400_000_000_000L);
        // The values restart at small numbers here. Because put only checks uniqueness, this
        // placement changes nothing for of() or known(); it only affects where these entries
        // appear when all() is iterated.
        put("dmzsparking:saga_cl_pilaf", 10L);
        put("dragonminez:red_ribbon_soldier", 12L);
        put("dmzsparking:saga_cl_bacterian", 15L);
        put("dragonminez:saga_invisible_man", 20L);
        put("dmzsparking:saga_cl_man_wolf", 23L);
        put("dmzsparking:saga_cl_vampire", 25L);
        put("dragonminez:saga_nam", 28L);
        put("dragonminez:saga_giran", 30L);
        put("dmzsparking:saga_cl_mummy", 32L);
        put("dmzsparking:saga_cl_pamput", 35L);
        put("dmzsparking:saga_cl_devil", 40L);
        put("dmzsparking:saga_cl_ninja_murasaki", 45L);
        put("dmzsparking:saga_cl_colonel_violet", 50L);
        put("dragonminez:saga_colonel_silver", 60L);
        put("dmzsparking:saga_cl_general_white", 64L);
        put("dmzsparking:saga_cl_officer_black", 70L);
        put("dmzsparking:saga_cl_general_blue", 75L);
        put("dmzsparking:saga_cl_buyon", 80L);
        put("dmzsparking:saga_cl_grandpa_gohan", 100L);
        put("dmzsparking:saga_cl_officer_black2", 105L);
        put("dmzsparking:saga_cl_major_metallitron", 110L);
        put("dmzsparking:saga_cl_king_chappa", 120L);
        put("dragonminez:saga_jackie_chun", 139L);
        put("dmzsparking:saga_cl_cymbal", 150L);
        put("dragonminez:saga_tambourine", 190L);
        put("dmzsparking:saga_cl_mercenary_tao", 210L);
        put("dragonminez:saga_drum", 240L);
        put("dmzsparking:saga_cl_mercenary_tao2", 250L);
        put("dmzsparking:saga_cl_king_piccolo", 260L);
        put("dmzsparking:saga_cl_king_piccolo2", 260L);
        put("dmzsparking:saga_cl_giant_piccolo", 329L);
        put("dragonminez:saga_chaoz", 610L);
        put("dmzsparking:saga_cl_saiyan1", 900L);
        put("dmzsparking:saga_cl_saiyan2", 900L);
        // 1480L without digit separators is the same long as 1_480L; the underscores used
        // elsewhere only make the literals easier to read.
        put("dragonminez:saga_ozaru", 1480L);
        put("dragonminez:saga_yamcha", 1480L);
        put("dragonminez:saga_tien_early", 1830L);
        put("dragonminez:saga_piccolo", 3500L);
        put("dragonminez:robot3", 2000L);
        put("dragonminez:saga_frieza_fp", 120_000_000L);
        put("dragonminez:saga_ledgic", 8_000_000_000L);
        put("dragonminez:saga_luud", 12_000_000_000L);
        put("dmzsparking:saga_gt_luud_fp", 18_000_000_000L);
        put("dragonminez:saga_rilldo", 25_000_000_000L);
        put("dmzsparking:saga_gt_rilldo_meta", 35_000_000_000L);
        put("dmzsparking:saga_gt_dragon2", 41_000_000_000L);
        put("dmzsparking:saga_gt_dragon3", 48_000_000_000L);
        put("dragonminez:saga_baby", 55_000_000_000L);
        put("dmzsparking:saga_gt_dragon5", 56_000_000_000L);
        put("dmzsparking:saga_gt_dragon5fp", 64_000_000_000L);
        put("dmzsparking:saga_gt_baby2", 70_000_000_000L);
        put("dmzsparking:saga_gt_dragon6", 72_000_000_000L);
        put("dmzsparking:saga_gt_dragon6t", 80_000_000_000L);
        put("dmzsparking:saga_gt_baby_ssj", 85_000_000_000L);
        put("dmzsparking:saga_gt_dragon7", 88_000_000_000L);
        put("dmzsparking:saga_gt_baby_ssj2", 95_000_000_000L);
        put("dmzsparking:saga_gt_dragon7pan", 96_000_000_000L);
        put("dragonminez:saga_super_17", 100_000_000_000L);
        put("dmzsparking:saga_gt_dragon7t", 104_000_000_000L);
        put("dmzsparking:saga_gt_baby_oozaru", 110_000_000_000L);
        put("dmzsparking:saga_gt_dragon4", 112_000_000_000L);
        put("dmzsparking:saga_gt_dragon4fp", 118_000_000_000L);
        put("dmzsparking:saga_gt_syn", 124_000_000_000L);
        put("dmzsparking:saga_gt_omega", 130_000_000_000L);
        put("dragonminez:robot2", 1400L);
        put("dmzsparking:saga_rof_shisami", 30_000_000L);
        put("dmzsparking:saga_rof_tagoma", 45_000_000L);
        put("dmzsparking:saga_rof_golden_frieza", 150_000_000_000L);
        // This id is also in UNREADABLE, so known() is true for it on either count, and
        // unreadable() reports true whatever value is stored here.
        put("dmzsparking:saga_super_champa", 152_000_000_000L);
        put("dmzsparking:saga_u6_geppuman", 153_000_000_000L);
        put("dmzsparking:saga_super_vegeta", 154_000_000_000L);
        put("dmzsparking:saga_u6_botamo", 155_000_000_000L);
        put("dmzsparking:saga_u6_frost", 156_000_000_000L);
        put("dmzsparking:saga_u6_frost_final", 158_000_000_000L);
        put("dmzsparking:saga_u6_magetta", 159_000_000_000L);
        put("dmzsparking:saga_u6_cabba", 160_000_000_000L);
        put("dmzsparking:saga_u6_cabba_ssj", 162_000_000_000L);
        put("dmzsparking:saga_hit", 165_000_000_000L);
        put("dmzsparking:saga_goku_black", 160_000_000_000L);
        put("dmzsparking:saga_zamasu", 170_000_000_000L);
        put("dmzsparking:saga_goku_black_rose", 200_000_000_000L);
        put("dmzsparking:saga_zamasu_fused", 400_000_000_000L);
        put("dmzsparking:saga_zamasu_mutated", 450_000_000_000L);
        put("dmzsparking:saga_u9_basil", 500_000_000_000L);
        put("dmzsparking:saga_u9_lavender", 500_000_000_000L);
        put("dmzsparking:saga_u9_bergamo", 510_000_000_000L);
        put("dmzsparking:saga_u9_bergamo_giant", 520_000_000_000L);
        put("dmzsparking:saga_tk_toppo", 600_000_000_000L);
        put("dmzsparking:saga_u10_dium", 620_000_000_000L);
        put("dmzsparking:saga_u4_shosa", 540_000_000_000L);
        put("dmzsparking:saga_u4_majora", 540_000_000_000L);
        put("dmzsparking:saga_u11_kahseral", 640_000_000_000L);
        put("dmzsparking:saga_u2_ribrianne", 560_000_000_000L);
        put("dmzsparking:saga_u2_roasie", 560_000_000_000L);
        put("dmzsparking:saga_tk_dyspo", 700_000_000_000L);
        put("dmzsparking:saga_u4_dercori", 560_000_000_000L);
        put("dmzsparking:saga_u4_ganos", 560_000_000_000L);
        put("dmzsparking:saga_u4_ganos_true", 600_000_000_000L);
        put("dmzsparking:saga_u2_prum", 560_000_000_000L);
        put("dmzsparking:saga_u2_harmira", 560_000_000_000L);
        put("dmzsparking:saga_u6_frost_top", 580_000_000_000L);
        put("dmzsparking:saga_u6_magetta_top", 580_000_000_000L);
        put("dmzsparking:saga_jiren", 2_000_000_000_000L);
        put("dmzsparking:saga_hit_top", 650_000_000_000L);
        put("dmzsparking:saga_u4_monna", 650_000_000_000L);
        put("dmzsparking:saga_u6_cabba_top", 520_000_000_000L);
        put("dmzsparking:saga_tk_caulifla", 600_000_000_000L);
        put("dmzsparking:saga_tk_kale", 600_000_000_000L);
        put("dmzsparking:saga_tk_kale_berserk", 900_000_000_000L);
        put("dmzsparking:saga_tk_kefla", 1_100_000_000_000L);
        put("dmzsparking:saga_u6_saonel", 620_000_000_000L);
        put("dmzsparking:saga_u6_pilina", 620_000_000_000L);
        put("dmzsparking:saga_u2_zirloin", 580_000_000_000L);
        put("dmzsparking:saga_u2_rabanra", 580_000_000_000L);
        put("dmzsparking:saga_u2_zarbuto", 580_000_000_000L);
        put("dmzsparking:saga_u3_agnilasa", 1_000_000_000_000L);
        put("dmzsparking:saga_tk_toppo_god", 1_500_000_000_000L);
        put("dmzsparking:saga_jiren_fp", 3_000_000_000_000L);
        put("dmzsparking:saga_super_gohan_top", 700_000_000_000L);
        put("dmzsparking:saga_top_student", 30_000_000L);
        put("dmzsparking:saga_top_assassin", 450_000_000_000L);
        put("dmzsparking:saga_super_a17_ranger", 560_000_000_000L);
        put("dmzsparking:saga_gogeta_blue", 1_200_000_000_000L);
       // The indentation in this group differs from the lines above, but these are ordinary put
       // calls in the same static block and go through the same duplicate check.
       put("dmzsparking:saga_mv_paragus",         140_000_000L);
       put("dragonminez:saga_slug_giant", 2_000_000_000L);
       put("dragonminez:saga_broly_lssj",        3_200_000_000L);
       put("dragonminez:saga_cooler_5ta",        3_200_000_000L);
       put("dmzsparking:saga_gogeta_ssj",         3_200_000_000L);
       put("dragonminez:saga_gokua",              3_200_000_000L);
       put("dmzsparking:saga_mv_broly_base",      3_200_000_000L);
       put("dmzsparking:saga_mv_broly_lssj",      3_200_000_000L);
       put("dmzsparking:saga_mv_broly_wrath",    3_200_000_000L);
       put("dmzsparking:saga_gogeta_base",       30_000_000_000L);
       put("dmzsparking:saga_mv_broly_ssj",     160_000_000_000L);
       put("dmzsparking:saga_mv_gamma1",        700_000_000_000L);
       put("dmzsparking:saga_mv_gamma2",        750_000_000_000L);
       put("dmzsparking:saga_mv_cell_max",     1_600_000_000_000L);

       // The super_broly forms get increasing values from 160,000,000,000 to 320,000,000,000, and
       // each form is a separate id with its own entry. of() never infers one form's value from
       // another.
       put("dmzsparking:saga_super_broly",          160_000_000_000L);
       put("dmzsparking:saga_super_broly_ikari",    200_000_000_000L);
       put("dmzsparking:saga_super_broly_giant",    230_000_000_000L);
       put("dmzsparking:saga_super_broly_ssj",      270_000_000_000L);
       put("dmzsparking:saga_super_broly_lssj",     320_000_000_000L);
       put("dmzsparking:saga_super_pan", 2_000_000_000L);

       put("dmzsparking:saga_super_gamma2",    330_000_000_000L);
       put("dmzsparking:saga_super_gamma1",    340_000_000_000L);
       put("dmzsparking:saga_super_cell_max",  360_000_000_000L);

        // This late group still goes through put, so the class only loads if none of these ids
        // repeats an earlier put. For dragonminez:saga_mecha_frieza, of() returns DMZ_FIXED's
        // 120,000,000, not this 18,000, because the id is in DMZ_OWN.
        put("dragonminez:saga_mecha_frieza", 18_000L);
        put("dragonminez:saga_cell_perfect", 50_000_000L);
        put("dragonminez:saga_cell_superperfect", 50_000_000L);
        put("dragonminez:saga_frieza_base", 60_000_000L);
        put("dragonminez:saga_cell_jr", 250_000_000L);
        // Same rule here: of("dragonminez:saga_vegeta_mid_ssg2") yields 650,000,000 from
        // DMZ_FIXED, while all() shows the 45,000,000,000 set here.
        put("dragonminez:saga_vegeta_mid_ssg2", 45_000_000_000L);

    // Saga each fighter belongs to.
    saga("dragonminez:bandit", "saga_frieza");
            saga("dragonminez:red_ribbon_soldier", "saga_dball");
            saga("dragonminez:robot1", "saga_android");
            saga("dragonminez:robot2", "saga_beerus");

        // Each group below gives every listed id the same saga string. The blank lines and deeper
        // indentation only group the calls visually; every call is an independent map write.
        saga("dmzsparking:saga_rof_shisami", "saga_rof");
                saga("dmzsparking:saga_rof_tagoma", "saga_rof");
                saga("dmzsparking:saga_rof_golden_frieza", "saga_rof");

        // This id is also in UNREADABLE. sagaOf still returns "saga_u6" for it, because saga and
        // readability are separate lookups on the same key.
        saga("dmzsparking:saga_super_champa", "saga_u6");
                saga("dmzsparking:saga_u6_geppuman", "saga_u6");
                saga("dmzsparking:saga_u6_botamo", "saga_u6");
                saga("dmzsparking:saga_u6_frost", "saga_u6");
                saga("dmzsparking:saga_u6_frost_final", "saga_u6");
                saga("dmzsparking:saga_u6_magetta", "saga_u6");
                saga("dmzsparking:saga_u6_cabba", "saga_u6");
                saga("dmzsparking:saga_u6_cabba_ssj", "saga_u6");
                saga("dmzsparking:saga_hit", "saga_u6");

        // The keys must match ResourceLocation.toString exactly, case included. idOf lowercases
        // its input before building the location, and every key written here is lowercase, so
        // "dmzsparking:SAGA_ZAMASU" and "dmzsparking:saga_zamasu" reach the same entry.
        saga("dmzsparking:saga_goku_black", "saga_black");
                saga("dmzsparking:saga_super_vegeta", "saga_black");
                saga("dmzsparking:saga_zamasu", "saga_black");
                saga("dmzsparking:saga_goku_black_rose", "saga_black");
                saga("dmzsparking:saga_zamasu_fused", "saga_black");
                saga("dmzsparking:saga_zamasu_mutated", "saga_black");

        saga("dmzsparking:saga_super_a17_ranger", "saga_top");
                saga("dmzsparking:saga_u6_frost_top", "saga_top");
                saga("dmzsparking:saga_u6_magetta_top", "saga_top");
                saga("dmzsparking:saga_u6_cabba_top", "saga_top");
                saga("dmzsparking:saga_hit_top", "saga_top");
                saga("dmzsparking:saga_u9_basil", "saga_top");
                saga("dmzsparking:saga_u9_lavender", "saga_top");
                saga("dmzsparking:saga_u9_bergamo", "saga_top");
                saga("dmzsparking:saga_u9_bergamo_giant", "saga_top");
                saga("dmzsparking:saga_tk_toppo", "saga_top");
                saga("dmzsparking:saga_u10_dium", "saga_top");
                saga("dmzsparking:saga_u4_shosa", "saga_top");
                saga("dmzsparking:saga_u4_majora", "saga_top");
                saga("dmzsparking:saga_u11_kahseral", "saga_top");
                saga("dmzsparking:saga_u2_ribrianne", "saga_top");
                saga("dmzsparking:saga_u2_roasie", "saga_top");
                saga("dmzsparking:saga_tk_dyspo", "saga_top");
                saga("dmzsparking:saga_u4_dercori", "saga_top");
                saga("dmzsparking:saga_u4_ganos", "saga_top");
                saga("dmzsparking:saga_u4_ganos_true", "saga_top");
                saga("dmzsparking:saga_u2_prum", "saga_top");
                saga("dmzsparking:saga_u2_harmira", "saga_top");
                saga("dmzsparking:saga_jiren", "saga_top");
                saga("dmzsparking:saga_u4_monna", "saga_top");
                saga("dmzsparking:saga_tk_caulifla", "saga_top");
                saga("dmzsparking:saga_tk_kale", "saga_top");
                saga("dmzsparking:saga_tk_kale_berserk", "saga_top");
                saga("dmzsparking:saga_tk_kefla", "saga_top");
                saga("dmzsparking:saga_u6_saonel", "saga_top");
                saga("dmzsparking:saga_u6_pilina", "saga_top");
                saga("dmzsparking:saga_u2_zirloin", "saga_top");
                saga("dmzsparking:saga_u2_rabanra", "saga_top");
                saga("dmzsparking:saga_u2_zarbuto", "saga_top");
                saga("dmzsparking:saga_u3_agnilasa", "saga_top");
                saga("dmzsparking:saga_tk_toppo_god", "saga_top");
                saga("dmzsparking:saga_jiren_fp", "saga_top");
                saga("dmzsparking:saga_super_gohan_top", "saga_top");
                saga("dmzsparking:saga_top_student", "saga_top");
                saga("dmzsparking:saga_top_assassin", "saga_top");

        saga("dragonminez:robot3", "saga_gt");

        saga("dragonminez:saga_a17", "saga_future");
                saga("dragonminez:saga_a18", "saga_future");

        saga("dragonminez:saga_babidi", "saga_buu");

        saga("dragonminez:saga_broly_lssj", "saga_movies");
                // SAGA entries apply to DMZ_OWN ids in the same way as to any other id:
                // sagaOf("dragonminez:saga_cell_imperfect") returns "saga_android" no matter which
                // table supplies its battle power.
                saga("dragonminez:saga_cell_imperfect", "saga_android");
                saga("dragonminez:saga_cell_jr", "saga_gt");
                saga("dragonminez:saga_cell_semiperfect", "saga_android");
                saga("dragonminez:saga_cell_superperfect", "saga_gt");
                saga("dragonminez:saga_chaoz", "saga_dball");
                saga("dmzsparking:saga_cl_bacterian", "saga_dball");
                saga("dmzsparking:saga_cl_buyon", "saga_dball");
                saga("dragonminez:saga_colonel_silver", "saga_dball");
                saga("dmzsparking:saga_cl_colonel_violet", "saga_dball");
                saga("dmzsparking:saga_cl_cymbal", "saga_dball");
                saga("dmzsparking:saga_cl_devil", "saga_dball");
                saga("dragonminez:saga_drum", "saga_dball");
                saga("dmzsparking:saga_cl_general_blue", "saga_dball");
                saga("dmzsparking:saga_cl_general_white", "saga_dball");
                saga("dmzsparking:saga_cl_giant_piccolo", "saga_dball");
                saga("dragonminez:saga_giran", "saga_dball");
                saga("dmzsparking:saga_cl_grandpa_gohan", "saga_dball");
                saga("dragonminez:saga_invisible_man", "saga_dball");
                saga("dragonminez:saga_jackie_chun", "saga_dball");
                saga("dmzsparking:saga_cl_king_chappa", "saga_dball");
                saga("dmzsparking:saga_cl_king_piccolo", "saga_dball");
                saga("dmzsparking:saga_cl_king_piccolo2", "saga_dball");
                saga("dmzsparking:saga_cl_major_metallitron", "saga_dball");
                saga("dmzsparking:saga_cl_man_wolf", "saga_dball");
                saga("dmzsparking:saga_cl_mercenary_tao", "saga_dball");
                saga("dmzsparking:saga_cl_mercenary_tao2", "saga_dball");
                saga("dmzsparking:saga_cl_mummy", "saga_dball");
                saga("dragonminez:saga_nam", "saga_dball");
                saga("dmzsparking:saga_cl_ninja_murasaki", "saga_dball");
                saga("dmzsparking:saga_cl_officer_black", "saga_dball");
                saga("dmzsparking:saga_cl_officer_black2", "saga_dball");
                saga("dmzsparking:saga_cl_pamput", "saga_dball");
                saga("dmzsparking:saga_cl_pilaf", "saga_dball");
                saga("dmzsparking:saga_cl_saiyan1", "saga_dball");
                saga("dmzsparking:saga_cl_saiyan2", "saga_dball");
                saga("dragonminez:saga_tambourine", "saga_dball");
                saga("dmzsparking:saga_cl_vampire", "saga_dball");

        saga("dragonminez:saga_cooler_5ta", "saga_movies");

        saga("dragonminez:saga_drgero", "saga_android");

        saga("dragonminez:saga_frieza_first", "saga_frieza");
                saga("dragonminez:saga_frieza_fp", "saga_gt");
                saga("dragonminez:saga_frieza_second", "saga_frieza");
                saga("dragonminez:saga_frieza_third", "saga_frieza");
                saga("dragonminez:saga_friezasoldier01", "saga_frieza");
                saga("dragonminez:saga_friezasoldier02", "saga_frieza");
                saga("dragonminez:saga_friezasoldier03", "saga_frieza");

        saga("dragonminez:saga_ftrunks_base", "saga_android");
                saga("dragonminez:saga_ftrunks_kid_base", "saga_android");
                saga("dragonminez:saga_ftrunks_kid_ssj", "saga_android");
                saga("dragonminez:saga_ftrunks_ssg3", "saga_android");
                saga("dragonminez:saga_ftrunks_ssj", "saga_android");

        saga("dmzsparking:saga_gogeta_base", "saga_movies");
                // Sagas are assigned per id, so forms of one fighter can sit in different sagas:
                // dmzsparking:saga_gogeta_blue maps to "saga_top", while the neighbouring gogeta
                // ids map to "saga_movies".
                saga("dmzsparking:saga_gogeta_blue", "saga_top");
                saga("dmzsparking:saga_gogeta_ssj", "saga_movies");

        saga("dragonminez:saga_gohan_end_base", "saga_buu");
                saga("dragonminez:saga_gohan_end_ssj", "saga_buu");
                saga("dragonminez:saga_gohan_end_ssj2", "saga_buu");
                saga("dragonminez:saga_gohan_end_ultimate", "saga_buu");

        saga("dragonminez:saga_gohan_mid_base", "saga_android");
                saga("dragonminez:saga_gohan_mid_ssj", "saga_android");
                saga("dragonminez:saga_gohan_mid_ssj2", "saga_android");

        saga("dragonminez:saga_goku_early", "saga_frieza");
                saga("dragonminez:saga_goku_early_noweights", "saga_frieza");

        saga("dragonminez:saga_goku_end_base", "saga_buu");
                saga("dragonminez:saga_goku_end_ssj", "saga_buu");
                saga("dragonminez:saga_goku_end_ssj2", "saga_buu");
                saga("dragonminez:saga_goku_end_ssj3", "saga_buu");

        saga("dragonminez:saga_goku_mid_base", "saga_android");
                saga("dragonminez:saga_goku_mid_ssj", "saga_android");

        saga("dragonminez:saga_gokua", "saga_movies");

        saga("dragonminez:saga_gotenks", "saga_buu");
                saga("dragonminez:saga_gotenks_ssj", "saga_buu");
                saga("dragonminez:saga_gotenks_ssj3", "saga_buu");

        // Ids from both namespaces share this saga. With a bare name, idOf tries dmzsparking
        // first, so sagaOf("saga_baby") reaches dragonminez:saga_baby only when no
        // dmzsparking:saga_baby entity type is registered.
        saga("dragonminez:saga_baby", "saga_gt");
                saga("dmzsparking:saga_gt_baby2", "saga_gt");
                saga("dmzsparking:saga_gt_baby_oozaru", "saga_gt");
                saga("dmzsparking:saga_gt_baby_ssj", "saga_gt");
                saga("dmzsparking:saga_gt_baby_ssj2", "saga_gt");
                saga("dmzsparking:saga_gt_dragon2", "saga_gt");
                saga("dmzsparking:saga_gt_dragon3", "saga_gt");
                saga("dmzsparking:saga_gt_dragon4", "saga_gt");
                saga("dmzsparking:saga_gt_dragon4fp", "saga_gt");
                saga("dmzsparking:saga_gt_dragon5", "saga_gt");
                saga("dmzsparking:saga_gt_dragon5fp", "saga_gt");
                saga("dmzsparking:saga_gt_dragon6", "saga_gt");
                saga("dmzsparking:saga_gt_dragon6t", "saga_gt");
                saga("dmzsparking:saga_gt_dragon7", "saga_gt");
                saga("dmzsparking:saga_gt_dragon7pan", "saga_gt");
                saga("dmzsparking:saga_gt_dragon7t", "saga_gt");
                saga("dragonminez:saga_ledgic", "saga_gt");
                saga("dragonminez:saga_luud", "saga_gt");
                saga("dmzsparking:saga_gt_luud_fp", "saga_gt");
                saga("dmzsparking:saga_gt_omega", "saga_gt");
                saga("dragonminez:saga_rilldo", "saga_gt");
                saga("dmzsparking:saga_gt_rilldo_meta", "saga_gt");
                saga("dragonminez:saga_super_17", "saga_gt");
                saga("dmzsparking:saga_gt_syn", "saga_gt");

        saga("dragonminez:saga_kid_gohan", "saga_frieza");

        saga("dragonminez:saga_kid_trunks", "saga_buu");
                saga("dragonminez:saga_kid_trunks_ssj", "saga_buu");

        saga("dragonminez:saga_krillin", "saga_frieza");

        saga("dmzsparking:saga_mv_broly_base", "saga_movies");
                saga("dmzsparking:saga_mv_broly_lssj", "saga_movies");
                saga("dmzsparking:saga_mv_broly_ssj", "saga_movies");
                saga("dmzsparking:saga_mv_broly_wrath", "saga_movies");
                saga("dmzsparking:saga_mv_cell_max", "saga_movies");
                saga("dmzsparking:saga_mv_gamma1", "saga_movies");
                saga("dmzsparking:saga_mv_gamma2", "saga_movies");
                saga("dmzsparking:saga_mv_paragus", "saga_movies");
                saga("dmzsparking:saga_super_broly", "saga_movies");
                saga("dmzsparking:saga_super_broly_ikari", "saga_movies");
                saga("dmzsparking:saga_super_broly_giant", "saga_movies");
                saga("dmzsparking:saga_super_broly_ssj", "saga_movies");
                saga("dmzsparking:saga_super_broly_lssj", "saga_movies");
                saga("dmzsparking:saga_super_pan", "saga_movies");
                saga("dmzsparking:saga_super_gamma2", "saga_movies");
                saga("dmzsparking:saga_super_gamma1", "saga_movies");
                saga("dmzsparking:saga_super_cell_max", "saga_movies");

        saga("dragonminez:saga_nappa", "saga_frieza");

        saga("dragonminez:saga_ozaru", "saga_dball");

        saga("dragonminez:saga_ozaruvegeta", "saga_frieza");

        saga("dragonminez:saga_piccolo", "saga_dball");

        saga("dragonminez:saga_piccolo_kami", "saga_android");

        saga("dragonminez:saga_puipui", "saga_buu");

        saga("dragonminez:saga_saibaman1", "saga_frieza");
                saga("dragonminez:saga_saibaman2", "saga_frieza");
                saga("dragonminez:saga_saibaman3", "saga_frieza");
                saga("dragonminez:saga_saibaman4", "saga_frieza");
                saga("dragonminez:saga_saibaman5", "saga_frieza");
                saga("dragonminez:saga_saibaman6", "saga_frieza");

        saga("dragonminez:saga_slug_giant", "saga_movies");

        saga("dragonminez:saga_superbuu", "saga_buu");
                saga("dragonminez:saga_superbuu_gotenks", "saga_buu");
                saga("dragonminez:saga_superbuu_piccolo", "saga_buu");

        saga("dragonminez:saga_tien_early", "saga_dball");

        // Each form of this fighter is its own key, so forms from the same character map to
        // "saga_frieza", "saga_android" or "saga_buu" depending on the id.
        saga("dragonminez:saga_vegeta", "saga_frieza");
                saga("dragonminez:saga_vegeta_end_base", "saga_buu");
                saga("dragonminez:saga_vegeta_end_ssj", "saga_buu");
                saga("dragonminez:saga_vegeta_end_ssj2", "saga_buu");
                saga("dragonminez:saga_vegeta_majin", "saga_buu");
                saga("dragonminez:saga_vegeta_mid_base", "saga_android");
                saga("dragonminez:saga_vegeta_mid_ssj", "saga_android");
                saga("dragonminez:saga_vegeta_namek", "saga_frieza");

        saga("dragonminez:saga_vegetto_base", "saga_buu");
                saga("dragonminez:saga_vegetto_ssj", "saga_buu");

        saga("dragonminez:saga_videl", "saga_buu");

        saga("dragonminez:saga_yakon", "saga_buu");

        saga("dragonminez:saga_yamcha", "saga_dball");

        saga("dragonminez:saga_zarbont1", "saga_frieza");

        // This is the last write to any table. Once the static block completes, the class is
        // initialized and every public method below only reads these maps.
        saga("dragonminez:shadow_dummy", "saga_frieza");

    }

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private BattlePower() {}

    /**
     * Resolves a fighter name to its entity-type id. A name with a namespace is
     * parsed as it is; a bare path is looked up in the dmzsparking, then the
     * dragonminez entity registry. Null when blank or not registered.
     */
    public static ResourceLocation idOf(String id) {
        // Null or blank input stops here, so each String overload treats it as unknown: of gives
        // 0, unreadable and known give false, and sagaOf gives null.
        if (id == null || id.isBlank()) return null;
        // Locale.ROOT makes lowercasing independent of the JVM's default locale, which keeps
        // mappings such as the Turkish dotless i out of the ids. For example, "Saga_Hit" becomes
        // "saga_hit" on every system.
        String lower = id.toLowerCase(Locale.ROOT);
        // With a colon present, the name is passed to the parser as it is and the result is
        // returned without a registry check. of, unreadable and sagaOf then decide from their
        // tables alone whether the id is known.
        if (lower.indexOf(':') >= 0) return ResourceLocation.m_135820_(lower);
        // A bare path is tried in a fixed order, dmzsparking first and dragonminez second, and the
        // first registered match wins. "saga_nappa" becomes dmzsparking:saga_nappa if that entity
        // type is registered, and otherwise dragonminez:saga_nappa.
        for (String namespace : new String[]{"dmzsparking", "dragonminez"}) {
            ResourceLocation candidate = ResourceLocation.m_214293_(namespace, lower);
            // Only a non-null candidate that the Forge entity-type registry contains is returned.
            // Unlike the namespaced branch, a bare name therefore needs a registered entity type,
            // even when the id appears in VALUES.
            if (candidate != null && ForgeRegistries.ENTITY_TYPES.containsKey(candidate)) return candidate;
        }
        // Reached when neither namespace has a registered entity type with this path, so an
        // unregistered bare name is reported as unknown.
        return null;
    }

    /** Battle power for an entity-type id. 0 when the id is not a known fighter. */
    public static long of(ResourceLocation entityId) {
        // A null id gives 0, which lets of(String) pass idOf's null result straight through
        // without a separate check.
        if (entityId == null) return 0L;
        // ResourceLocation.toString yields "namespace:path", the same form as every key in
        // DMZ_FIXED, DMZ_OWN, VALUES, UNREADABLE and SAGA.
        String key = entityId.toString();
        // DragonMineZ's own entities only take a value from DMZ_FIXED; without one they read 0.
        if (DMZ_OWN.contains(key)) return DMZ_FIXED.getOrDefault(key, 0L);
        // Reached only for ids outside DMZ_OWN; an id missing from VALUES gives 0. Every value
        // listed in either table is positive, so known() can treat "above 0" as "listed".
        // dmzsparking:saga_cl_pilaf gives 10, and an unlisted id gives 0.
        return VALUES.getOrDefault(key, 0L);
    }

    /**
     * True for a DragonMineZ entity with no fixed battle power, which
     * {@link #of} reports as 0.
     */
    public static boolean dragonMineZRuntime(ResourceLocation entityId) {
        // True only when the id is in DMZ_OWN and has no DMZ_FIXED entry, the same case in which
        // of() falls back to 0. dragonminez:master_goku gives true, dragonminez:saga_nappa gives
        // false because it has a fixed 4,000, and dragonminez:saga_a16 gives false because it is
        // not in DMZ_OWN.
        return entityId != null
                && DMZ_OWN.contains(entityId.toString())
                && !DMZ_FIXED.containsKey(entityId.toString());
    }

    /** Battle power by name or id. */
    public static long of(String id) {
        // The result depends on how idOf resolves the name: a namespaced name is checked against
        // the tables directly, while a bare one like "saga_hit" only gets a value if its entity
        // type is registered in one of the two namespaces.
        return of(idOf(id));
    }

    /** True for a fighter listed as having no readable battle power. */
    public static boolean unreadable(ResourceLocation entityId) {
        // Only exact full ids in UNREADABLE match. The stored value has no effect, and a null id
        // gives false.
        return entityId != null && UNREADABLE.contains(entityId.toString());
    }

    public static boolean unreadable(String id) {
        // Resolves the name the same way as of(String), so an unregistered bare name gives false
        // even when its full id is in UNREADABLE.
        return unreadable(idOf(id));
    }

    /**
     * True for a fighter that is unreadable or has a battle power above 0.
     */
    public static boolean known(String id) {
        // The name is resolved once and reused for both checks, so the registry lookup in idOf
        // runs only once per call.
        ResourceLocation entity = idOf(id);
        // dmzsparking:saga_beerus has no VALUES entry, so of() returns 0, but it is in UNREADABLE,
        // so known() is true. dmzsparking:saga_cl_pilaf is known through its value of 10, and an
        // id in neither set returns false. The || stops at unreadable, so of() is skipped for the
        // three unreadable ids.
        return unreadable(entity) || of(entity) > 0;
    }

    /** True for an id in DragonMineZ's own entity list. */
    public static boolean dragonMineZOwn(ResourceLocation entityId) {
        // Membership test only, ignoring DMZ_FIXED. It returns true for dragonminez:saga_nappa,
        // for which dragonMineZRuntime is false.
        return entityId != null && DMZ_OWN.contains(entityId.toString());
    }

    /**
     * The saga a fighter belongs to ("saga_frieza"), or null for an unknown
     * fighter or one with no saga.
     */
    public static String sagaOf(String id) {
        // Uses the same name resolution as the other String lookups, so lowercasing, namespace
        // order and the registry check for bare names all apply.
        ResourceLocation entity = idOf(id);
        // Map.get returns null for an id with no saga, so both "unresolvable" and "no saga" come
        // back as null. "dmzsparking:saga_hit" gives "saga_u6", while
        // "dmzsparking:saga_cl_android8" gives null even though it has a battle power.
        return entity == null ? null : SAGA.get(entity.toString());
    }

    /** Read-only view of the battle power table. */
    public static Map<String, Long> all() {
        // Returns a view backed by VALUES in insertion order, and any write through it throws
        // UnsupportedOperationException. It covers VALUES only, so it omits DMZ_FIXED-only ids
        // such as dragonminez:namek_warrior, and for DMZ_OWN ids its numbers can differ from of():
        // dragonminez:saga_raditz shows 1,500 here but 1,200 from of().
        return Collections.unmodifiableMap(VALUES);
    }
}
