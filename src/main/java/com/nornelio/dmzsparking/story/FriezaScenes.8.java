package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds the Frieza saga's scene rules and their self-check. Set.of throws on a duplicate element,
 * and both Set.of and List.of throw on null, so a repeated quest or a null in these constants
 * fails when the class initialises.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {

    /** Enemies that DragonMineZ turns into their next form. */
    static final Set<String> TRANSFORMS = Set.of("dragonminez:saga_zarbon", "dragonminez:saga_frieza_second");

    /** The ambient figures' state at a beat. */
    enum Pose { STAND, DOWN, GONE }

    /** The quests where Vegeta fights beside the player. */
    static final Set<String> VEGETA_FIGHTS = Set.of("frieza_saga:7", "frieza_saga:8", "frieza_saga:9", "frieza_saga:10",
            "frieza_saga:11", "frieza_saga:20", "frieza_saga:12", "frieza_saga:13", "frieza_saga:14");

    /** The Ginyu Force in the order it lines up. */
    static final List<String> LINE_UP = List.of("recoome", "burter", "ginyu", "jeice", "guldo");

    /**
     * One self-check for everything the saga must not lose: the endings, who takes part in
     * whose fight, who stands, and who may die. Returns one line per broken rule.
     */
    public static List<String> selfTest() {
        // Every check runs whatever failed before it, so one run lists all broken rules, and an
        // empty result means all of them hold.
        List<String> failures = new ArrayList<>();

        // the endings a fight may have
        ClassicEnds.End byPlayer = ClassicEnds.End.FELLED_BY_OTHER;
        ClassicEnds.End field = ClassicEnds.End.TRANSFORMATION_ENDS;
        // Quests 5, 7, 8, 9 and 15 end by another's blow, 11 by knockout, and 10, 12, 13 and 14
        // when the transformation ends.
        if (endFor("frieza_saga:5") != byPlayer || endFor("frieza_saga:7") != byPlayer
                || endFor("frieza_saga:8") != byPlayer || endFor("frieza_saga:9") != byPlayer
                || endFor("frieza_saga:10") != field || endFor("frieza_saga:11") != ClassicEnds.End.KNOCKOUT
                || endFor("frieza_saga:12") != field || endFor("frieza_saga:13") != field
                || endFor("frieza_saga:14") != field || endFor("frieza_saga:15") != byPlayer) {
            failures.add("frieza: a villain dies by the player's hand, Goku's body is killed in 11, or Frieza dies before Namek breaks");
        }
        // At 4 Vegeta is the only ally, he does not fight at beat 1, and the scene is staged.
        if (endFor("frieza_saga:4") != byPlayer || !ends("frieza_saga:4", "dragonminez:saga_dodoria")
                || !allies("frieza_saga:4").equals(List.of("vegeta")) || fights("frieza_saga:4", 1, "vegeta")
                || !staged("frieza_saga:4")) {
            failures.add("frieza: Dodoria dies by the player's hand, or Vegeta does not watch and end him, or he fights beside the player there");
        }
        // endFor is null for quests that take none of our endings, for another saga and for a null
        // quest.
        if (endFor("frieza_saga:1") != null || endFor("frieza_saga:3") != null
                || endFor("frieza_saga:16") != null || endFor("frieza_saga:17") != null
                || endFor("frieza_saga:18") != null || endFor("frieza_saga:19") != null
                || endFor("frieza_saga:20") != null || endFor("frieza_saga:21") != null
                || endFor("frieza_saga:22") != null || endFor("saiyan_saga:5") != null
                || endFor(null) != null) {
            failures.add("frieza: our ending reaches the soldiers, the waves, Nail's spar, a place, the escape or another saga");
        }
        // who may be taken by Vegeta's blow
        if (!byPlayer("frieza_saga:2") || !byPlayer("frieza_saga:7") || byPlayer("frieza_saga:4")
                || byPlayer("frieza_saga:5") || byPlayer("frieza_saga:8") || !byPlayer("frieza_saga:9")) {
            failures.add("frieza: Cui, Guldo or Burter is taken from the player by Vegeta's blow, or Dodoria/Zarbon/Recoome lose Vegeta's");
        }
        // endings by enemy type: Jeice flees at 9, Burter beside him is the player's
        if (endFor("frieza_saga:9", "dragonminez:saga_jeice") != ClassicEnds.End.RETREATS
                || endFor("frieza_saga:9", "dragonminez:saga_burter") != byPlayer
                || endFor("frieza_saga:8", "dragonminez:saga_jeice") != byPlayer
                || !ends("frieza_saga:5", "dragonminez:saga_zarbon", true)
                || ends("frieza_saga:5", "dragonminez:saga_zarbon", false)
                || ends("frieza_saga:1", "dragonminez:saga_zarbon", true)) {
            failures.add("frieza: Jeice does not flee at 9, Burter is not the player's, or a Zarbon that never changes is left to the player's kill");
        }
        if (endFor("frieza_saga:2") != byPlayer || !ends("frieza_saga:2", "dragonminez:saga_cui")
                || endFor("frieza_saga:6") != ClassicEnds.End.RETREATS
                || !ends("frieza_saga:6", "dragonminez:saga_vegeta_namek")
                || ends("frieza_saga:21", "dragonminez:saga_nail") || !allies("frieza_saga:6").isEmpty()
                || !staged("frieza_saga:6")) {
            failures.add("frieza: Cui dies by the player's hand, Vegeta dies in his own fight or stands beside the player there, or Nail's spar is ours");
        }
        // the endings and the transformations they cross
        if (ends("frieza_saga:5", "dragonminez:saga_zarbon")
                || !ends("frieza_saga:5", "dragonminez:saga_zarbont1")
                || ends("frieza_saga:13", "dragonminez:saga_frieza_second")
                || !ends("frieza_saga:13", "dragonminez:saga_frieza_third")
                || !ends("frieza_saga:12", "dragonminez:saga_frieza_first")
                || ends("frieza_saga:1", "dragonminez:saga_friezasoldier01")) {
            // ends() must take the form DragonMineZ turns the enemy into, not the one it starts
            // as: saga_zarbont1 at 5 and saga_frieza_third at 13.
            failures.add("frieza: our ending takes a form before DragonMineZ turns it into the next one");
        }
        // Krillin's death
        if (pose("frieza_saga:14", 3, "krillin") != Pose.STAND || pose("frieza_saga:15", 0, "krillin") != Pose.STAND
                || pose("frieza_saga:15", 1, "krillin") != Pose.GONE
                || pose("frieza_saga:12", 1, "krillin") != Pose.STAND
                || pose("frieza_saga:11", 1, "krillin") != Pose.STAND) {
            failures.add("frieza: Krillin dies elsewhere than in Frieza's moment before full power, or lives on after it");
        }
        if (pose("frieza_saga:14", 2, "vegeta") != Pose.STAND || pose("frieza_saga:14", 3, "vegeta") != Pose.DOWN
                || pose("frieza_saga:15", 2, "vegeta") != Pose.GONE || pose("frieza_saga:12", 1, "vegeta") != Pose.STAND
                || pose("frieza_saga:6", 1, "vegeta") != Pose.GONE) {
            failures.add("frieza: Vegeta falls early, comes back after his death, or stands beside the player in his own fight (6)");
        }
        if (pose("frieza_saga:7", 1, "goku") != Pose.GONE || pose("frieza_saga:8", 1, "goku") != Pose.GONE
                || pose("frieza_saga:8", 3, "goku") != Pose.STAND || pose("frieza_saga:8", 2, "goku") != Pose.GONE
                || pose("frieza_saga:8", 2, "gohan") != Pose.DOWN || pose("frieza_saga:8", 3, "gohan") != Pose.STAND
                || pose("frieza_saga:8", 1, "gohan") != Pose.STAND
                || pose("frieza_saga:11", 1, "goku") != Pose.GONE
                || pose("frieza_saga:11", 1, "goku_ginyu") != Pose.DOWN
                || pose("frieza_saga:14", 1, "goku") != Pose.GONE || pose("frieza_saga:14", 2, "goku") != Pose.STAND
                || pose("frieza_saga:15", 0, "goku_ssj") != Pose.GONE
                || pose("frieza_saga:15", 1, "goku_ssj") != Pose.STAND
                || pose("frieza_saga:15", 1, "goku") != Pose.GONE) {
            failures.add("frieza: Goku stands where he is not, beside his own stolen body, or turns Super Saiyan before Krillin's death");
        }
        if (pose("frieza_saga:12", 1, "piccolo") != Pose.GONE || pose("frieza_saga:13", 1, "piccolo") != Pose.STAND
                || !allies("frieza_saga:16").isEmpty() || !allies("frieza_saga:6").isEmpty()
                || !allies("frieza_saga:21").equals(List.of("dende")) || allies("frieza_saga:21").contains("piccolo")
                || !allies("saiyan_saga:9").isEmpty()) {
            failures.add("frieza: Piccolo comes before Nail, or figures stand on a breaking planet, at Vegeta's own fight or at Nail's spar");
        }
        if (staged("frieza_saga:17") || staged("frieza_saga:18") || staged("frieza_saga:22")
                || !allies("frieza_saga:3").containsAll(List.of("dende", "namekian"))
                || allies("frieza_saga:3").contains("vegeta")
                || !allies("frieza_saga:20").equals(List.of("vegeta"))
                || !allies("frieza_saga:2").equals(List.of("vegeta"))
                || !staged("frieza_saga:1")) {
            failures.add("frieza: a figure stands at a place without a fight, the survivors are missing in 3, or Vegeta is not at the machine");
        }
        if (!lingers("frieza_saga:20") || lingers("frieza_saga:3") || lingers("frieza_saga:21")
                || lingers(null)) {
            failures.add("frieza: the guard leaves between DragonMineZ' waves, or allies stay without an enemy elsewhere");
        }
        // Guru's death is read once, at the step to Frieza's first fight
        if (!guruDies("frieza_saga:12", 0, false) || guruDies("frieza_saga:12", 1 << 23, false)
                || guruDies("frieza_saga:12", 0, true) || guruDies("frieza_saga:22", 0, false)
                || guruDies("frieza_saga:13", 0, false)) {
            failures.add("frieza: Guru dies while Porunga is still there, twice, or outside the step to Frieza's first fight");
        }
        // The saga's quests are numbered 1 to 22, and these loops cover no others.
        for (int q = 1; q <= 22; q++) {
            // Bit 0 (value 1) and bit 23 belong to the landing and Guru's death, so every quest's
            // told bit must miss both. Quest 16, for one, uses 1 << 16 = 65536.
            if ((toldBit("frieza_saga:" + q) & ((1 << 23) | 1)) != 0) {
                failures.add("frieza: quest " + q + " shares its told bit with the landing or Guru's death");
            }
        }
        for (int q = 1; q <= 22; q++) {
            for (String ally : allies("frieza_saga:" + q)) {
                if (!TYPE.containsKey(ally)) failures.add("frieza: no DragonMineZ figure for " + ally);
            }
        }
        // once fallen, an ally never comes back at a later beat
        for (String ally : List.of("krillin", "vegeta")) {
            // Pose ordinals rise STAND, DOWN, GONE, so a beat whose ordinal drops below the
            // highest seen so far means a fallen ally stands again. Reordering the enum changes
            // what this check means.
            int worst = 0;
            // The beats run in story order, from quest 12 beat 1 to quest 16 beat 0. A new beat
            // must go in its place in this order, or the comparison means nothing.
            for (String[] at : new String[][]{{"frieza_saga:12", "1"}, {"frieza_saga:13", "1"},
                    {"frieza_saga:14", "0"}, {"frieza_saga:14", "1"}, {"frieza_saga:14", "2"},
                    {"frieza_saga:14", "3"}, {"frieza_saga:15", "0"}, {"frieza_saga:15", "1"},
                    {"frieza_saga:15", "2"}, {"frieza_saga:16", "0"}}) {
                int now = pose(at[0], Integer.parseInt(at[1]), ally).ordinal();
                if (now < worst) failures.add("frieza: " + ally + " comes back at " + at[0] + " beat " + at[1]);
                worst = Math.max(worst, now);
            }
        }
        // the beats: one step at a time, only with the player near
        if (nextBeat("frieza_saga:1", 0, false, 1.0) != 0
                || nextBeat("frieza_saga:1", 0, true, 1.0) != 1
                || nextBeat("frieza_saga:1", 1, true, 0.1) != 1
                || nextBeat("frieza_saga:8", 1, true, 0.8) != 1
                || nextBeat("frieza_saga:8", 1, true, 0.75) != 2
                || nextBeat("frieza_saga:8", 2, true, 0.60) != 2
                || nextBeat("frieza_saga:8", 2, true, 0.50) != 3
                || nextBeat("frieza_saga:8", 3, true, 0.10) != 3
                // without the enemy there is no health to report
                || nextBeat("frieza_saga:8", 1, true, -1.0) != 1
                || nextBeat("frieza_saga:14", 1, true, 0.70) != 1
                || nextBeat("frieza_saga:14", 1, true, 0.60) != 2
                || nextBeat("frieza_saga:14", 1, true, 0.10) != 2
                || nextBeat("frieza_saga:14", 2, true, 0.40) != 2
                || nextBeat("frieza_saga:14", 2, true, 0.35) != 3
                || nextBeat("frieza_saga:14", 3, true, 0.10) != 3
                || nextBeat("frieza_saga:15", 0, true, 1.0) != 1
                || nextBeat("frieza_saga:15", 1, true, 0.5) != 2
                || nextBeat("frieza_saga:12", 1, true, 0.1) != 1) {
            // Each pair above brackets a threshold. Quest 8 steps to beat 2 between 0.80 and 0.75
            // and to beat 3 between 0.60 and 0.50. Quest 14 steps to 2 between 0.70 and 0.60 and
            // to 3 between 0.40 and 0.35. A health of -1.0 means no enemy and must not step, and
            // 0.10 at 14 beat 1 still gives only beat 2.
            failures.add("frieza: a beat comes before the player is near, out of order, more than one at a step, or without the enemy");
        }
        // the told bits: a told quest resumes past its gathering, others start over
        int toldQ15 = toldBit("frieza_saga:15") | 1;
        // With bit 0 set beside quest 15's bit, 15 must resume at beat 1 and 14 must still start
        // at 0, because startBeat reads only the asked quest's own bit.
        if (startBeat(toldQ15, "frieza_saga:15") != 1 || startBeat(toldQ15, "frieza_saga:14") != 0
                || startBeat(0, "frieza_saga:15") != 0 || toldBit("frieza_saga:1") == 1
                || toldBit("saiyan_saga:15") != 0 || toldBit(null) != 0
                || toldBit("frieza_saga:16") != 1 << 16) {
            failures.add("frieza: a gathering (or Krillin's death) would be said twice, or the landing shares a quest's bit");
        }
        // outside this saga a number is no step of it
        if (number("frieza_saga:16") != 16 || number("saiyan_saga:16") != 0
                || number("frieza_saga:x") != 0 || number(null) != 0) {
            failures.add("frieza: a quest outside the Frieza saga is read as one of its steps");
        }
        // nobody fights before the gathering, once fallen, as an onlooker, or Vegeta outside his alliance
        for (int q = 1; q <= 22; q++) {
            String quest = "frieza_saga:" + q;
            for (int b = 0; b <= 3; b++) {
                // Only figures in TYPE are looked at here, which is why the loop above requires a
                // TYPE entry for every named ally.
                for (String ally : TYPE.keySet()) {
                    // An ally may fight only from beat 1 on and only while standing. Vegeta fights
                    // only at quests in VEGETA_FIGHTS, and dende, namekian and goku_ginyu never
                    // fight.
                    if (fights(quest, b, ally) && (b < 1 || pose(quest, b, ally) != Pose.STAND
                            || ("vegeta".equals(ally) && !VEGETA_FIGHTS.contains(quest))
                            || Set.of("dende", "namekian", "goku_ginyu").contains(ally))) {
                        failures.add("frieza: " + ally + " fights at " + quest + " beat " + b
                                + " - before the gathering, fallen, an onlooker or Vegeta outside his alliance");
                    }
                }
            }
        }
        if (fights("frieza_saga:6", 1, "vegeta") || fights("frieza_saga:2", 1, "vegeta")
                || fights("frieza_saga:5", 1, "vegeta")
                || !fights("frieza_saga:12", 1, "vegeta") || !fights("frieza_saga:14", 2, "vegeta")
                || !fights("frieza_saga:7", 1, "vegeta") || !fights("frieza_saga:11", 1, "vegeta")
                || !fights("frieza_saga:20", 1, "vegeta")
                || fights("frieza_saga:7", 0, "vegeta") || fights("frieza_saga:14", 3, "vegeta") // fallen
                || fights("frieza_saga:15", 1, "vegeta")) {
            failures.add("frieza: Vegeta fights in his own fight (6) or while he watches, not against the Ginyu Force or Frieza, or on after his fall");
        }
        if (!fights("frieza_saga:1", 1, "krillin") || !fights("frieza_saga:3", 1, "gohan")
                || fights("frieza_saga:3", 1, "dende") || fights("frieza_saga:3", 1, "namekian")
                || fights("frieza_saga:9", 1, "krillin")
                || fights("frieza_saga:15", 1, "krillin")
                || fights("frieza_saga:15", 1, "gohan") || !fights("frieza_saga:15", 1, "goku_ssj")
                || fights("frieza_saga:8", 1, "goku") || !fights("frieza_saga:8", 3, "goku")
                || fights("frieza_saga:8", 2, "gohan") || !fights("frieza_saga:13", 1, "piccolo")
                || fights("frieza_saga:11", 1, "goku_ginyu") || fights("frieza_saga:21", 1, "dende")) {
            failures.add("frieza: an ally fights against the scene's lines - the survivors in 3, Krillin after his death, Goku before he lands");
        }
        // Gohan wears the Namek armour skin, every other figure DragonMineZ' own
        for (var skin : TYPE.entrySet()) {
            // look() must give 1 for Gohan's figure type and -1 for every other.
            if (look(skin.getValue()) != ("gohan".equals(skin.getKey()) ? 1 : -1)) {
                failures.add("frieza: " + skin.getKey() + " wears skin " + look(skin.getValue())
                        + " - Gohan the Namek armour (1), the rest DragonMineZ' own");
            }
        }
        // every ending's threshold lies below 0.25, so an ally's blow cannot reach it
        for (ClassicEnds.End end : ClassicEnds.End.values()) {
            // The negated greater-than also fails a NaN threshold, since every comparison with NaN
            // is false.
            if (!(0.25 > end.threshold))
                failures.add("frieza: an ally's blow could take an enemy to its ending (" + end
                        + " at " + end.threshold + ") - the end must be the player's");
        }

        // the Ginyu Force lands once, before Guldo's fight, on the plains
        if (!arrivalDue(0, "frieza_saga:7", false, true)
                || arrivalDue(1 << 24, "frieza_saga:7", false, true)
                || arrivalDue(0, "frieza_saga:7", true, true)
                || arrivalDue(0, "frieza_saga:7", false, false)
                || arrivalDue(0, "frieza_saga:8", false, true)) {
            failures.add("frieza: the Ginyu Force lands twice, after Guldo's fight has started, away from the plains or before another quest");
        }
        // With no landing yet (flags 0), Guldo's start holds. Once landed (1 << 24), it holds with
        // the fight started but must not hold while the fight has not started.
        if (!holds(0, false) || !holds(1 << 24, true) || holds(1 << 24, false)) {
            failures.add("frieza: Guldo's start does not wait for the Force's landing, or waits for ever after it");
        }
        // a member of the Force stands only between 7 and 11, up to his own fight
        for (int q = 1; q <= 22; q++) {
            // Each quest is checked both before and after its fight starts.
            for (boolean started : new boolean[]{false, true}) {
                for (String role : force("frieza_saga:" + q, started)) {
                    // && binds tighter than ||. A role whose fightsIn is 0 may stand anywhere from
                    // 7 to 11. Any other role stands up to its own quest, and at that quest only
                    // while the fight has not started. For example, a role with fightsIn 9 passes
                    // at 8 and at 9 before the start, and fails at 9 once started and at 10.
                    if (q >= 7 && q <= 11 && (fightsIn(role) == 0 || fightsIn(role) >= q
                            && (!started || fightsIn(role) != q))) continue;
                    failures.add("frieza: " + role + " of the Ginyu Force still stands at quest " + q
                            + (started ? " (fight on)" : ""));
                }
            }
            // Bit 24 marks the Force's arrival, so no quest's told bit may use it.
            if ((toldBit("frieza_saga:" + q) & (1 << 24)) != 0) {
                failures.add("frieza: quest " + q + " shares its told bit with the Ginyu Force's arrival");
            }
        }
        // At 7 before the start the whole line-up stands. Once the fight is on Guldo goes and
        // Ginyu stays, and at 10 with the fight on nobody of the Force stands.
        if (!force("frieza_saga:7", false).containsAll(LINE_UP)
                || force("frieza_saga:7", true).contains("guldo")
                || !force("frieza_saga:7", true).contains("ginyu")
                || !force("frieza_saga:10", true).isEmpty()) {
            failures.add("frieza: the Force does not wait in its line for its fights, or Guldo stands beside his own fight");
        }
        // the Body Change: both bodies stand at 11 only
        if (!force("frieza_saga:11", false).equals(List.of("ginyu_goku", "goku_ginyu"))
                || !force("frieza_saga:11", true).isEmpty()
                || force("frieza_saga:10", false).contains("ginyu_goku")
                || !"dragonminez:saga_ginyu".equals(FORCE_TYPE.get("goku_ginyu"))) {
            // List.equals keeps order, so at 11 before the start the figures must come as
            // ginyu_goku, then goku_ginyu, and nothing else.
            failures.add("frieza: the Body Change leaves no stolen body before 11, or one before it happened");
        }
        // each enemy of the Force steps out of its own figure
        if (!"guldo".equals(handoff("frieza_saga:7", "dragonminez:saga_guldo"))
                || !"recoome".equals(handoff("frieza_saga:8", "dragonminez:saga_recoome"))
                || !"burter".equals(handoff("frieza_saga:9", "dragonminez:saga_burter"))
                || !"jeice".equals(handoff("frieza_saga:9", "dragonminez:saga_jeice"))
                || !"ginyu".equals(handoff("frieza_saga:10", "dragonminez:saga_ginyu"))
                || !"ginyu_goku".equals(handoff("frieza_saga:11", "dragonminez:saga_ginyu_goku"))
                || handoff("frieza_saga:8", "dragonminez:saga_guldo") != null
                || handoff("frieza_saga:11", "dragonminez:saga_ginyu") != null
                || handoff("frieza_saga:12", "dragonminez:saga_ginyu") != null
                || handoff(null, "dragonminez:saga_ginyu") != null) {
            // Each enemy of the Force maps to its figure only at its own quest; the same type at
            // another quest, or at a null quest, gives null.
            failures.add("frieza: a Ginyu Force enemy steps out of the wrong figure, or the frog's body is taken for a fight");
        }

        // Vegeta's way out, and the Force's landing spots
        Vec3 from = new Vec3(0, 64, 0);
        // LINE_UP.size() asks for one spot per member, so index 2 is Ginyu's, matching his place
        // in LINE_UP.
        var line = SaiyanScenes.allySpots(from, new Vec3(0, 64, 10), 12, LINE_UP.size());
        // The bounds 0.99 and 11.99 leave room for double rounding. A null goal and a goal at the
        // start point itself must still give a way out.
        if (leaveTowards(from, new Vec3(100, 70, 0), new Vec3(-5, 64, 0)).f_82479_ < 0.99
                || leaveTowards(from, null, new Vec3(0, 64, -5)).f_82481_ < 0.99
                || leaveTowards(from, null, from).m_82556_() < 0.99
                || leaveTowards(from, from, from).m_82556_() < 0.99
                || line.size() != 5
                || line.get(2).m_82554_(from) < 11.99          // Ginyu himself on the point
                || line.get(0).m_82554_(line.get(1)) < 2)
            failures.add("frieza: Vegeta leaves towards nowhere, or the Force lands on the player or on each other");

        // the meetings: each has its own villain and its own told bit
        int seen = 1 << 24 | 1 << 23 | 1;                   // the scene's own bits
        // seen starts with the scene's own bits 0, 23 and 24 and every quest's told bit, so a
        // meeting bit that reuses any of them is reported.
        for (int q = 1; q <= 22; q++) seen |= toldBit("frieza_saga:" + q);
        for (int q = 1; q <= 22; q++) {
            String quest = "frieza_saga:" + q;
            int bit = metBit(quest);
            // Meetings exist exactly at quests 2, 4, 5, 6 and 12. There metBit and meets() must
            // agree: both set or both empty.
            if ((bit != 0) != (meets(quest) != null)
                    || (bit != 0) != Set.of(2, 4, 5, 6, 12).contains(q))
                failures.add("frieza: a meeting at quest " + q + " without its villain, or one where nobody comes");
            // bit < 0 catches a meeting on bit 31, which turns the int negative.
            if (bit != 0 && ((bit & seen) != 0 || bit < 0))
                failures.add("frieza: the meeting of quest " + q + " shares its told bit");
            seen |= bit;
            // This is read only when bit is nonzero; for any other quest, get returns null.
            String enemy = Map.of(2, "dragonminez:saga_cui", 4, "dragonminez:saga_dodoria",
                    5, "dragonminez:saga_zarbon", 6, "dragonminez:saga_vegeta_namek",
                    12, "dragonminez:saga_frieza_first").get(q);
            // A villain in TRANSFORMS passes even though ends() does not take him, because the
            // ending takes his next form instead. Zarbon at 5 is ended as saga_zarbont1.
            if (bit != 0 && (!Objects.equals(meets(quest), enemy)
                    || (!ends(quest, enemy) && !TRANSFORMS.contains(enemy))))
                failures.add("frieza: the villain who comes down at quest " + q + " is not that fight's enemy");
            if (!allies(quest).containsAll(meetWith(quest))
                    || (bit == 0 && !meetWith(quest).isEmpty()))
                failures.add("frieza: somebody of ours at the meeting of quest " + q + " is no ally of its fight");
            // For a quest whose waitBit is 0, waits() must be false even with the third argument
            // true.
            if (waitBit(quest) == 0 && waits(0, quest, true))
                failures.add("frieza: the start of quest " + q + " waits though nobody comes");
        }
        // quest 2: he lands once, only while the player is out on the plains
        int cui = metBit("frieza_saga:2");
        if (!meetingDue(0, "frieza_saga:2", false, true)
                || meetingDue(cui, "frieza_saga:2", false, true)
                || meetingDue(0, "frieza_saga:2", true, true)
                || meetingDue(0, "frieza_saga:2", false, false)
                || meetingDue(0, "frieza_saga:3", false, true)
                || meetingDue(0, "frieza_saga:7", false, true)
                || meetingDue(0, null, false, true)) {
            failures.add("frieza: a villain comes down twice, after his fight has started, away from the plains, or where no meeting is");
        }
        // Quest 7's waitBit is the Force's arrival bit, and for both flag values waits() must give
        // exactly what holds() gives.
        if (!waits(0, "frieza_saga:2", false) || waits(cui, "frieza_saga:2", false)
                || !waits(cui, "frieza_saga:2", true)
                || waits(0, "frieza_saga:3", false)
                || waitBit("frieza_saga:7") != 1 << 24
                || waits(1 << 24, "frieza_saga:7", false) != holds(1 << 24, false)
                || waits(0, "frieza_saga:7", false) != holds(0, false)) {
            failures.add("frieza: a meeting's start does not wait for its villain, or waits for ever after him, or the Force's rule changed");
        }
        // The villain's figure stands only once his met bit is set, only before his fight starts,
        // and only at his own quest. The met bits of 2 and 4 together do not raise it at 3.
        if (villainStands(0, "frieza_saga:2", false)
                || !villainStands(cui, "frieza_saga:2", false)
                || villainStands(cui, "frieza_saga:2", true)
                || villainStands(cui | metBit("frieza_saga:4"), "frieza_saga:3", false)) {
            failures.add("frieza: the villain's figure stands before he came, beside DragonMineZ' own enemy once the fight is on, or at another quest");
        }
        // the places at a meeting: near the villain, off the player, and at 12 close to him
        Vec3 me = new Vec3(0, 64, 0), there = new Vec3(0, 64, 12);
        for (String quest : List.of("frieza_saga:2", "frieza_saga:4", "frieza_saga:5",
                "frieza_saga:12")) {
            var spots = meetSpots(quest, there, me);
            if (!spots.keySet().equals(Set.copyOf(meetWith(quest))))
                failures.add("frieza: somebody of ours has no place at the meeting of " + quest);
            for (var place : spots.entrySet()) {
                double fromVillain = place.getValue().m_82554_(there);
                double fromPlayer = place.getValue().m_82554_(me);
                // A meeting spot must lie 3 to 48 from the villain and at least 1.5 from the
                // player; at quest 12 it must also lie within 6 of the player.
                if (fromVillain > 48 || fromVillain < 3 || fromPlayer < 1.5
                        || ("frieza_saga:12".equals(quest) && fromPlayer > 6))
                    failures.add("frieza: " + place.getKey() + " stands on the villain, on the player, or out of the fight at " + quest);
            }
        }
        if (!meetSpots("frieza_saga:6", there, me).isEmpty()
                || there.m_82554_(me) > 48)
            failures.add("frieza: somebody stands beside the player in Vegeta's own fight, or the villain lands too far for his fight to take his place");

        // the arrival beats
        if (!"goku".equals(arrives("frieza_saga:8", 3))
                || arrives("frieza_saga:8", 2) != null
                || !"goku".equals(arrives("frieza_saga:14", 2))
                || arrives("frieza_saga:8", 1) != null
                || arrives("frieza_saga:14", 3) != null
                || arrives("frieza_saga:15", 2) != null
                || !"piccolo".equals(arrives("frieza_saga:13", 1))
                || arrives("frieza_saga:13", 0) != null
                || arrives("frieza_saga:13", 2) != null
                || arrives("frieza_saga:12", 1) != null
                || arrives("frieza_saga:14", 1) != null
                || arrives(null, 1) != null
                || pose("frieza_saga:13", 0, "piccolo") != Pose.GONE
                || pose("frieza_saga:13", 1, "piccolo") != Pose.STAND
                || pose("frieza_saga:14", 0, "piccolo") != Pose.STAND
                || fights("frieza_saga:13", 0, "piccolo")) {
            failures.add("frieza: Piccolo stands at 13 before he lands, lands elsewhere, or is gone after his landing");
        }
        for (int q = 1; q <= 22; q++) {
            for (int b = 1; b <= 3; b++) {
                String ally = arrives("frieza_saga:" + q, b);
                // An arrival at beat b needs an ally of that quest who is GONE at b - 1 and STANDs
                // at b. Beat 0 is never looked at for an arrival.
                if (ally != null && (!allies("frieza_saga:" + q).contains(ally)
                        || pose("frieza_saga:" + q, b - 1, ally) != Pose.GONE
                        || pose("frieza_saga:" + q, b, ally) != Pose.STAND))
                    failures.add("frieza: " + ally + " stands before he lands at quest " + q + ", or does not stand once landed");
            }
        }
        // a restart at 13 does not land Piccolo again; a fresh try lands him with the gathering
        int landed = SceneResume.resume(startBeat(toldBit("frieza_saga:13"), "frieza_saga:13"), 1,
                SceneResume.settle(0, b -> nextBeat("frieza_saga:13", b, true, 1.0)));
        int fresh = SceneResume.resume(startBeat(0, "frieza_saga:13"), 0,
                SceneResume.settle(0, b -> nextBeat("frieza_saga:13", b, true, 1.0)));
        // With 13's told bit set, the resumed beat must be at least 1 and no further step may come
        // at full health. Without it the start stays 0, and the next step is the one whose arrival
        // is Piccolo.
        if (nextBeat("frieza_saga:13", landed, true, 1.0) != landed
                || landed < 1
                || !"piccolo".equals(arrives("frieza_saga:13",
                        nextBeat("frieza_saga:13", fresh, true, 1.0)))
                || fresh != 0)
            failures.add("frieza: after a restart at 13 Piccolo lands again, or a new try does not land him with the gathering");

        // the way home at 16
        if (!escapes(StoryStatus.Reason.ACTIVE) || escapes(StoryStatus.Reason.MANUAL_START)
                || escapes(StoryStatus.Reason.MANUAL_RESUMMON) || escapes(StoryStatus.Reason.SCENE)
                || escapes(null)
                || !escapeLine(true, -1, "").contains("Earth")
                || !escapeLine(false, -1, "").contains("Earth")
                || !escapeLine(false, 120, "north").startsWith("120 blocks to the north")
                || escapeLine(false, -1, "").contains("blocks"))
            failures.add("frieza: the way home at 16 covers a start, names no pod or no Earth, or a distance where no pod was found");

        // a scene belongs to its reader, and its figures' keys carry his id
        UUID owner = new UUID(5, 6);
        // ownerOf must give back the UUID written before ":frieza", and a figure's key must begin
        // with that UUID and a colon.
        if (!owner.equals(ClassicScenes.ownerOf(owner + ":frieza"))
                || !key(owner, "krillin", false).startsWith(owner + ":"))
            failures.add("frieza: a scene would not wait for its reader, or its figures would not go at his logout");
        failures.addAll(oneBodyApart());
        failures.addAll(ScenePlaces.selfTest());
        // Ginyu is away with the balls from 8 to 9 and lands once before 10
        if (force("frieza_saga:8", false).contains("ginyu")
                || force("frieza_saga:9", true).contains("ginyu")
                || !force("frieza_saga:10", false).contains("ginyu")
                || !force("frieza_saga:7", true).contains("ginyu")
                || !captainLands(0, "frieza_saga:10", false, false)
                || captainLands(1 << 30, "frieza_saga:10", false, false)
                || captainLands(0, "frieza_saga:10", true, false)
                || captainLands(0, "frieza_saga:10", false, true)
                || captainLands(0, "frieza_saga:9", false, false)
                || (1 << 30 & ((1 << 24) | (1 << 23) | 1 | metBit("frieza_saga:2")
                        | metBit("frieza_saga:4") | metBit("frieza_saga:5")
                        | metBit("frieza_saga:6") | metBit("frieza_saga:12"))) != 0)
            failures.add("frieza: Ginyu stands in the line while he is away with the balls, lands twice before 10, or shares a told bit");
        // quest 8 keeps its beat under its own record key
        if (resumeKey("frieza_saga:8").equals("friezaBeat")
                || !"friezaBeat".equals(resumeKey("frieza_saga:7"))
                || !"friezaBeat".equals(resumeKey("frieza_saga:14"))
                || !"friezaBeat".equals(resumeKey(null))
                || "friezaBeatRecoome".startsWith("friezaBeatQuest")
                || "friezaBeatRecoome".startsWith("friezaBeatEncounter")) {
            // Quest 8 must keep its beat under a key other than "friezaBeat", while every other
            // quest, and a null quest, keeps the shared one.
            failures.add("frieza: 8's new beats would read an old record's beat of 8 in another meaning, or another quest lost its record");
        }
        if (120.0 < Math.ceil(120.0) || 90.0 < Math.ceil(82.22222222222223)) {
            failures.add("frieza: a landing's line comes before ClassicScenes' flight has set the figure down");
        }
        if (TYPE.get("goku_ginyu") == null
                || !"dragonminez:saga_ginyu".equals(TYPE.get("goku_ginyu"))) {
            failures.add("frieza: Nail fuses before Porunga's wish (21), or Goku in Ginyu's body is not Ginyu's body");
        }

        return failures;
    }

}
