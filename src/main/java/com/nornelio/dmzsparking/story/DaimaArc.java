/*
 * Scripts the Daima saga's seventeen directed quests for the SuperScenes engine. A plain-text cast
 * plan is parsed once into PLANNED. table() asks a caller-supplied factory for each quest's scene,
 * copies that quest's planned figures onto it with their arrivals and exits, and chains dialogue
 * pairs with takes that place, move, swap and transform figures. sites() ties quests to places in
 * the earth level and the Demon Realm, and PLACES gives each quest a readable place description.
 * selfTest() checks a map of built scenes against the engine's saga tables, the plan, ENEMIES and
 * DaimaScenes' quest ends, and building scenes also grows BuuArc.ONE_BODY, which is shared with
 * BuuArc.
 */
package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The Daima saga's directed quests: the cast plan, the scene tables, the sites and a self-test.
 *
 * <p>Goku and Vegeta are {@code _dm} bodies: DragonMineZ' own models. Characters without a
 * model are only talked about in the scenes.</p>
 */
public final class DaimaArc {
    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private DaimaArc() {}

    /**
     * Prefix of every quest key in this saga. Keys come from string concatenation, so SAGA + 7
     * gives "daima_saga:7", the form used by ENEMIES, PLACES, the encounters and the scene map
     * that selfTest reads.
     */
    static final String SAGA = "daima_saga:";
    /**
     * Number of quests. The loops in sites and selfTest run from 1 to QUESTS, and selfTest
     * requires the engine's size entry for this saga to be the same number.
     */
    static final int QUESTS = 17;

    /**
     * Position of this saga in SuperScenes.SAGAS, looked up again on every call. It is the first
     * argument passed to the scene factory in at() and the index into SIZES in selfTest, so the
     * prefix must be in that list; List.indexOf returns -1 when it is absent.
     */
    static int index() { return SuperScenes.SAGAS.indexOf(SAGA); }

    // One line per figure: quest number, figure, arrival, exit; text after '!' is a note.
    static final String PLAN =
        "1 foe:saga_vegeta_daima PRESENT NEXT_SCENE\n"
            + "1 vegeta_dm PRESENT FLIES_OFF !Gomah's wish shrinks him here first (the canon shrinks all at once) - the dark sky, DragonMineZ' change\n"
            + "2 glorio_dm WALKS_IN NEXT_SCENE !Goku is DragonMineZ' own at the house (its talk): no second Goku; Shin and Kibito Kai small have no model\n"
            + "3 goku_dm WALKS_IN NEXT_SCENE\n"
            + "3 glorio_dm WALKS_IN NEXT_SCENE\n"
            + "4 goku_dm POD STAYS\n"
            + "4 glorio_dm POD STAYS\n"
            + "5 foe:bandit SNEAKS RETREATS_HURT\n"
            + "5 goku_dm PRESENT STAYS\n"
            + "5 glorio_dm PRESENT STAYS\n"
            + "6 foe:saga_glorio PRESENT STAYS\n"
            + "6 goku_dm PRESENT STAYS\n"
            + "7 foe:saga_tamagami_3 PRESENT STAYS_DOWN\n"
            + "7 goku_dm PRESENT STAYS\n"
            + "7 glorio_dm PRESENT STAYS\n"
            + "8 foe:saga_majin_kuu LANDS RETREATS_HURT\n"
            + "8 goku_dm PRESENT STAYS\n"
            + "8 glorio_dm PRESENT STAYS\n"
            + "9 goku_dm LANDS STAYS\n"
            + "9 glorio_dm LANDS STAYS\n"
            + "10 foe:saga_tamagami_2 PRESENT STAYS_DOWN\n"
            + "10 goku_dm PRESENT STAYS\n"
            + "10 vegeta_dm LANDS STAYS !Piccolo, Bulma and Shin have no small models: Vegeta comes alone\n"
            + "10 vegeta_dm_ssj3 PRESENT STAYS\n"
            + "11 foe:saga_majin_duu WALKS_IN RETREATS_HURT\n"
            + "11 goku_dm PRESENT STAYS\n"
            + "11 vegeta_dm PRESENT STAYS\n"
            + "12 goku_dm LANDS STAYS\n"
            + "12 vegeta_dm LANDS STAYS\n"
            + "12 glorio_dm LANDS STAYS\n"
            + "13 foe:saga_tamagami_1 PRESENT STAYS_DOWN\n"
            + "13 vegeta_dm PRESENT STAYS\n"
            + "13 vegeta_dm_ssj3 PRESENT STAYS\n"
            + "13 goku_dm PRESENT STAYS\n"
            + "14 foe:saga_vegeta_mini PRESENT STAYS\n"
            + "14 goku_dm PRESENT STAYS\n"
            + "14 vegeta_dm PRESENT STAYS\n"
            + "15 foe:saga_gomah_soldier_1 WALKS_IN RETREATS_HURT\n"
            + "15 goku_dm PRESENT STAYS\n"
            + "15 vegeta_dm PRESENT STAYS\n"
            + "16 foe:saga_gomah_mini PRESENT NEXT_SCENE\n"
            + "16 gomah_dm_eye PRESENT NEXT_SCENE\n"
            + "16 goku_dm PRESENT STAYS\n"
            + "16 vegeta_dm PRESENT STAYS\n"
            + "16 glorio_dm PRESENT STAYS\n"
            + "17 foe:saga_gomah_third_eye PRESENT NEXT_SCENE !sealed away: DragonMineZ' flash (the seal with Degesu is only told; Neva and Degesu have no model)\n"
            + "17 goku_dm PRESENT NEXT_SCENE\n"
            + "17 goku_dm_ssj4 PRESENT NEXT_SCENE\n"
            + "17 vegeta_dm PRESENT NEXT_SCENE\n"
            + "17 glorio_dm PRESENT STAYS\n"
            + "17 goku_dm_big PRESENT FLIES_OFF !the Demon Realm's wish: the dark sky and DragonMineZ' change - no dragon body (its wish screen would open on a click)\n"
            + "17 vegeta_dm_big PRESENT FLIES_OFF\n";

    /**
     * Parsed once when the class loads, keyed with the SAGA prefix. at() takes each quest's cast
     * from this list and selfTest compares every entry with the built scenes, so editing a PLAN
     * line changes both the scene and what the test expects.
     */
    static final List<BuuArc.Planned> PLANNED =
        BuuArc.parse(SAGA, PLAN);

    /** The DragonMineZ enemy each fight quest waits for. */
    static final Map<String, List<String>> ENEMIES = Map.ofEntries(
        Map.entry(SAGA + 1, List.of("dragonminez:saga_vegeta_daima")),
        Map.entry(SAGA + 5, List.of("dragonminez:bandit")),
        Map.entry(SAGA + 6, List.of("dragonminez:saga_glorio")),
        Map.entry(SAGA + 7, List.of("dragonminez:saga_tamagami_3")),
        Map.entry(SAGA + 8, List.of("dragonminez:saga_majin_kuu")),
        Map.entry(SAGA + 10, List.of("dragonminez:saga_tamagami_2")),
        Map.entry(SAGA + 11, List.of("dragonminez:saga_majin_duu")),
        Map.entry(SAGA + 13, List.of("dragonminez:saga_tamagami_1")),
        Map.entry(SAGA + 14, List.of("dragonminez:saga_vegeta_mini")),
        Map.entry(SAGA + 15, List.of("dragonminez:saga_gomah_soldier_1")),
        Map.entry(SAGA + 16, List.of("dragonminez:saga_gomah_mini")),
        Map.entry(SAGA + 17, List.of("dragonminez:saga_gomah_third_eye"))
    );

    // === tables ==================================================================

    private static SuperScenes.Scene at(BiFunction<Integer, Integer, SuperScenes.Scene> at, int n) {
        // Gets the scene for quest n of this saga from the supplied factory, passing the saga's
        // position and the quest number.
        SuperScenes.Scene s = at.apply(index(), n);
        // Picks out only this quest's planned figures. For n = 9 that is goku_dm and glorio_dm,
        // both with arrival LANDS and exit STAYS.
        Map<String, Regie.Part> cast = BuuArc.castOf(PLANNED, SAGA + n);
        // Copies each planned arrival and exit onto the scene, so the scene's cast mirrors PLAN.
        // selfTest later reads these parts back through s.cast.
        cast.forEach((figure, part) -> s.cast(figure, part.arrival(), part.exit()));
        // Every figure cast here also joins BuuArc.ONE_BODY, a collection BuuArc owns. This runs
        // once for every scene built through at(), including the scenes that fight() builds.
        BuuArc.ONE_BODY.addAll(cast.keySet());
        // Returns the same scene so that table() can keep chaining dialogue and takes onto it.
        return s;
    }

    /**
     * Builds a fight quest: the scene is cast as in at(), set to wait, and given the end that
     * DaimaScenes.endFor reports for its key. selfTest compares that end by reference, so both
     * calls must yield the same value.
     */
    private static SuperScenes.Scene fight(BiFunction<Integer, Integer, SuperScenes.Scene> at, int n) {
        return at(at, n).waits().end(DaimaScenes.endFor(SAGA + n));
    }

    /**
     * Builds every quest's scene in order. Quests 2, 3, 4, 9 and 12 go through at() alone, and the
     * other twelve go through fight(), matching the twelve keys of ENEMIES. In the takes, says(i)
     * lines up with the i-th speaker and text pair of the gather, open or ends call just before
     * it; quest 17's ends has six pairs and its closing uses says(0) through says(5). Each swap
     * target and each turn figure also appears in PLAN for that quest, for example vegeta_dm_ssj3
     * in quests 10 and 13 and goku_dm_big in quest 17.
     */
    static void table(BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        // 1
        fight(at, 1)
            .gather("", "Vegeta waits in the meadow in his training suit. He has been waiting for hours.",
                "Vegeta", "Base form only. Show me you can keep up.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_vegeta_daima", 0, 0)),
                SuperTakes.take(SuperTakes.says(0)),
                SuperTakes.take(SuperTakes.says(1), SuperTakes.go("foe:saga_vegeta_daima", 0, 1.5)),
                SuperTakes.take(SuperTakes.says()))
            .ends("", "The sky goes dark for a breath - far away, somebody has made a wish.",
                "", "When the light comes back, Vegeta is a child.",
                "Vegeta", "WHAT?! ...Kakarot. This is somebody's doing.",
                "", "Vegeta takes off toward Goku's ki.")
            .closing(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_vegeta_daima", 0, 0)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.fx(SuperTakes.Fx.DARK, 0, 0)),
                SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("foe:saga_vegeta_daima", "vegeta_dm")),
                SuperTakes.take(SuperTakes.says(2)),
                SuperTakes.take(SuperTakes.says(3), SuperTakes.fly("vegeta_dm", 0, 0, 10)));
        // 2
        at(at, 2)
            .open("", "A stranger in a wide hat waits by Goku's house.",
                "Glorio", "You're one of Goku's friends? Then you were made small too. Gomah, the new Demon King, wished for it.",
                "Glorio", "Talk to Goku. He'll want Bulma's help to reach the Demon Realm.",
                "Glorio", "I'm Glorio. I'll show you the way down there.")
            .opening(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("glorio_dm", 5, 9),
                    SuperTakes.go("glorio_dm", 2, 3)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(2)),
                SuperTakes.take(SuperTakes.says(3)));
        // 3
        at(at, 3)
            .open("", "Goku - a child again - and Glorio come across the lawn of Capsule Corporation.",
                "Goku", "Bulma says she can fix the pod to fly to the Demon Realm. She just needs parts!",
                "Glorio", "Ender pearls, obsidian that weeps, redstone, amethyst. Bring them to her.",
                "Goku", "Then we're off. I can't wait!")
            .opening(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goku_dm", -3, 10),
                    SuperTakes.set("glorio_dm", -1, 10),
                    SuperTakes.go("goku_dm", -1, 3), SuperTakes.go("glorio_dm", 1, 3)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(2)),
                SuperTakes.take(SuperTakes.says(3)));
        // 4
        at(at, 4)
            .ends("", "The pod sets down. Red sky, thin air - the Third Demon World.",
                "Glorio", "Stay close to me.",
                "Glorio", "Every world down here has a Dragon Ball - and a Tamagami guarding it.",
                "Goku", "Then let's go find them!")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.fx(SuperTakes.Fx.LANDING, 0, 0),
                    SuperTakes.set("goku_dm", -2, 3), SuperTakes.set("glorio_dm", 2, 3)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(2)),
                SuperTakes.take(SuperTakes.says(3)));
        // 5
        fight(at, 5).allies("goku_dm").fighter("goku_dm")
            .gather("", "Masked figures creep out from between the rocks.",
                "Goku", "Small doesn't mean weak!")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_dm", -2, 5),
                    SuperTakes.set("glorio_dm", 2.5, 5)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:bandit", 0, -7),
                    SuperTakes.bow("foe:bandit"), SuperTakes.go("foe:bandit", 0, 0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(), SuperTakes.up("foe:bandit")))
            .ends("", "The last bandits scramble back into the rocks.",
                "Glorio", "Not bad, for a kid.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:bandit", 0, 0)),
                SuperTakes.take(SuperTakes.says(1)));
        // 6
        fight(at, 6)
            .gather("Glorio", "If you can't beat me, you won't beat a Tamagami.",
                "Goku", "I'll watch. Go get him!")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_glorio", 0, 0),
                    SuperTakes.set("goku_dm", 3.5, 4)),
                SuperTakes.take(SuperTakes.says(0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_glorio", 0, 1.5)))
            .ends("Glorio", "...You'll do.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_glorio", 0, 0)));
        // 7
        fight(at, 7).allies("goku_dm").fighter("goku_dm")
            .gather("", "A giant of stone and metal rises beside the Dragon Ball - Tamagami Number 3.",
                "Glorio", "It rebuilds itself - keep hitting it!",
                "Goku", "Three times? Then three times!")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_dm", -2, 5),
                    SuperTakes.set("glorio_dm", 2.5, 5)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_tamagami_3", 0, 0),
                    SuperTakes.fx(SuperTakes.Fx.GROW, "foe:saga_tamagami_3")),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(2)))
            .ends("", "The Tamagami crumbles into rubble and lies still.",
                "Goku", "One down!")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_tamagami_3", 0, 0),
                    SuperTakes.lie("foe:saga_tamagami_3")),
                SuperTakes.take(SuperTakes.says(1)));
        // 8
        fight(at, 8).allies("goku_dm").fighter("goku_dm")
            .gather("", "A round fighter drops out of the sky, grinning.",
                "Goku", "He looks like Buu... careful.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_dm", -2, 5),
                    SuperTakes.set("glorio_dm", 2.5, 5)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.setHigh("foe:saga_majin_kuu", 0, -2, 12),
                    SuperTakes.fly("foe:saga_majin_kuu", 0, 0, 0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says()))
            .ends("", "Kuu tumbles back, rubs his head - and runs off, wailing.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_majin_kuu", 0, 0)));
        // 9
        at(at, 9)
            .ends("", "Down through the pit, through the barrier - the Second Demon World.",
                "Glorio", "The air is heavier here.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.setHigh("goku_dm", -2, 3, 12),
                    SuperTakes.fly("goku_dm", -2, 3, 0), SuperTakes.setHigh("glorio_dm", 2, 3, 12),
                    SuperTakes.fly("glorio_dm", 2, 3, 0)),
                SuperTakes.take(SuperTakes.says(1)));
        // 10
        fight(at, 10).allies("vegeta_dm").fighter("vegeta_dm")
            .gather("", "Vegeta comes down out of the sky - small, and furious.",
                "Vegeta", "Kakarot, back off. This one is mine.",
                "Goku", "Fine by me.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_tamagami_2", 0, 0),
                    SuperTakes.set("goku_dm", -3, 5)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.setHigh("vegeta_dm", 2, 8, 12),
                    SuperTakes.fly("vegeta_dm", 2, 5, 0)),
                SuperTakes.take(SuperTakes.says(1), SuperTakes.go("vegeta_dm", 1, 4)),
                SuperTakes.take(SuperTakes.says(2), SuperTakes.go("goku_dm", -4, 7)))
            .turn(0.5, "vegeta_dm_ssj3", false, "", "Vegeta's hair flares and falls down his back - Super Saiyan 3, in a child's body.")
            .ends("", "Tamagami Number 2 crumbles and lies still.",
                "Vegeta", "Hmph. Too easy.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_tamagami_2", 0, 0),
                    SuperTakes.lie("foe:saga_tamagami_2")),
                SuperTakes.take(SuperTakes.says(1)));
        // 11
        fight(at, 11).allies("goku_dm").fighter("goku_dm")
            .gather("", "Another Majin steps into the path - Duu.",
                "Vegeta", "I'll watch. Don't dawdle, Kakarot.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_dm", -2, 5),
                    SuperTakes.set("vegeta_dm", 3.5, 6)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_majin_duu", 0, -7),
                    SuperTakes.go("foe:saga_majin_duu", 0, 0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says()))
            .ends("", "Duu staggers back, clutching his belly, and runs.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_majin_duu", 0, 0)));
        // 12
        at(at, 12)
            .ends("", "Down into the red core - the First Demon World.",
                "Glorio", "Gomah's palace is here. And the last Tamagami.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.setHigh("goku_dm", -2, 3, 12),
                    SuperTakes.fly("goku_dm", -2, 3, 0), SuperTakes.setHigh("vegeta_dm", 2, 3, 12),
                    SuperTakes.fly("vegeta_dm", 2, 3, 0), SuperTakes.setHigh("glorio_dm", 0, 4, 12),
                    SuperTakes.fly("glorio_dm", 0, 4, 0)),
                SuperTakes.take(SuperTakes.says(1)));
        // 13
        fight(at, 13).allies("vegeta_dm").fighter("vegeta_dm")
            .gather("", "Tamagami Number 1 rises - bigger, faster, heavier.",
                "Vegeta", "Stay out of my way.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_dm", -3, 5),
                    SuperTakes.set("vegeta_dm", 2, 5)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_tamagami_1", 0, 0),
                    SuperTakes.fx(SuperTakes.Fx.GROW, "foe:saga_tamagami_1")),
                SuperTakes.take(SuperTakes.says(1), SuperTakes.go("vegeta_dm", 1, 4)),
                SuperTakes.take(SuperTakes.says()))
            .turn(0.5, "vegeta_dm_ssj3", false, "Vegeta", "Super Saiyan 3!")
            .ends("", "The last Tamagami falls apart and lies still.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_tamagami_1", 0, 0),
                    SuperTakes.lie("foe:saga_tamagami_1")));
        // 14
        fight(at, 14)
            .gather("Vegeta", "I want to see where this form ends. You. Fight me.",
                "Goku", "I'll watch.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_vegeta_mini", 0, 0),
                    SuperTakes.set("goku_dm", 3.5, 4)),
                SuperTakes.take(SuperTakes.says(0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_vegeta_mini", 0, 1.5)))
            .down("Vegeta", "Enough.")
            .ends("", "Vegeta's hair falls back to black. He grins.",
                "Vegeta", "Not bad. Not bad at all.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("vegeta_dm", 0, 0)),
                SuperTakes.take(SuperTakes.says(1)));
        // 15
        fight(at, 15).allies("goku_dm").fighter("goku_dm")
            .gather("", "Soldiers pour out of the palace gates.",
                "Goku", "Vegeta, take the left!",
                "Vegeta", "Don't give me orders.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_dm", -2, 5),
                    SuperTakes.set("vegeta_dm", 2.5, 5)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_gomah_soldier_1", 0, -8),
                    SuperTakes.go("foe:saga_gomah_soldier_1", 0, 0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(2)))
            .ends("", "The last soldiers fall back behind the gates.")
            .closing(
                SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_gomah_soldier_1", 0, 0)));
        // 16
        fight(at, 16).allies("goku_dm").fighter("goku_dm")
            .gather("", "On the palace steps the Demon King waits.",
                "Gomah", "All this way, just to lose?",
                "Goku", "We want our size back!")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_gomah_mini", 0, 0),
                    SuperTakes.set("goku_dm", -2, 6), SuperTakes.set("vegeta_dm", 2, 6),
                    SuperTakes.set("glorio_dm", 4.5, 7)),
                SuperTakes.take(SuperTakes.says(0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(2), SuperTakes.go("goku_dm", -1, 4)))
            .down("Gomah", "Enough!")
            .ends("Gomah", "You want to see real power?",
                "", "Gomah's third eye opens. He grows - and keeps on growing.")
            .closing(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_gomah_mini", 0, 0)),
                SuperTakes.take(SuperTakes.says(0)),
                SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("foe:saga_gomah_mini", "gomah_dm_eye")));
        // 17
        fight(at, 17).allies("goku_dm").fighter("goku_dm").finisher("goku_dm_ssj4")
            .gather("", "Gomah towers over the palace.",
                "Vegeta", "Kakarot - now or never.")
            .opening(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_gomah_third_eye", 0, 0),
                    SuperTakes.set("goku_dm", -2, 6), SuperTakes.set("vegeta_dm", 2, 6),
                    SuperTakes.set("glorio_dm", 4.5, 8)),
                SuperTakes.take(SuperTakes.says(0)),
                SuperTakes.take(SuperTakes.says(1)),
                SuperTakes.take(SuperTakes.says(), SuperTakes.go("goku_dm", -1, 4)))
            .turn(0.5, "goku_dm_ssj4", false, "", "Red fur, golden eyes - Goku goes Super Saiyan 4.")
            .down("Gomah", "No... not to a CHILD...")
            .ends("", "Goku's blow goes through the giant. Gomah topples and is sealed away.",
                "", "Glorio raises the Demon Realm's Dragon Balls. The sky darkens over the palace.",
                "Glorio", "Make them big again - all of them!",
                "", "The light comes back. Goku and Vegeta are grown men again.",
                "Goku", "Thanks, Glorio! Let's go home, Vegeta.",
                "Glorio", "The Demon Realm is my home. Go on.")
            .closing(
                SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_gomah_third_eye", 0, 0)),
                SuperTakes.take(SuperTakes.says(0), SuperTakes.perish("foe:saga_gomah_third_eye")),
                SuperTakes.take(SuperTakes.says(1), SuperTakes.fx(SuperTakes.Fx.DARK, 0, 0)),
                SuperTakes.take(SuperTakes.says(2)),
                SuperTakes.take(SuperTakes.says(3),
                    SuperTakes.swap("goku_dm_ssj4", "goku_dm_big"),
                    SuperTakes.swap("vegeta_dm", "vegeta_dm_big")),
                SuperTakes.take(SuperTakes.says(4)),
                SuperTakes.take(SuperTakes.says(5)));
    }

    /**
     * Registers where quests are found. Quest 2 is tied to a structure and quest 3 to a lawn in
     * the earth level, and quests 10 to 17 are tied to the Demon Realm through BuuArc.metThere.
     * Quests in the same group pass the same met key, and PLACES describes quest 11 as met as 10
     * and quest 14 as met as 13.
     */
    static void sites(ResourceKey<Level> earth) {
        // Level key for the Demon Realm, built from the location in DaimaScenes.DEMON_REALM, as
        // the ResourceKey<Level> type requires.
        ResourceKey<Level> realm = ResourceKey.m_135785_(
            Registries.f_256858_, DaimaScenes.DEMON_REALM);
        // Structure key dragonminez:goku_house, which quest 2 looks up in the earth level.
        ResourceKey<Structure> gokuHouse = ResourceKey.m_135785_(
            Registries.f_256944_, new ResourceLocation("dragonminez", "goku_house"));
        // Quest 2 is unstaffed, and the structure supplies its place under the label "Goku's
        // house". The trailing 0 is passed straight through to Encounters.structure.
        Encounters.register(SAGA + 2, Encounters.unstaffed(
            Encounters.structure(earth, gokuHouse, "Goku's house", 0)));
        // Quest 3 uses the lawn that BuuArc builds for the earth level, also unstaffed.
        Encounters.register(SAGA + 3, Encounters.unstaffed(BuuArc.lawn(earth)));
        // Quests 10 and 11 both pass metDaima10 with the same place label for the Second Demon
        // World.
        for (int q : new int[] {10, 11}) {
            Encounters.register(SAGA + q,
                BuuArc.metThere(realm, SAGA + q, "metDaima10", "the Second Demon World"));
        }
        // Quests 13 and 14 share metDaima13 in the First Demon World, following the same pattern
        // as 10 and 11.
        for (int q : new int[] {13, 14}) {
            Encounters.register(SAGA + q,
                BuuArc.metThere(realm, SAGA + q, "metDaima13", "the First Demon World"));
        }
        // The palace approach
        for (int q : new int[] {15, 16, 17}) {
            // All three palace quests pass metDaima15 and the label "before Gomah's palace".
            Encounters.register(SAGA + q,
                BuuArc.metThere(realm, SAGA + q, "metDaima15", "before Gomah's palace"));
        }
        // Each quest from 1 to 17 is handed to BuuArc.adopt, whether or not an encounter was
        // registered for it above.
        for (int n = 1; n <= QUESTS; n++) BuuArc.adopt(SAGA + n);
    }

    // === the place history ========================================================

    static final Map<String, String> PLACES = places();

    /**
     * Fills one description per quest, seventeen in all. Quests 1 to 4 are set one by one, a loop
     * covers 5 to 8, quests 9 to 14 are set one by one again, and a second loop covers 15 to 17.
     */
    private static Map<String, String> places() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(SAGA + 1, "Goku's house");
        m.put(SAGA + 2, "Goku's house");
        m.put(SAGA + 3, "the lawn of Capsule Corporation");
        m.put(SAGA + 4, "the Third Demon World, where the pod lands");
        // Quests 5 through 8 all share the demon village, the same place for four quests in a row.
        for (int q = 5; q <= 8; q++) m.put(SAGA + q, "the demon village");
        m.put(SAGA + 9, "the Second Demon World, where the player comes down");
        m.put(SAGA + 10, "the Second Demon World (met)");
        // "as 10" matches sites(), where quests 10 and 11 pass the same met key.
        m.put(SAGA + 11, "the Second Demon World (met, as 10)");
        m.put(SAGA + 12, "the First Demon World, where the player comes down");
        m.put(SAGA + 13, "the First Demon World (met)");
        m.put(SAGA + 14, "the First Demon World (met, as 13)");
        // Quests 15, 16 and 17 share the palace approach, as they share metDaima15 in sites().
        for (int q = 15; q <= 17; q++) m.put(SAGA + q, "before Gomah's palace (met)");
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap's insertion order is not carried over and entries should be read by key.
        // It also rejects null keys and values, and none are put here.
        return Map.copyOf(m);
    }

    // === the self-test -------------------------------------------------------------

    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        // Collects one message per broken rule. An empty list means every check passed.
        List<String> out = new ArrayList<>();
        // Engine registration: SIZES at this saga's position must be 17, SAGAS at that position
        // must be this prefix, and DIRECTED must contain the position.
        if (SuperScenes.SIZES[index()] != QUESTS
                || !SuperScenes.SAGAS.get(index()).equals(SAGA)
                || !SuperScenes.DIRECTED.contains(index())) {
            out.add("daima regie: the saga is not 17 directed quests in the Super engine");
        }
        // Each of the 17 quest keys needs a scene in the map that was passed in.
        for (int n = 1; n <= QUESTS; n++) {
            SuperScenes.Scene s = table.get(SAGA + n);
            // When a quest has no scene, continue skips the rule and end checks for that quest.
            if (s == null) { out.add("daima regie: " + SAGA + n + " has no scene"); continue; }
            // Each finding from BuuArc's shared scene rules is reported with this saga's message
            // prefix.
            BuuArc.rules(s).forEach(rule -> out.add("daima regie: " + rule));
            // A reference comparison runs for all 17 quests, not only the twelve that fight()
            // gives an end, so each scene's end must be the exact value endFor returns for its
            // key.
            if (s.end != DaimaScenes.endFor(SAGA + n)) {
                out.add("daima regie: " + n + " ends otherwise than DaimaScenes says");
            }
        }
        // Each planned figure must be in its quest's cast with the planned arrival and exit. It
        // must also be known, either as a body type to SuperTakes.typeOf or as a foe.
        for (BuuArc.Planned p : PLANNED) {
            SuperScenes.Scene s = table.get(p.quest());
            // part stays null when the quest has no scene or the figure was never cast, and the
            // message then prints null in place of the part.
            Regie.Part part = s == null ? null : s.cast.get(p.figure());
            // Arrival and exit are compared with !=, the same way Regie.Exit constants are
            // compared further down.
            if (part == null || part.arrival() != p.arrival() || part.exit() != p.exit()
                    || (SuperTakes.typeOf(p.figure()) == null && !SuperTakes.foe(p.figure()))) {
                out.add("daima regie: " + p.quest() + " " + p.figure()
                    + " is not the plan's (" + part + ") or has no figure");
            }
        }
        // Each ENEMIES entry is checked against the foe its scene waits for, using only the first
        // listed enemy.
        for (Map.Entry<String, List<String>> e : ENEMIES.entrySet()) {
            SuperScenes.Scene s = table.get(e.getKey());
            // w stays null when the key has no scene, and that alone produces a message.
            String w = s == null ? null : SuperTakes.waitingFoe(s);
            // Takes the id's path after the colon, so "dragonminez:saga_glorio" gives
            // "saga_glorio". A value with no colon would be used whole, because indexOf returns -1
            // and substring(0) keeps the full string.
            String path = e.getValue().get(0).substring(e.getValue().get(0).indexOf(':') + 1);
            // && binds tighter than ||, so a message is added when nothing waits, when a different
            // foe waits, or when the waiting foe has no type and no value in SuperScenes.TYPE ends
            // in ":" plus the path. For quest 6 the scene must wait for foe:saga_glorio.
            if (w == null || !w.equals("foe:" + path) || SuperTakes.typeOf(w) == null
                    && SuperScenes.TYPE.values().stream().noneMatch(t -> t.endsWith(":" + path))) {
                out.add("daima regie: at " + e.getKey() + " " + w
                    + " waits, not DragonMineZ' " + path + " (or no body of that type)");
            }
        }
        // Nobody in the plan perishes
        for (BuuArc.Planned p : PLANNED) {
            // No plan entry may use the PERISHES exit. Quest 17's perish take on the third-eye
            // Gomah leaves his plan exit at NEXT_SCENE, so that quest passes.
            if (p.exit() == Regie.Exit.PERISHES) {
                out.add("daima regie: " + p.quest() + " lets " + p.figure() + " perish");
            }
        }
        // Quest 17 must keep Glorio with exit STAYS and must cast goku_dm_big, the figure that the
        // final swap turns goku_dm_ssj4 into.
        if (BuuArc.castOf(PLANNED, SAGA + 17).get("glorio_dm").exit() != Regie.Exit.STAYS
                || BuuArc.castOf(PLANNED, SAGA + 17).get("goku_dm_big") == null) {
            out.add("daima regie: Glorio leaves his world, or Goku does not grow back at the end");
        }
        // The caller receives every message at once, because no check stops the run early.
        return out;
    }
}
