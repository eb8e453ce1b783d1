package com.nornelio.dmzsparking.sparring;

import com.nornelio.dmzsparking.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Which fighters each sparring master offers, and which opponent each trial station accepts.
 *
 * <p>The tournament announcer offers the list handed to {@link #announcerOffers}; every other master
 * offers its own fixed list, limited to fighters with a known battle power.
 */
public final class SparringRoster {

    /**
     * Ids in the trial checks of belongsTo are matched exactly, while menu ids are lowercased by
     * forNpc first.
     */
    public static final String ANNOUNCER = "tournament_announcer";
    public static final String UUB = "uub";
    public static final String FORM_TRIAL = "form_path_trial";
    /** Uub's station opponent; not part of any menu. */
    private static final Set<String> TRIAL_ONLY = Set.of("saga_majuub");
    public static final String SSJ5_TRIAL = "goku_ssj5_trial";

    private static final Set<String> FORM_TRIAL_BODIES = Set.of(
            "saga_gohan_end_ultimate", "saga_piccolo_kami", "saga_frieza_fp", "saga_super_broly_lssj",
            "saga_zamasu", "saga_a17", "saga_a19", "saga_cell_perfect");

    /** Divine trial opponent keyed by station NPC id. */
    private static final Map<String, String> DIVINE_TRIAL = Map.of(
            "whis", "saga_whis", "beerus", "saga_beerus");

    /** The SSJ5 trial's opponent. */
    public static final String SSJ5_OPPONENT = "saga_goku_gt_ssj4";

    /**
     * Insertion order is kept, so masters() and everyFighter() follow the registration order.
     */
    private static final Map<String, List<String>> BY_MASTER = new LinkedHashMap<>();
    private static final List<String> REVELATION = new ArrayList<>();

    static {
        master("goku",     "saga_goku_early", "saga_goku_early_noweights", "saga_goku_mid_base", "saga_goku_mid_ssj",
                "saga_goku_end_base", "saga_goku_end_ssj", "saga_goku_end_ssj2", "saga_goku_end_ssj3");
        master("vegeta",   "saga_vegeta", "saga_ozaruvegeta", "saga_vegeta_namek", "saga_vegeta_mid_base",
                "saga_vegeta_mid_ssj", "saga_vegeta_mid_ssg2", "saga_vegeta_end_base", "saga_vegeta_end_ssj",
                "saga_vegeta_end_ssj2", "saga_vegeta_majin");
        master("gohan",    "saga_kid_gohan", "saga_gohan_mid_base", "saga_gohan_mid_ssj", "saga_gohan_mid_ssj2",
                "saga_gohan_end_base", "saga_gohan_end_ssj", "saga_gohan_end_ssj2", "saga_gohan_end_ultimate");
        master("trunks",   "saga_kid_trunks", "saga_kid_trunks_ssj", "saga_ftrunks_kid_base", "saga_ftrunks_kid_ssj",
                "saga_ftrunks_base", "saga_ftrunks_ssj", "saga_ftrunks_ssg3");
        master("piccolo",  "saga_piccolo", "saga_piccolo_kami");
        master("krillin",  "saga_krillin");
        master("yamcha",   "saga_yamcha");
        master("gero",     "saga_drgero");
        master("babidi",   "saga_babidi");
        master("frieza",   "saga_frieza_first", "saga_frieza_second", "saga_frieza_third", "saga_frieza_base",
                "saga_frieza_fp", "saga_mecha_frieza");
        master("cell",     "saga_cell_imperfect", "saga_cell_semiperfect", "saga_cell_perfect", "saga_cell_superperfect");
    }

    private static void master(String npcId, String... fighters) {
        // Keys must be lowercase, because forNpc lowercases the id before the lookup. A repeated
        // id replaces the earlier list.
        BY_MASTER.put(npcId, List.of(fighters));
    }

    private SparringRoster() {}

    /** Replaces the announcer's fighter list. */
    public static void announcerOffers(List<String> fighters) {
        REVELATION.clear();
        // The elements are copied, so later changes to the caller's list do not reach the roster.
        REVELATION.addAll(fighters);
    }

    /** The eligible fighters this master's menu offers; empty for every non-teaching NPC. */
    public static List<String> forNpc(String npcId) {
        if (npcId == null) return List.of();
        String key = npcId.toLowerCase(Locale.ROOT);
        // The announcer's list is taken as is; a master's fighters need a known battle power.
        if (ANNOUNCER.equals(key)) return List.copyOf(REVELATION);
        return BY_MASTER.getOrDefault(key, List.of()).stream()
                .filter(BattlePower::known).toList();
    }

    /** True when this NPC teaches anything at all. */
    public static boolean offers(String npcId) {
        // True for the announcer only while its list is non-empty, and for a master only if at
        // least one of its fighters has a known power.
        return !forNpc(npcId).isEmpty();
    }

    /** The server's input check: is this an offered fighter FOR this master (never "the announcer
     *  knows him, therefore everyone may")? */
    public static boolean belongsTo(String npcId, String fighter) {
        // Trial stations are tested before the menu fallback, so a station accepts only its own
        // opponent even if its id also had a menu list.
        if (UUB.equals(npcId)) return TRIAL_ONLY.contains(fighter);
        if (SSJ5_TRIAL.equals(npcId)) return SSJ5_OPPONENT.equals(fighter);
        if (FORM_TRIAL.equals(npcId)) return FORM_TRIAL_BODIES.contains(fighter);
        if (DIVINE_TRIAL.containsKey(npcId)) return DIVINE_TRIAL.get(npcId).equals(fighter);
        // Only the master's own menu list counts.
        return fighter != null && forNpc(npcId).contains(fighter);
    }

    /**
     * Up to {@code many} fighters from the announcer's list, those closest in battle power to
     * {@code worth} first; a random pick when {@code worth} is not positive.
     */
    public static List<String> near(long worth, int many) {
        if (many <= 0) return List.of();
        List<String> pool = new ArrayList<>(REVELATION);
        // Covers an unknown or zero worth. An empty announcer list yields an empty result.
        if (worth <= 0) {
            Collections.shuffle(pool);
            return pool.subList(0, Math.min(many, pool.size()));
        }
        // Nearest battle power first; fighters without a known power sort last.
        pool.sort(Comparator.comparingLong(one -> {
            long his = BattlePower.of(one);
            // Both values are positive here, so the difference cannot overflow. With worth 1000,
            // powers 900 and 1500 sort at distances 100 and 500. List.sort is stable, so ties keep
            // the announcer's order.
            return his <= 0 ? Long.MAX_VALUE : Math.abs(his - worth);
        }));
        return List.copyOf(pool.subList(0, Math.min(many, pool.size())));
    }

    /** Every fighter any master (or the announcer) can draw. */
    public static Set<String> everyFighter() {
        // Announcer fighters come first and duplicates collapse. Unlike forNpc, fighters without a
        // known power are kept.
        Set<String> all = new LinkedHashSet<>(REVELATION);
        BY_MASTER.values().forEach(all::addAll);
        return all;
    }

    /** Every master's NPC id. */
    public static Set<String> masters() {
        return BY_MASTER.keySet();
    }

    /** Self-check of the trial stations: each accepts its own opponent, no divine station accepts
     *  another's, and Whis and Beerus stay out of the master menus. Returns the problems found. */
    public static List<String> trialCheck() {
        List<String> wrong = new ArrayList<>();
        String[][] started = {{"whis", "saga_whis"}, {"beerus", "saga_beerus"},
                {FORM_TRIAL, "saga_gohan_end_ultimate"}, {SSJ5_TRIAL, SSJ5_OPPONENT}, {UUB, "saga_majuub"}};
        for (String[] t : started) {
            if (!belongsTo(t[0], t[1])) {
                wrong.add(t[0] + " refuses its own trial opponent " + t[1]);
            }
        }
        // A divine station must refuse the other's opponent and a missing one.
        if (belongsTo("whis", "saga_beerus") || belongsTo("beerus", "saga_whis")
                || belongsTo("whis", null))
            wrong.add("mutant: a divine trial accepts a fighter that is not its own");
        // belongsTo routes whis and beerus to the divine branch before any menu, but forNpc would
        // still offer a menu list under those keys.
        if (BY_MASTER.containsKey("whis") || BY_MASTER.containsKey("beerus"))
            wrong.add("Whis or Beerus is back in the spar menus (Super Fresh Start)");
        return wrong;
    }
}
