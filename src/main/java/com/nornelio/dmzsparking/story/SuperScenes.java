package com.nornelio.dmzsparking.story;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.common.Mod;

/**
 * This holds only constants, nested types and one helper, and it cannot be instantiated. The bus
 * subscription uses the same mod id that appears in the dmzsparking namespaces below.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperScenes {

    /**
     * The first seven prefixes carry the mod name and the last six do not. Every prefix ends with
     * a colon.
     */
    static final String S1 = "dmzsparking_s1_beerus:";
    static final String S2 = "dmzsparking_s2_rof:";
    static final String S3 = "dmzsparking_s3_u7vsu6:";
    static final String S4 = "dmzsparking_s4_black:";
    static final String S5 = "dmzsparking_s5_top:";
    static final String S6 = "dmzsparking_s6_broly:";
    static final String S7 = "dmzsparking_s7_superhero:";
    static final String S8 = "android_saga:";
    static final String S9 = "future_saga:";
    static final String S10 = "buu_saga:";
    static final String S11 = "daima_saga:";
    static final String SG = "gt_saga:";
    static final String SM = "movies_saga:";

    /**
     * SAGAS, SHORT and SIZES are parallel lists indexed by saga position, 13 entries each. Adding,
     * removing or reordering a saga means editing all three at the same index. For example, index
     * 4 pairs S5 with "top" and 35.
     */
    static final List<String> SAGAS = List.of(
            S1, S2, S3, S4, S5, S6, S7, S8, S9, S10, S11, SG, SM);
    /**
     * The short names are kept as they stand. Index 2 is "u6" although S3 says u7vsu6, so these
     * are not derived from the prefixes.
     */
    static final List<String> SHORT = List.of(
            "beerus", "rof", "u6", "black", "top", "broly", "hero",
            "android", "future", "buu", "daima", "gt", "movies");
    /**
     * Read together with SAGAS by index, not on their own. The thirteen values add up to 259.
     */
    static final int[] SIZES = {11, 9, 8, 12, 35, 5, 5,
            22, 7, 42, 17, 46, 40};

    /**
     * This holds every index from 0 to 12, so at present every saga is listed. A saga added at
     * index 13 is left out unless its index is added here too.
     */
    static final Set<Integer> DIRECTED = Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
    /**
     * TOLD ends with a dot and RESUME does not. Keep that in mind when joining either to another
     * string.
     */
    static final String TOLD = "superTold.";
    static final String RESUME = "superBeat";

    /**
     * This runs in the static initializer. A duplicate key inside Map.ofEntries, a null entry, or
     * a clash found by joined makes the class fail to initialise, so every use of SuperScenes
     * fails, not just this table. Different figures may share one body, as zenoguard and attendant
     * do.
     */
    static final Map<String, String> TYPE = MovieRegie.withFilms(joined(GtRegie.TYPES, Map.ofEntries(
            Map.entry("goku_ssj", "dragonminez:saga_goku_end_ssj"),
            Map.entry("goku_ssj3", "dragonminez:saga_goku_end_ssj3"),
            Map.entry("goku_ssj2", "dragonminez:saga_goku_end_ssj2"),
            Map.entry("vegeta_ssj", "dragonminez:saga_vegeta_end_ssj"),
            Map.entry("gohan", "dragonminez:saga_gohan_end_ultimate"),
            Map.entry("piccolo", "dragonminez:saga_piccolo"),
            Map.entry("a18", "dragonminez:saga_a18"),
            Map.entry("whis", "dmzsparking:saga_whis"),
            Map.entry("beerus", "dmzsparking:saga_beerus"),
            Map.entry("gotenks", "dragonminez:saga_gotenks"),
            Map.entry("tien", "dragonminez:saga_tien_t23"),
            Map.entry("goku_super", "dmzsparking:saga_super_goku"),
            Map.entry("goku_gi", "dragonminez:saga_goku_end_base"),
            Map.entry("goku_ssg", "dmzsparking:saga_super_goku_ssg"),
            Map.entry("goku_whis", "dmzsparking:saga_super_goku_whis"),
            Map.entry("vegeta_whis", "dmzsparking:saga_super_vegeta_whis"),
            Map.entry("vegeta_super", "dmzsparking:saga_super_vegeta"),
            Map.entry("champa_super", "dmzsparking:saga_super_champa"),
            Map.entry("vados_super", "dmzsparking:saga_super_vados"),
            Map.entry("buu", "dragonminez:saga_buufat"),
            Map.entry("bulma_super", "dragonminez:saga_bulma"),
            Map.entry("jaco_super", "dmzsparking:saga_super_jaco"),
            Map.entry("zuno_super", "dmzsparking:saga_super_zuno"),
            Map.entry("zeno", "dmzsparking:saga_super_zeno"),
            Map.entry("priest", "dmzsparking:saga_super_grand_priest"),
            Map.entry("zenoguard", "dmzsparking:saga_super_zeno_guard"),
            Map.entry("attendant", "dmzsparking:saga_super_zeno_guard"),
            Map.entry("goku_ssb", "dmzsparking:saga_super_goku_ssb"),
            Map.entry("vegeta_ssb", "dmzsparking:saga_super_vegeta_ssb"),
            Map.entry("ftrunks", "dragonminez:saga_ftrunks_base"),
            Map.entry("ftrunks_ssj", "dragonminez:saga_ftrunks_ssj"),
            Map.entry("vegito_blue", "dmzsparking:saga_super_vegito_ssb"),
            Map.entry("black_rose", "dmzsparking:saga_goku_black_rose"),
            Map.entry("zamasu", "dmzsparking:saga_zamasu"),
            Map.entry("fmai", "dmzsparking:saga_super_future_mai"),
            Map.entry("gowasu", "dmzsparking:saga_super_gowasu"),
            Map.entry("fzeno", "dmzsparking:saga_super_future_zeno"),
            Map.entry("broly_ikari", "dmzsparking:saga_super_broly_ikari"),
            Map.entry("broly_giant", "dmzsparking:saga_super_broly_giant"),
            Map.entry("broly_ssj", "dmzsparking:saga_super_broly_ssj"),
            Map.entry("broly_lssj", "dmzsparking:saga_super_broly_lssj"),
            Map.entry("paragus", "dmzsparking:saga_mv_paragus"),
            Map.entry("freezer", "dragonminez:saga_frieza_fp"),
            Map.entry("gogeta", "dmzsparking:saga_super_gogeta"),
            Map.entry("gogeta_ssb", "dmzsparking:saga_super_gogeta_ssb"),
            Map.entry("videl", "dragonminez:saga_videl"),
            Map.entry("gohan_sh", "dragonminez:saga_gohan_end_base"),
            Map.entry("gohan_sh_ssj", "dragonminez:saga_gohan_end_ssj"),
            Map.entry("gohan_ult", "dragonminez:saga_gohan_end_ultimate"),
            Map.entry("gohan_beast", "dmzsparking:saga_super_gohan_beast"),
            Map.entry("piccolo_orange", "dmzsparking:saga_super_piccolo_orange"),
            Map.entry("piccolo_giant", "dmzsparking:saga_super_piccolo_giant"),
            Map.entry("goten", "dragonminez:saga_goten"),
            Map.entry("trunks_kid", "dragonminez:saga_kid_trunks"),
            Map.entry("gamma1", "dmzsparking:saga_super_gamma1"),
            Map.entry("gamma2", "dmzsparking:saga_super_gamma2"),
            Map.entry("krillin", "dragonminez:saga_krillin"),
            Map.entry("freezer_golden", "dmzsparking:saga_rof_golden_frieza"),
            Map.entry("pilaf", "dmzsparking:saga_super_pilaf"),
            Map.entry("mai", "dmzsparking:saga_super_mai"),
            Map.entry("shu", "dmzsparking:saga_super_shu"),
            Map.entry("sorbet", "dmzsparking:saga_rof_sorbet"),
            Map.entry("tagoma", "dmzsparking:saga_rof_tagoma"),
            Map.entry("gohan_super", "dmzsparking:saga_super_gohan"),
            Map.entry("gohan_ssj", "dmzsparking:saga_super_gohan_ssj"),
            Map.entry("tien_super", "dmzsparking:saga_super_tien"),
            Map.entry("roshi_super", "dmzsparking:saga_super_roshi"),
            Map.entry("frog", "dragonminez:ginyu_frog"),
            Map.entry("soldier1", "dragonminez:saga_friezasoldier01"),
            Map.entry("soldier2", "dragonminez:saga_friezasoldier02"),
            Map.entry("soldier3", "dragonminez:saga_friezasoldier03"),
            Map.entry("frieza_base", "dragonminez:saga_frieza_base"),
            Map.entry("goku_mid", "dragonminez:saga_goku_mid_base"),
            Map.entry("goku_mid_ssj", "dragonminez:saga_goku_mid_ssj"),
            Map.entry("gohan_mid", "dragonminez:saga_gohan_mid_base"),
            Map.entry("gohan_mid_ssj", "dragonminez:saga_gohan_mid_ssj"),
            Map.entry("gohan_mid_ssj2", "dragonminez:saga_gohan_mid_ssj2"),
            Map.entry("vegeta_mid_ssj", "dragonminez:saga_vegeta_mid_ssj"),
            Map.entry("piccolo_kami", "dragonminez:saga_piccolo_kami"),
            Map.entry("yamcha", "dragonminez:saga_yamcha"),
            Map.entry("chichi", "dragonminez:saga_chichi"),
            Map.entry("bulma_android", "dmzsparking:saga_bulma_android"),
            Map.entry("gero", "dragonminez:saga_drgero"),
            Map.entry("a16", "dragonminez:saga_a16"),
            Map.entry("a17", "dragonminez:saga_a17"),
            Map.entry("a19", "dragonminez:saga_a19"),
            Map.entry("king_cold", "dragonminez:saga_king_cold"),
            Map.entry("mecha_frieza", "dragonminez:saga_mecha_frieza"),
            Map.entry("cell_imperfect", "dragonminez:saga_cell_imperfect"),
            Map.entry("cell_semiperfect", "dragonminez:saga_cell_semiperfect"),
            Map.entry("cell_perfect", "dragonminez:saga_cell_perfect"),
            Map.entry("cell_superperfect", "dragonminez:saga_cell_superperfect"),
            Map.entry("satan", "dragonminez:saga_mr_satan"),
            Map.entry("announcer", "dragonminez:saga_world_tournament_announcer"),
            Map.entry("fgohan", "dragonminez:saga_fgohan_base"),
            Map.entry("fgohan_ssj", "dragonminez:saga_fgohan_ssj"),
            Map.entry("youngtrunks", "dragonminez:saga_ftrunks_kid_base"),
            Map.entry("youngtrunks_ssj", "dragonminez:saga_ftrunks_kid_ssj"),
            Map.entry("survivora", "dmzsparking:scene_civilian"),
            Map.entry("survivorb", "dmzsparking:scene_civilian"),
            Map.entry("gohan_top", "dmzsparking:saga_super_gohan_top"),
            Map.entry("goku_ui", "dmzsparking:saga_super_goku"),
            Map.entry("goku_mui", "dmzsparking:saga_super_goku"),
            Map.entry("vegeta_ssbe", "dmzsparking:saga_super_vegeta_ssb"),
            Map.entry("goku_ssbk", "dmzsparking:saga_super_goku_ssb"),
            Map.entry("hit", "dmzsparking:saga_hit_top"),
            Map.entry("cabba", "dmzsparking:saga_u6_cabba_top"),
            Map.entry("toppo", "dmzsparking:saga_tk_toppo"),
            Map.entry("jiren", "dmzsparking:saga_jiren"),
            Map.entry("chaozu", "dragonminez:saga_chaoz"),
            Map.entry("frieza", "dragonminez:saga_frieza_fp"),
            Map.entry("frieza_golden", "dmzsparking:saga_rof_golden_frieza"),
            Map.entry("kefla", "dmzsparking:saga_tk_kefla"),
            Map.entry("caulifla", "dmzsparking:saga_tk_caulifla"),
            Map.entry("kale", "dmzsparking:saga_tk_kale"),
            Map.entry("bandit", "dragonminez:bandit"),
            Map.entry("student", "dmzsparking:saga_top_student"),
            Map.entry("assassin", "dmzsparking:saga_top_assassin"),
            Map.entry("goku_farmer", "dmzsparking:saga_super_goku_farmer"),
            Map.entry("a18_party", "dmzsparking:saga_super_a18_party"),
            Map.entry("a17_ranger", "dmzsparking:saga_super_a17_ranger"),
            Map.entry("a18_top", "dmzsparking:saga_super_a18_top"),
            Map.entry("goku_sab", "dmzsparking:saga_super_goku_sab"),
            Map.entry("vegeta_jacke", "dmzsparking:saga_super_vegeta_jacke"),
            Map.entry("goku_bu", "dragonminez:saga_goku_end_base"),
            Map.entry("goku_bu_ssj", "dragonminez:saga_goku_end_ssj"),
            Map.entry("goku_bu_ssj2", "dragonminez:saga_goku_end_ssj2"),
            Map.entry("goku_bu_ssj3", "dragonminez:saga_goku_end_ssj3"),
            Map.entry("vegeta_bu", "dragonminez:saga_vegeta_end_base"),
            Map.entry("vegeta_bu_ssj", "dragonminez:saga_vegeta_end_ssj"),
            Map.entry("vegeta_bu_ssj2", "dragonminez:saga_vegeta_end_ssj2"),
            Map.entry("vegeta_bu_majin", "dragonminez:saga_vegeta_majin"),
            Map.entry("gohan_bu", "dragonminez:saga_gohan_end_base"),
            Map.entry("gohan_bu_ssj", "dragonminez:saga_gohan_end_ssj"),
            Map.entry("gohan_bu_ult", "dragonminez:saga_gohan_end_ultimate"),
            Map.entry("goten_bu", "dragonminez:saga_goten"),
            Map.entry("goten_bu_ssj", "dragonminez:saga_goten_ssj"),
            Map.entry("trunks_bu", "dragonminez:saga_kid_trunks"),
            Map.entry("trunks_bu_ssj", "dragonminez:saga_kid_trunks_ssj"),
            Map.entry("piccolo_bu", "dragonminez:saga_piccolo"),
            Map.entry("krillin_bu", "dragonminez:saga_krillin"),
            Map.entry("a18_bu", "dragonminez:saga_a18"),
            Map.entry("videl_bu", "dragonminez:saga_videl"),
            Map.entry("shin_bu", "dragonminez:saga_shin"),
            Map.entry("kibito_bu", "dragonminez:saga_kibito"),
            Map.entry("kibitokai_bu", "dragonminez:saga_shin"),
            Map.entry("babidi_bu", "dragonminez:saga_babidi"),
            Map.entry("dabura_bu", "dragonminez:saga_dabura"),
            Map.entry("spopovich_bu", "dragonminez:saga_spopovitch"),
            Map.entry("puipui_bu", "dragonminez:saga_puipui"),
            Map.entry("yakon_bu", "dragonminez:saga_yakon"),
            Map.entry("buufat_bu", "dragonminez:saga_buufat"),
            Map.entry("evilbuu_bu", "dragonminez:saga_evilbuu"),
            Map.entry("superbuu_bu", "dragonminez:saga_superbuu"),
            Map.entry("superbuu_bu_gotenks", "dragonminez:saga_superbuu_gotenks"),
            Map.entry("superbuu_bu_gohan", "dragonminez:saga_superbuu_gohan"),
            Map.entry("kidbuu_bu", "dragonminez:saga_kidbuu"),
            Map.entry("satan_bu", "dragonminez:saga_mr_satan"),
            Map.entry("gotenks_bu", "dragonminez:saga_gotenks"),
            Map.entry("gotenks_bu_ssj", "dragonminez:saga_gotenks_ssj"),
            Map.entry("gotenks_bu_ssj3", "dragonminez:saga_gotenks_ssj3"),
            Map.entry("vegetto_bu", "dragonminez:saga_vegetto_ssj"),
            Map.entry("goku_dm", "dragonminez:saga_goku_mini"),
            Map.entry("goku_dm_ssj4", "dragonminez:saga_goku_mini_ssj4"),
            Map.entry("goku_dm_big", "dragonminez:saga_goku_daima"),
            Map.entry("vegeta_dm", "dragonminez:saga_vegeta_mini"),
            Map.entry("vegeta_dm_ssj3", "dragonminez:saga_vegeta_mini_ssj3"),
            Map.entry("vegeta_dm_big", "dragonminez:saga_vegeta_daima"),
            Map.entry("glorio_dm", "dragonminez:saga_glorio"),
            Map.entry("bandit_dm", "dragonminez:bandit"),
            Map.entry("tamagami_dm3", "dragonminez:saga_tamagami_3"),
            Map.entry("tamagami_dm2", "dragonminez:saga_tamagami_2"),
            Map.entry("tamagami_dm1", "dragonminez:saga_tamagami_1"),
            Map.entry("majin_dm_kuu", "dragonminez:saga_majin_kuu"),
            Map.entry("majin_dm_duu", "dragonminez:saga_majin_duu"),
            Map.entry("soldier_dm", "dragonminez:saga_gomah_soldier_1"),
            Map.entry("gomah_dm", "dragonminez:saga_gomah_mini"),
            Map.entry("gomah_dm_eye", "dragonminez:saga_gomah_third_eye"))));

    /** Merges two figure tables; a figure given two different bodies is an error. */
    private static Map<String, String> joined(Map<String, String> more, Map<String, String> base) {
        // The base table comes from Map.ofEntries and cannot be changed, so it is copied into a
        // HashMap before the second table is merged in.
        Map<String, String> all = new HashMap<>(base);
        more.forEach((k, v) -> {
            // putIfAbsent returns the body already stored for k, or null when k was new. So a
            // figure listed in both tables with the same body passes silently. The same figure
            // with a different body throws, and no table wins.
            if (all.putIfAbsent(k, v) != null && !all.get(k).equals(v)) {
                throw new IllegalStateException("super: the figure " + k + " has two bodies");
            }
        });
        // Map.copyOf gives an unmodifiable map and rejects null keys or bodies, so a null body
        // arriving from the first table fails here rather than at lookup.
        return Map.copyOf(all);
    }

    /**
     * Every name here is also a key of TYPE, so a lookup of these names in TYPE finds a body.
     * Renaming a figure in TYPE means renaming it here as well.
     */
    static final Set<String> ONLOOKERS = Set.of(
            "whis", "beerus", "champa_super", "vados_super", "gowasu",
            "zamasu", "freezer", "paragus", "tagoma", "zeno", "priest",
            "toppo", "jiren");
    /**
     * Set.of rejects duplicates and nulls at class load, so the three locations must stay
     * distinct. All three use the mod's own namespace.
     */
    static final Set<ResourceLocation> RINGS = Set.of(
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "universal_arena"),
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "null_realm"),
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "zeno_expo"));
    /**
     * This uses the same namespace:path form as the bodies in TYPE.
     */
    static final String QUEST_NPC = "dragonminez:quest_npc";
    /**
     * The ranges shrink in a fixed order: SHOWN 96 is twice GATHER 48, which is four times
     * ALLY_DISTANCE 12, which is three times HOME 4.
     */
    static final double GATHER = 48.0;
    static final double SHOWN = 96.0;
    static final double ALLY_DISTANCE = 12.0;
    static final double HOME = 4.0;

    enum Pose { STAND, DOWN, GONE }

    enum Leave { STAY, FLY, CARRY, EDGE, WALK }

    private SuperScenes() {
    }

    /**
     * key, speaker and text go straight to ClassicScenes.line. Only the speaker is normalised
     * here.
     */
    record Line(String key, String speaker, String text) {

        /**
         * An empty speaker is passed on as null rather than as an empty string. speaker itself
         * must not be null, or isEmpty throws.
         */
        Component shown() {
            return ClassicScenes.line(key, speaker.isEmpty() ? null : speaker, text);
        }
    }

    record Turn(double at, String form, boolean falls, List<Line> lines) {}
}
