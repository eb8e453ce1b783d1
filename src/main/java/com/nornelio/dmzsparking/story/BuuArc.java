/*
 * Directs one saga of the story mode on top of DragonMineZ's quests. PLAN lists, for each quest,
 * which figures take part and how each arrives and leaves. parse turns it into PLANNED, and at()
 * copies those parts into each scene before table() adds every scene's lines and staged takes
 * through the SuperScenes and SuperTakes builders, recording each cast figure in ONE_BODY. sites()
 * registers where each quest is met and lets waiting enemies stand there, while completed,
 * firstDown, firstEnded, handOver and nine react to fights as they end. roleOf and handOver read
 * ONE_BODY, which only at() fills, so table() must run before them; flow and selfTest read the
 * built scenes back against the plan.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.classic.ClassicTournament;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated, so
 * every call goes through the class itself.
 */
public final class BuuArc {
    /**
     * Prefix of every quest key in this saga: quest n is SAGA + n, for example "buu_saga:17". The
     * same string is looked up in SuperScenes.SAGAS to find the saga's index.
     */
    static final String SAGA = "buu_saga:";
    /**
     * Number of quests, walked as 1 to QUESTS by sites() and selfTest; selfTest also requires
     * SuperScenes.SIZES at this saga's index to equal it. Quest numbers are not played in numeric
     * order: 36 to 42 sit between the lower ones in PLAN.
     */
    static final int QUESTS = 42;

    /**
     * One line per figure per quest: quest number, figure id, Regie.Arrival name, Regie.Exit name,
     * then optionally '!' and a note that flow() prints as a DEVIATION. Both names must match enum
     * constants exactly and each line needs all four words, or building PLANNED throws while the
     * class initialises. Ids starting with "foe:" are the quest's enemy forms. Within one quest
     * the lines keep their order as cast order, and a quest with no lines gets an empty cast.
     */
    static final String PLAN = """
            1 foe:saga_goten PRESENT STAYS
            1 gohan_bu PRESENT RETREATS_HURT !Gohan walks off after the bout - DragonMineZ' own Gohan at the house is 36's partner, never two
            1 goten_bu PRESENT STAYS
            1 gohan_bu_ssj PRESENT RETREATS_HURT !Gohan's second bout in Super Saiyan (DragonMineZ' objective), then he walks off as above
            36 videl_bu PRESENT STAYS
            36 goten_bu PRESENT STAYS
            3 foe:saga_kid_trunks PRESENT STAYS
            3 vegeta_bu PRESENT STAYS
            3 trunks_bu PRESENT STAYS
            37 foe:saga_videl PRESENT STAYS
            10 goku_bu LANDS NEXT_SCENE
            10 vegeta_bu LANDS NEXT_SCENE
            10 gohan_bu LANDS NEXT_SCENE
            10 shin_bu LANDS NEXT_SCENE
            10 krillin_bu LANDS STAYS !turned to stone: they freeze where they stand (no DragonMineZ stone picture)
            10 piccolo_bu LANDS STAYS !turned to stone: they freeze where they stand (no DragonMineZ stone picture)
            10 kibito_bu LANDS STAYS_DOWN
            10 spopovich_bu LANDS PERISHES !the canon kills him inside the ship; here DragonMineZ' flash at the hatch, Yamu has no model
            10 dabura_bu WALKS_IN STAYS
            11 foe:saga_puipui PRESENT STAYS_DOWN
            11 goku_bu WALKS_IN NEXT_SCENE
            11 vegeta_bu WALKS_IN NEXT_SCENE
            11 gohan_bu WALKS_IN NEXT_SCENE
            11 shin_bu WALKS_IN NEXT_SCENE
            12 foe:saga_yakon PRESENT STAYS_DOWN
            12 goku_bu WALKS_IN NEXT_SCENE
            12 goku_bu_ssj PRESENT NEXT_SCENE
            12 vegeta_bu WALKS_IN NEXT_SCENE
            12 gohan_bu WALKS_IN NEXT_SCENE
            12 shin_bu WALKS_IN NEXT_SCENE
            13 foe:saga_dabura PRESENT RETREATS_HURT
            13 goku_bu WALKS_IN TELEPORTS_OFF !Babidi's magic takes him away - shown by DragonMineZ' Instant Transmission picture
            13 vegeta_bu WALKS_IN NEXT_SCENE
            13 vegeta_bu_majin PRESENT TELEPORTS_OFF !the Majin mark after the bout (DragonMineZ' change), Babidi's magic as Instant Transmission
            13 gohan_bu WALKS_IN NEXT_SCENE
            13 shin_bu WALKS_IN NEXT_SCENE
            14 foe:saga_buufat PRESENT FLIES_OFF
            14 babidi_bu PRESENT FLIES_OFF
            14 dabura_bu WALKS_IN PERISHES !made candy: DragonMineZ' flash, no candy picture
            14 gohan_bu_ssj WALKS_IN STAYS_DOWN
            14 shin_bu WALKS_IN STAYS
            14 kibito_bu WALKS_IN STAYS
            15 foe:saga_goku_end_ssj2 APPEARS STAYS_DOWN !Babidi's teleport has no DragonMineZ picture - Instant Transmission's
            15 vegeta_bu_majin APPEARS FLIES_OFF
            16 goku_bu_ssj2 PRESENT FLIES_OFF !lies through the scene, gets up at its end and flies off to the lookout
            16 vegeta_bu_majin LANDS PERISHES
            16 foe:saga_buufat LANDS FLIES_OFF
            16 babidi_bu LANDS RETREATS_HURT
            16 trunks_bu LANDS CARRIED_OFF !knocked out before the fight, not at half: they lie until nobody sees them (no carrying picture)
            16 goten_bu LANDS CARRIED_OFF !knocked out before the fight, not at half: they lie until nobody sees them (no carrying picture)
            16 piccolo_bu LANDS FLIES_OFF
            17 foe:saga_babidi LANDS PERISHES
            17 buufat_bu LANDS FLIES_OFF
            18 goku_bu TELEPORTS NEXT_SCENE
            18 goku_bu_ssj PRESENT NEXT_SCENE
            18 goku_bu_ssj2 PRESENT NEXT_SCENE
            18 foe:saga_goku_end_ssj3 PRESENT TELEPORTS_OFF
            19 goten_bu PRESENT STAYS
            19 trunks_bu PRESENT STAYS
            19 piccolo_bu PRESENT STAYS
            19 foe:saga_gotenks PRESENT NEXT_SCENE !the beach of Roshi's island, as DragonMineZ' quest asks - the canon trains on the lookout
            39 goten_bu PRESENT STAYS
            39 trunks_bu PRESENT STAYS
            39 piccolo_bu PRESENT STAYS
            39 foe:saga_gotenks_ssj PRESENT NEXT_SCENE
            20 satan_bu PRESENT STAYS
            20 buufat_bu PRESENT NEXT_SCENE !eaten as candy: DragonMineZ' flash; the gunmen and Bee have no model
            20 foe:saga_evilbuu APPEARS NEXT_SCENE
            20 superbuu_bu PRESENT FLIES_OFF
            21 foe:saga_krillin PRESENT STAYS
            21 a18_bu PRESENT STAYS
            22 piccolo_bu WALKS_IN NEXT_SCENE
            22 gotenks_bu_ssj3 WALKS_IN NEXT_SCENE
            22 foe:saga_superbuu WALKS_IN NEXT_SCENE !the hole in the air: DragonMineZ' blast and Instant Transmission picture, the door is not torn out
            23 foe:saga_gotenks_ssj3 LANDS NEXT_SCENE
            23 goten_bu PRESENT STAYS
            23 trunks_bu PRESENT STAYS
            24 gohan_bu PRESENT STAYS
            24 shin_bu PRESENT STAYS
            24 kibito_bu PRESENT STAYS
            40 foe:saga_gohan_end_ultimate PRESENT TELEPORTS_OFF
            40 shin_bu PRESENT STAYS
            40 kibito_bu PRESENT TELEPORTS_OFF
            25 foe:saga_superbuu PRESENT NEXT_SCENE
            25 piccolo_bu PRESENT NEXT_SCENE !absorbed after the fight, not at half: walks into Buu, gone in DragonMineZ' Instant Transmission picture
            25 gotenks_bu_ssj3 PRESENT NEXT_SCENE !absorbed after the fight, not at half (as Piccolo)
            25 gohan_bu_ult LANDS STAYS
            25 superbuu_bu_gotenks PRESENT NEXT_SCENE
            26 foe:saga_superbuu_gotenks PRESENT NEXT_SCENE
            26 gohan_bu_ult PRESENT NEXT_SCENE
            26 superbuu_bu_gohan PRESENT NEXT_SCENE
            27 foe:saga_superbuu_gohan PRESENT RETREATS_HURT
            27 goku_bu_ssj2 TELEPORTS NEXT_SCENE
            27 vegeta_bu LANDS NEXT_SCENE
            28 foe:saga_goku_end_ssj2 PRESENT NEXT_SCENE
            28 goku_bu_ssj3 PRESENT NEXT_SCENE
            28 vegeta_bu_ssj2 PRESENT NEXT_SCENE
            28 vegetto_bu PRESENT NEXT_SCENE !the Potara: DragonMineZ' fusion sound, the two in one flash
            41 foe:saga_vegetto_ssj PRESENT NEXT_SCENE
            41 goku_bu LANDS TELEPORTS_OFF
            41 vegeta_bu LANDS TELEPORTS_OFF
            41 gohan_bu_ult BROUGHT STAYS_DOWN
            41 goten_bu BROUGHT STAYS_DOWN
            41 trunks_bu BROUGHT STAYS_DOWN
            41 piccolo_bu BROUGHT STAYS_DOWN
            41 kidbuu_bu APPEARS NEXT_SCENE
            41 kibitokai_bu APPEARS TELEPORTS_OFF !Kibito Kai has no model: the Kaioshin's body stands in
            29 goku_bu BROUGHT STAYS
            29 vegeta_bu BROUGHT STAYS
            29 satan_bu BROUGHT STAYS !Dende and Bee are not set: Dende is DragonMineZ' master, Bee has no model
            29 kibitokai_bu TELEPORTS STAYS
            30 foe:saga_kidbuu APPEARS NEXT_SCENE
            30 goku_bu PRESENT NEXT_SCENE
            30 goku_bu_ssj3 PRESENT STAYS
            30 vegeta_bu PRESENT STAYS
            42 vegeta_bu PRESENT STAYS
            42 goku_bu PRESENT STAYS
            42 kibitokai_bu PRESENT STAYS
            31 foe:saga_goku_end_ssj3 PRESENT STAYS
            31 vegeta_bu PRESENT STAYS
            32 foe:saga_vegeta_end_ssj2 PRESENT STAYS
            32 goku_bu PRESENT STAYS
            33 foe:saga_buufat APPEARS STAYS
            33 satan_bu PRESENT STAYS
            33 goku_bu PRESENT STAYS
            34 foe:saga_kidbuu PRESENT PERISHES
            34 goku_bu PRESENT NEXT_SCENE
            34 goku_bu_ssj PRESENT STAYS
            34 vegeta_bu_ssj2 PRESENT STAYS_DOWN !Satan does not carry him off: he lies until nobody sees him
            34 buufat_bu PRESENT STAYS
            34 satan_bu PRESENT STAYS
            35 goku_bu BROUGHT STAYS
            35 vegeta_bu BROUGHT STAYS
            35 satan_bu BROUGHT STAYS
            35 buufat_bu BROUGHT STAYS
            35 kibitokai_bu TELEPORTS TELEPORTS_OFF
            35 shenron APPEARS TELEPORTS_OFF !Mira 14.11.2026: the world forgets Buu by Shenron's wish, months later (our wishless Shenron)
            """;

    /**
     * Not instantiable; all state lives in static fields.
     */
    private BuuArc() {
    }

    /**
     * Position of this saga in SuperScenes.SAGAS, or -1 when SAGA is not there, as List.indexOf
     * gives. at() hands this index to the scene function, and selfTest indexes SuperScenes.SIZES
     * with it, which throws for -1 before any message is added.
     */
    static int index() {
        return SuperScenes.SAGAS.indexOf(SAGA);
    }

    // --- The plan: every arrival and exit of every quest, written once ----------

    record Planned(String quest, String figure, Regie.Arrival arrival, Regie.Exit exit,
                   String deviation) { }

    /**
     * Reads plan text into records, one per non-blank line. Example: with prefix "buu_saga:" the
     * line "10 kibito_bu LANDS STAYS_DOWN" becomes quest "buu_saga:10", figure kibito_bu, arrival
     * LANDS, exit STAYS_DOWN and a null note. Words after the fourth are ignored.
     */
    static List<Planned> parse(String prefix, String text) {
        List<Planned> out = new ArrayList<>();
        // Splits on '\n' only, which is the line ending a text block produces; the empty tail
        // after the last plan line becomes an empty string that is skipped below.
        for (String raw : text.split("\n")) {
            String line = raw.strip();
            // Blank and whitespace-only lines yield no record; the self-test feeds one in to check
            // exactly this.
            if (line.isEmpty()) {
                continue;
            }
            // Only the first '!' starts the note, so a note may itself contain '!'. With no '!'
            // the whole line is read as words.
            int bang = line.indexOf('!');
            // Splitting on runs of whitespace tolerates aligned columns. A line with fewer than
            // four words makes the indexing below throw ArrayIndexOutOfBoundsException.
            String[] w = (bang < 0 ? line : line.substring(0, bang)).strip().split("\\s+");
            // valueOf throws IllegalArgumentException for a name that is not a constant, so a
            // misspelt arrival or exit stops parsing rather than falling back to a default.
            out.add(new Planned(prefix + w[0], w[1], Regie.Arrival.valueOf(w[2]),
                    Regie.Exit.valueOf(w[3]), bang < 0 ? null : line.substring(bang + 1).strip()));
        }
        // List.copyOf returns an unmodifiable list, so callers of parse cannot add to or alter
        // PLANNED.
        return List.copyOf(out);
    }

    /**
     * Parsed once when the class initialises. Every cast in table() and every plan check in
     * selfTest reads this list, so the text block is the one place arrivals and exits are written.
     */
    static final List<Planned> PLANNED = parse(SAGA, PLAN);

    /** The parts of one quest, as the engine's Regie wants them. */
    static Map<String, Regie.Part> castOf(List<Planned> plan, String quest) {
        // LinkedHashMap keeps plan order, so at() casts figures in the order PLAN lists them. If a
        // figure appeared twice for one quest, the later line's part would replace the earlier
        // one.
        Map<String, Regie.Part> out = new LinkedHashMap<>();
        for (Planned p : plan) {
            // Exact match on the full key, so "buu_saga:1" does not pick up the lines of
            // "buu_saga:10".
            if (p.quest().equals(quest)) {
                out.put(p.figure(), new Regie.Part(p.arrival(), p.exit()));
            }
        }
        // Empty when the quest has no plan lines, as for quests 2, 4, 5 to 9 and 38.
        return out;
    }

    /** Every figure cast in a scene of this saga. */
    static final Set<String> ONE_BODY = ConcurrentHashMap.newKeySet();

    /** DragonMineZ' enemies of each fight quest, in order. */
    static final Map<String, List<String>> ENEMIES = Map.ofEntries(
            Map.entry(SAGA + 1, List.of("dragonminez:saga_goten", "dragonminez:saga_gohan_end_ssj")),
            Map.entry(SAGA + 3, List.of("dragonminez:saga_kid_trunks", "dragonminez:saga_vegeta_end_ssj")),
            Map.entry(SAGA + 37, List.of("dragonminez:saga_videl")),
            Map.entry(SAGA + 11, List.of("dragonminez:saga_puipui")),
            Map.entry(SAGA + 12, List.of("dragonminez:saga_yakon")),
            Map.entry(SAGA + 13, List.of("dragonminez:saga_dabura")),
            Map.entry(SAGA + 14, List.of("dragonminez:saga_buufat")),
            Map.entry(SAGA + 15, List.of("dragonminez:saga_goku_end_ssj2", "dragonminez:saga_vegeta_majin")),
            Map.entry(SAGA + 16, List.of("dragonminez:saga_buufat")),
            Map.entry(SAGA + 17, List.of("dragonminez:saga_babidi")),
            Map.entry(SAGA + 18, List.of("dragonminez:saga_goku_end_ssj3")),
            Map.entry(SAGA + 19, List.of("dragonminez:saga_gotenks")),
            Map.entry(SAGA + 39, List.of("dragonminez:saga_gotenks_ssj")),
            Map.entry(SAGA + 20, List.of("dragonminez:saga_evilbuu")),
            Map.entry(SAGA + 21, List.of("dragonminez:saga_krillin", "dragonminez:saga_a18")),
            Map.entry(SAGA + 22, List.of("dragonminez:saga_superbuu")),
            Map.entry(SAGA + 23, List.of("dragonminez:saga_gotenks_ssj3")),
            Map.entry(SAGA + 40, List.of("dragonminez:saga_gohan_end_ultimate")),
            Map.entry(SAGA + 25, List.of("dragonminez:saga_superbuu")),
            Map.entry(SAGA + 26, List.of("dragonminez:saga_superbuu_gotenks")),
            Map.entry(SAGA + 27, List.of("dragonminez:saga_superbuu_gohan")),
            Map.entry(SAGA + 28, List.of("dragonminez:saga_goku_end_ssj2", "dragonminez:saga_vegeta_end_ssj2")),
            Map.entry(SAGA + 41, List.of("dragonminez:saga_vegetto_ssj")),
            Map.entry(SAGA + 30, List.of("dragonminez:saga_kidbuu")),
            Map.entry(SAGA + 31, List.of("dragonminez:saga_goku_end_ssj3")),
            Map.entry(SAGA + 32, List.of("dragonminez:saga_vegeta_end_ssj2")),
            Map.entry(SAGA + 33, List.of("dragonminez:saga_buufat")),
            Map.entry(SAGA + 34, List.of("dragonminez:saga_kidbuu")));

    /** What is said when the first of two enemies goes down. */
    static final Map<String, String[]> FIRST = Map.of(
            SAGA + 1, new String[]{"Goten", "Aww, I give! Gohan, it's your turn!"},
            SAGA + 3, new String[]{"Trunks", "Okay, okay - I give! Dad, you take him."},
            SAGA + 15, new String[]{"", "Vegeta's elbow comes down on Goku's neck from behind. Goku drops and stays down."},
            SAGA + 21, new String[]{"Krillin", "Okay, okay - I give! Your turn, 18."},
            SAGA + 28, new String[]{"Goku", "Ha... you've got it. Vegeta - your turn."});

    /**
     * Speaker and text of the two lines nine() plays after the ring fight of quest 9: row 0 for
     * shin_bu and row 1 for kibito_bu, keyed ".ring.1" and ".ring.2".
     */
    static final String[][] NINE = {
            {"Shin", "That one's ki was not his own. We follow him - and you will want to come too."},
            {"Kibito", "Quickly. They are flying toward Babidi."}
    };

    // --- The scenes ---------------------------------------------------------------

    private static SuperScenes.Scene at(BiFunction<Integer, Integer, SuperScenes.Scene> at, int n) {
        // The engine's function turns the pair (saga index, quest number) into that quest's scene;
        // everything else here only adds to the scene it returns.
        SuperScenes.Scene s = at.apply(index(), n);
        String quest = SAGA + n;
        // The cast comes from PLANNED rather than being written per scene, which is why selfTest
        // can compare each scene's cast with the plan line by line.
        Map<String, Regie.Part> cast = castOf(PLANNED, quest);
        // Each planned figure gets its arrival and exit on the scene before table() attaches any
        // lines or takes.
        cast.forEach((f, p) -> s.cast(f, p.arrival(), p.exit()));
        // ONE_BODY grows across all quests and is never cleared. roleOf and handOver read it, so
        // they only see cast figures once table() has run; calling at() again for the same quest
        // adds nothing new, since it is a set.
        ONE_BODY.addAll(cast.keySet());
        // Returned so table() can chain the scene's builder calls.
        return s;
    }

    /**
     * Like at(), but also marks the scene as waiting for its fight and sets its end from
     * BuuScenes.endFor. selfTest compares the scene's end with endFor by reference, and rules()
     * reports a staged scene that does not wait or lacks its opening or its ending.
     */
    private static SuperScenes.Scene fight(BiFunction<Integer, Integer, SuperScenes.Scene> at, int n) {
        SuperScenes.Scene s = at(at, n);
        return s.waits().end(BuuScenes.endFor(SAGA + n));
    }

    /** Directs the saga's quests: the cast, lines and takes of each scene. */
    static void table(BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        // Quests without lines of ours still get their cast.
        for (int n : new int[]{2, 4, 38, 5, 6, 7, 8, 9}) {
            // None of these quests has a PLAN line, so their cast stays empty. Each one still gets
            // its scene from the at function, and selfTest reports any quest from 1 to 42 without
            // a scene.
            at(at, n);
        }
        // 1: Goten and Gohan train at the house.
        fight(at, 1)
                .allies()
                .gather("", "Seven years of peace. Goten bounces on his toes in the grass; Gohan stretches beside him.",
                        "Gohan", "Training, not a fight - whoever has had enough says so.",
                        "Goten", "Me first! Me first!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_goten", 0, 0),
                                SuperTakes.set("gohan_bu", 3.5, 1)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("gohan_bu", 3, 2.5)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("foe:saga_goten", 0, 1.5)))
                .down("Gohan", "Okay - that's enough. You're good.")
                .ends("Gohan", "That's enough - you're good. Really good. I'll see you around the house.",
                        "", "Goten flops down in the grass, grinning.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("gohan_bu_ssj", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.set("goten_bu", 3, 2),
                                SuperTakes.lie("goten_bu")));

        // 36: Gohan teaches Videl to fly by the house.
        at(at, 36)
                .open("", "Gohan is teaching Videl to fly in the meadow by the house. Goten floats above them, showing off.",
                        "Videl", "Like this? ...Whoa - I'm off the ground!",
                        "Goten", "Videl's flying! Now you - gather your ki under you, and don't push it.",
                        "Videl", "Go on, talk to Gohan once you're up. He'll tell you if you've got it.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("videl_bu", -2, -2),
                                SuperTakes.set("goten_bu", 2, -2)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.fly("videl_bu", -2, -2, 2)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.fly("goten_bu", 2, -1, 2)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.go("videl_bu", -2, -1),
                                SuperTakes.go("goten_bu", 2, -1)));
        // 3: Trunks' bout on the lawn, Vegeta watching.
        fight(at, 3)
                .gather("Vegeta", "Trunks, don't hold back. And you - show me the tournament won't embarrass us.",
                        "Trunks", "Training means nobody really gets hurt, right?",
                        "Vegeta", "Hmph. We'll see.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_kid_trunks", 0, 0),
                                SuperTakes.set("vegeta_bu", 3.5, -1)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("foe:saga_kid_trunks", 0, 1.5)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("vegeta_bu", 4, -2)))
                .down("Vegeta", "Enough.")
                .ends("Vegeta", "Enough. You'll do.", ""
                        , "Trunks drops into the grass, out of breath and grinning.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("vegeta_bu", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.set("trunks_bu", 3, 2),
                                SuperTakes.lie("trunks_bu")));
        // 37: Videl in the preliminaries.
        fight(at, 37)
                .gather("", "The preliminaries. Videl waits at the edge of the hall, arms crossed.",
                        "Videl", "You're the one who came with Gohan? Show me you belong in the finals.",
                        "Videl", "And don't go easy on me. I'll know.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_videl", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("foe:saga_videl", 0, 2)),
                        SuperTakes.take(SuperTakes.says(2)))
                .ends("Videl", "...Not bad. See you in the finals.",
                        "", "Videl stays at the edge of the hall and watches the next bout.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_videl", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1)));

        // 10: the hatch of Babidi's ship.
        at(at, 10).ends("", "Spopovich comes down before the hatch of a buried ship. Your friends land on the ridge behind you.",
                        "Shin", "Babidi - son of Bibidi, who made Majin Buu. He is inside.",
                        "", "The hatch opens. A demon in a cape steps out - Dabura.",
                        "Spopovich", "Master Babidi, we brought the energy-",
                        "", "A word from inside the ship - and Spopovich is gone.",
                        "", "Dabura strikes Kibito down before anyone can move.",
                        "", "Dabura spits. Krillin and Piccolo freeze where they stand - turned to stone.",
                        "Shin", "We go down. Level by level - and we stop him before Buu wakes.")
                .closing(SuperTakes.take(SuperTakes.says(0),
                                SuperTakes.setHigh("spopovich_bu", 0, -2, 12), SuperTakes.fly("spopovich_bu", 0, -2, 0),
                                SuperTakes.setHigh("goku_bu", -4, 6, 12), SuperTakes.fly("goku_bu", -4, 6, 0),
                                SuperTakes.setHigh("vegeta_bu", -2, 7, 12), SuperTakes.fly("vegeta_bu", -2, 7, 0),
                                SuperTakes.setHigh("gohan_bu", 0, 7, 12), SuperTakes.fly("gohan_bu", 0, 7, 0),
                                SuperTakes.setHigh("krillin_bu", 2, 7, 12), SuperTakes.fly("krillin_bu", 2, 7, 0),
                                SuperTakes.setHigh("piccolo_bu", 4, 6, 12), SuperTakes.fly("piccolo_bu", 4, 6, 0),
                                SuperTakes.setHigh("shin_bu", 1, 4.5, 12), SuperTakes.fly("shin_bu", 1, 4.5, 0),
                                SuperTakes.setHigh("kibito_bu", 2.5, 4, 12), SuperTakes.fly("kibito_bu", 2.5, 4, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("shin_bu", 1, 3)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.set("dabura_bu", 0, -7),
                                SuperTakes.go("dabura_bu", 0, -4)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.go("spopovich_bu", 0, -3)),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.perish("spopovich_bu")),
                        SuperTakes.take(SuperTakes.says(5), SuperTakes.lie("kibito_bu")),
                        SuperTakes.take(SuperTakes.says(6)),
                        SuperTakes.take(SuperTakes.says(7), SuperTakes.go("goku_bu", -1, -3),
                                SuperTakes.go("vegeta_bu", 0, -3), SuperTakes.go("gohan_bu", 1, -3),
                                SuperTakes.go("shin_bu", 2, -3)));

        // 11: the first level, Pui Pui.
        fight(at, 11)
                .allies("vegeta_bu").fighter("vegeta_bu")
                .gather("", "The shaft ends in a domed hall. A voice fills it from everywhere at once.",
                        "Babidi (voice)", "Pui Pui! Their energy - for Buu's ball!",
                        "Vegeta", "Watch closely, Kaioshin.",
                        "Pui Pui", "Hah! Another one for the collection!")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goku_bu", -3, 9),
                                SuperTakes.set("vegeta_bu", -1, 9), SuperTakes.set("gohan_bu", 1, 9),
                                SuperTakes.set("shin_bu", 3, 9)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("goku_bu", -3, 6),
                                SuperTakes.go("vegeta_bu", -1, 6), SuperTakes.go("gohan_bu", 1, 6),
                                SuperTakes.go("shin_bu", 3, 6)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("vegeta_bu", -1, 4)),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Pui Pui", "No... Master Babidi...!")
                .ends("", "Pui Pui goes down and stays down.",
                        "Shin", "The next shaft is open. Down - quickly.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_puipui", 0, 0),
                                SuperTakes.lie("foe:saga_puipui")),
                        SuperTakes.take(SuperTakes.says(1)));

        // 12: the second level, Yakon.
        fight(at, 12)
                .allies("goku_bu").fighter("goku_bu")
                .gather("", "The second level. The light dims - something large licks its lips in the dark.",
                        "Goku", "Yakon, huh? You take him. I'll back you up.",
                        "Yakon", "Fresh light... and fresh meat.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goku_bu", -2, 9),
                                SuperTakes.set("vegeta_bu", 0, 9), SuperTakes.set("gohan_bu", 2, 9),
                                SuperTakes.set("shin_bu", 4, 9)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("goku_bu", -1, 4)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("vegeta_bu", 0, 7),
                                SuperTakes.go("gohan_bu", 2, 7), SuperTakes.go("shin_bu", 4, 7)))
                .turn(0.90, "goku_bu_ssj", false, "", "Goku's hair flares gold - Yakon opens his mouth wide for the light.")
                .down("Yakon", "Too... much... light...")
                .ends("", "Yakon bursts from the inside and falls.",
                        "Goku", "He ate more than he could handle. Down we go.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_yakon", 0, 0),
                                SuperTakes.lie("foe:saga_yakon")),
                        SuperTakes.take(SuperTakes.says(1)));

        // 13: the third level, Dabura; Vegeta takes Babidi's mark.
        fight(at, 13)
                .allies("gohan_bu").fighter("gohan_bu")
                .gather("", "A demon in a cape waits on the third level, his sword on his shoulder - Dabura.",
                        "Gohan", "Dad, Vegeta - leave this one to me.",
                        "Shin", "Careful - his spit turns flesh to stone.",
                        "Dabura", "The Kaioshin's little helpers. How sweet.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goku_bu", -3, 9),
                                SuperTakes.set("vegeta_bu", -1, 9), SuperTakes.set("gohan_bu", 1, 9),
                                SuperTakes.set("shin_bu", 3, 9)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("gohan_bu", 1, 4)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3)))
                .half("", "Vegeta stops watching the fight. His fists are shaking.",
                        "Babidi (voice)", "Such darkness in this one... I'll take it!")
                .down("Dabura", "Babidi calls me back? ...Very well.")
                .ends("", "Dabura steps back toward the shaft.",
                        "", "A black M burns onto Vegeta's forehead. He is laughing.",
                        "Vegeta", "Kakarot. You and me - now. Babidi, take us somewhere with room!",
                        "", "Babidi's magic takes Vegeta and Goku out of the ship.",
                        "Shin", "Gohan - with me. Buu's ball is in the great hall below.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_dabura", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("vegeta_bu", "vegeta_bu_majin")),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.off("vegeta_bu_majin"),
                                SuperTakes.off("goku_bu")),
                        SuperTakes.take(SuperTakes.says(4)));

        // 14: the great hall, where Buu wakes.
        fight(at, 14)
                .allies("gohan_bu_ssj").fighter("gohan_bu_ssj").fallsAtHalf("gohan_bu_ssj")
                .gather("", "The great hall. Babidi stands before a cracked ball - pink steam pours out, and something round stretches and giggles.",
                        "Babidi", "Buu! Show them what you are!",
                        "", "Dabura comes in from the side and bows to Babidi.",
                        "Buu", "Buu no like horns. Buu make you candy!",
                        "Shin", "He must not leave this ship. Now!")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("babidi_bu", -3, -2),
                                SuperTakes.set("gohan_bu_ssj", -1, 8), SuperTakes.set("shin_bu", 2, 8)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.set("dabura_bu", 7, -4),
                                SuperTakes.go("dabura_bu", 3, -1)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.perish("dabura_bu")),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.go("gohan_bu_ssj", -1, 4)))
                .half("", "Buu swats Gohan across the hall. He hits the wall and does not get up.")
                .down("Buu", "Buu bored. Babidi, Buu want to go out!")
                .ends("Babidi", "Yes, yes - out we go! The world is waiting, Buu!",
                        "", "Buu and Babidi rise straight up the open shaft and are gone.",
                        "", "Shin sinks to his knees, his strength spent.",
                        "", "Kibito comes down the shaft and lays his hands on Shin. The wounds close.",
                        "Kibito", "Hold on to me. I will take you all out of here.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_buufat", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.fly("foe:saga_buufat", 0, 0, 24),
                                SuperTakes.fly("babidi_bu", -3, -2, 24)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.kneel("shin_bu")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.set("kibito_bu", 1, 10),
                                SuperTakes.go("kibito_bu", 1, 6), SuperTakes.up("shin_bu")),
                        SuperTakes.take(SuperTakes.says(4)));

        // 15 and 16: the rocky waste, Goku against Majin Vegeta and then Vegeta's end.
        fight(at, 15)
                .gather("", "A rocky waste. Out of nowhere, Goku and Majin Vegeta stand among the rocks.",
                        "Goku", "Stay out of this. Vegeta wanted this fight - you'll have to go through me first.",
                        "Vegeta", "Get rid of the pest, Kakarot. Then it's us.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_goku_end_ssj2", 0, 0),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "foe:saga_goku_end_ssj2"),
                                SuperTakes.set("vegeta_bu_majin", 4, -3),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "vegeta_bu_majin")),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("foe:saga_goku_end_ssj2", 0, 2)),
                        SuperTakes.take(SuperTakes.says(2)))
                .down("Vegeta", "That's enough. My turn.")
                .ends("Vegeta", "You'll do. But Buu is mine - stay out of my way.",
                        "", "Majin Vegeta rises into the sky toward Buu's ki.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("vegeta_bu_majin", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.fly("vegeta_bu_majin", 0, 0, 12)));

        // In the quest 16 fight, says(2, 3) puts two lines in one take, lasting 30 + 2 × 50 + 30 =
        // 160 ticks by flow()'s timing. goku_bu_ssj2 is first set on the ground and laid down,
        // matching its PRESENT arrival; selfTest copies this scene, recasts that figure as LANDS
        // and expects rules() to object to the ground-level first set. trunks_bu and goten_bu are
        // laid in the fifth take, before the fight, as their plan notes say.
        fight(at, 16)
                .allies("vegeta_bu_majin").fighter("vegeta_bu_majin")
                .gather("", "Goku lies among the rocks. Buu comes down out of the sky, Babidi with him.",
                        "", "Trunks, Goten and Piccolo come down beside you.",
                        "Vegeta", "He's mine. Trunks, Goten - back. You too, Piccolo.",
                        "Babidi", "Traitor! Buu - squash him!",
                        "Vegeta", "Trunks... take care of your mother.",
                        "", "Two quick blows - Trunks and Goten drop.",
                        "Piccolo", "...I understand. I'll look after them.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goku_bu_ssj2", 6, 4),
                                SuperTakes.lie("goku_bu_ssj2"),
                                SuperTakes.setHigh("foe:saga_buufat", 0, -6, 12), SuperTakes.fly("foe:saga_buufat", 0, 0, 0),
                                SuperTakes.setHigh("babidi_bu", 2, -6, 12), SuperTakes.fly("babidi_bu", 2, 0.5, 0),
                                SuperTakes.setHigh("vegeta_bu_majin", 1, 9, 12), SuperTakes.fly("vegeta_bu_majin", 1, 5, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("trunks_bu", -3, 9, 12), SuperTakes.fly("trunks_bu", -3, 8, 0),
                                SuperTakes.setHigh("goten_bu", -1.5, 9, 12), SuperTakes.fly("goten_bu", -1.5, 8, 0),
                                SuperTakes.setHigh("piccolo_bu", -5, 9, 12), SuperTakes.fly("piccolo_bu", -5, 8, 0)),
                        SuperTakes.take(SuperTakes.says(2, 3)),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.go("vegeta_bu_majin", -2, 6.5)),
                        SuperTakes.take(SuperTakes.says(5), SuperTakes.lie("trunks_bu"), SuperTakes.lie("goten_bu")),
                        SuperTakes.take(SuperTakes.says(6), SuperTakes.go("piccolo_bu", -3.5, 7.5)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("vegeta_bu_majin", 1, 4)))
                .down("Vegeta", "Buu... I'll take you with me.")
                .ends("Vegeta", "Everything I have - for my son. For you, Bulma.",
                        "", "Vegeta's ki explodes outward. When the light fades, nothing of him is left.",
                        "", "Pink scraps crawl together among the rocks. Buu stands up again, laughing.",
                        "Babidi", "H-he survived?! Buu, come - let's go!",
                        "", "Goku stirs, sits up, and stares at where Vegeta stood.",
                        "Goku", "Vegeta... Piccolo, get the boys to the lookout. I'll follow.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.fx(SuperTakes.Fx.AURA, "vegeta_bu_majin")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.fx(SuperTakes.Fx.BURST, "vegeta_bu_majin"),
                                SuperTakes.perish("vegeta_bu_majin")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.set("foe:saga_buufat", 0, 0),
                                SuperTakes.fx(SuperTakes.Fx.GROW, "foe:saga_buufat")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.to("babidi_bu", "foe:saga_buufat")),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.up("goku_bu_ssj2")),
                        SuperTakes.take(SuperTakes.says(5)));

        // 17: Babidi alone, and his end.
        fight(at, 17)
                .gather("", "Buu sets Babidi down among the rocks and wanders off to eat.",
                        "Babidi", "You again? Buu is busy eating - I'll squash you myself!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.setHigh("foe:saga_babidi", 0, -4, 12),
                                SuperTakes.setHigh("buufat_bu", 1.5, -4, 12)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.fly("foe:saga_babidi", 0, 0, 0),
                                SuperTakes.fly("buufat_bu", 1.5, -0.5, 0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.go("buufat_bu", 7, -6)),
                        SuperTakes.take(SuperTakes.says(1)))
                .down("Babidi", "Buu! BUU! Come here!")
                .ends("", "Buu waddles up behind Babidi, still chewing.",
                        "Babidi", "Don't just stand there - kill this one, or I'll seal you back in your ball!",
                        "", "Buu's hand comes down. Babidi is gone.",
                        "Buu", "Buu no like threats. Buu go play now.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_babidi", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.to("buufat_bu", "foe:saga_babidi")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.perish("foe:saga_babidi")),
                        SuperTakes.take(SuperTakes.says(3)));

        // 18: Goku shows his forms up to Super Saiyan 3.
        fight(at, 18)
                .gather("Goku", "Buu has to beat this. Watch closely.",
                        "", "Super Saiyan.", "", "Super Saiyan 2.",
                        "", "The ground shakes. Goku's hair falls past his waist - Super Saiyan 3.",
                        "Goku", "It eats my time here fast. Use it - come at me!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_bu", 0, 0),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "goku_bu")),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("goku_bu", "goku_bu_ssj")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.swap("goku_bu_ssj", "goku_bu_ssj2")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.swap("goku_bu_ssj2", "foe:saga_goku_end_ssj3")),
                        SuperTakes.take(SuperTakes.says(4)))
                .down("Goku", "Okay, okay - that's it!")
                .ends("Goku", "Phew... that form burns through my day like nothing.",
                        "Goku", "I'll teach the boys the fusion. See you later!")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_goku_end_ssj3", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1)));

        // 19 and 39: the fusion, on the beach of Roshi's island.
        fight(at, 19)
                .gather("", "On the beach Goten and Trunks walk to their marks. Piccolo watches with his arms folded.",
                        "Goten", "Fuuu...", "Trunks", "...sion... HA!", "Gotenks", "The great Gotenks is here! You're my warm-up.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goten_bu", -2.5, 2), SuperTakes.set("trunks_bu", 2.5, 2),
                                SuperTakes.set("piccolo_bu", 6, 6)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("goten_bu", -1, 0), SuperTakes.go("trunks_bu", 1, 0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.fx(SuperTakes.Fx.POTARA, "goten_bu"),
                                SuperTakes.swap("goten_bu", "foe:saga_gotenks"), SuperTakes.off("trunks_bu")),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Gotenks", "Hey! Time out - something's wrong!")
                .ends("", "With a puff the fusion runs out. Goten and Trunks tumble into the sand.",
                        "Piccolo", "Thirty minutes. Again, until it is perfect.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goten_bu", -1, 0), SuperTakes.set("trunks_bu", 1, 0),
                                SuperTakes.fx(SuperTakes.Fx.POTARA, "goten_bu")),
                        SuperTakes.take(SuperTakes.says(1)));
        // The second fusion bout. goten_bu is swapped into foe:saga_gotenks_ssj and trunks_bu is
        // taken off in the same take, so one body stands for the fused pair; the closing sets both
        // boys back on their marks. Unlike quest 19 this scene has no down() line.
        fight(at, 39)
                .gather("", "A second try - clean this time. Fingertips meet.",
                        "Gotenks", "Rule one: no going easy. Rule two: I win!",
                        "Piccolo", "Fight him. Find out how long the fusion holds.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("goten_bu", -1, 0), SuperTakes.set("trunks_bu", 1, 0),
                                SuperTakes.set("piccolo_bu", 6, 6)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.fx(SuperTakes.Fx.POTARA, "goten_bu"),
                                SuperTakes.swap("goten_bu", "foe:saga_gotenks_ssj"), SuperTakes.off("trunks_bu")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2)))
                .ends("", "The fusion runs out - Goten and Trunks sit in the sand, laughing.",
                        "Piccolo", "Better. Again.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goten_bu", -1, 0), SuperTakes.set("trunks_bu", 1, 0)),
                        SuperTakes.take(SuperTakes.says(1)));

        // 20: Evil Buu steps out of the good one and turns him into Super Buu.
        fight(at, 20)
                .gather("", "Satan and Buu sit in front of the house in the evening light.",
                        "Satan", "Buu, you know... you're the best friend I ever had.",
                        "", "A shot rings out from the trees. Satan falls.",
                        "", "Buu lays his hands on Satan and heals him. Then the steam comes - more and more of it.",
                        "", "Out of the steam steps a second Buu - grey, thin and grinning.",
                        "", "The grey Buu strikes the good one down.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("satan_bu", -2, 1), SuperTakes.set("buufat_bu", 0, 1)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.lie("satan_bu")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.up("satan_bu"),
                                SuperTakes.fx(SuperTakes.Fx.AURA, "buufat_bu")),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.set("foe:saga_evilbuu", 2, -1)),
                        SuperTakes.take(SuperTakes.says(5), SuperTakes.lie("buufat_bu"),
                                SuperTakes.go("foe:saga_evilbuu", 0, 0)))
                .down("Evil Buu", "Hehehe... enough play.")
                .ends("", "The grey Buu turns his beam on the fat one - and eats what is left.",
                        "", "Pink smoke. When it clears, a new Buu stands there - tall, lean, deadly.",
                        "Super Buu", "Hmm. Better. Now - where are the strong ones?",
                        "Satan", "B-Buu...")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_evilbuu", 0, 0),
                                SuperTakes.perish("buufat_bu")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("foe:saga_evilbuu", "superbuu_bu")),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3)));

        // 21: Krillin and 18 keep watch.
        fight(at, 21)
                .gather("Krillin", "Buu's out there and we're the last line here. 18 watches first.",
                        "Android 18", "Don't hurt him too much. That's my job.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_krillin", 0, 0),
                                SuperTakes.set("a18_bu", 3.5, -1)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("a18_bu", 4, -2)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_krillin", 0, 1.5)))
                .down("Android 18", "Fine. Enough.")
                .ends("Android 18", "You're good. Don't let it go to your head.",
                        "Krillin", "Told you! Now let's hope Goten and Trunks pull off that fusion.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("a18_bu", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1)));

        // 22: the Time Chamber.
        fight(at, 22)
                .gather("", "White, endless, heavy. The air is thin, and the gravity pulls at every step.",
                        "", "Piccolo blasts the only door to pieces behind him.",
                        "Piccolo", "Locked in with the strongest. Wear him down.",
                        "Super Buu", "No door? Buu doesn't need a door.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("piccolo_bu", -3, 12),
                                SuperTakes.set("gotenks_bu_ssj3", 3, 12), SuperTakes.set("foe:saga_superbuu", 0, 12),
                                SuperTakes.go("piccolo_bu", -4, 8), SuperTakes.go("gotenks_bu_ssj3", 4, 8),
                                SuperTakes.go("foe:saga_superbuu", 0, 6)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.fx(SuperTakes.Fx.BURST, 0, 14)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("foe:saga_superbuu", 0, 0)),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Super Buu", "GRAAAAH!")
                .ends("", "Super Buu screams. The air itself tears open.",
                        "", "He steps through the tear and is gone. Piccolo and Gotenks dive after him.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_superbuu", 0, 0),
                                SuperTakes.fx(SuperTakes.Fx.BURST, 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.off("foe:saga_superbuu"),
                                SuperTakes.off("piccolo_bu"), SuperTakes.off("gotenks_bu_ssj3")));

        // The enemy form starts raised 12 above its mark and flies down to it, because the plan
        // has it LANDS and rules() flags a LANDS figure whose first step is a set at ground
        // height. In the closing, the fused form is taken off in the same take that sets goten_bu
        // and trunks_bu, so the fusion and the two boys are never shown together.
        fight(at, 23)
                .gather("", "Gotenks comes down out of the sky, back from the Time Chamber.",
                        "Gotenks", "Super Saiyan 3! You first, then Buu - for practice!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.setHigh("foe:saga_gotenks_ssj3", 0, -3, 12)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.fly("foe:saga_gotenks_ssj3", 0, 0, 0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_gotenks_ssj3", 0, 1.5)))
                .down("Gotenks", "Wait, wait - what's happening?")
                .ends("", "The fusion runs out mid-pose. Goten and Trunks drop to the ground.",
                        "Trunks", "Aw, come on! Thirty minutes already?")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_gotenks_ssj3", 0, 0),
                                SuperTakes.fx(SuperTakes.Fx.POTARA, "foe:saga_gotenks_ssj3")),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.off("foe:saga_gotenks_ssj3"),
                                SuperTakes.set("goten_bu", -1, 0), SuperTakes.set("trunks_bu", 1, 0)),
                        SuperTakes.take(SuperTakes.says(1)));

        // 24: Gohan pulls the Z Sword.
        at(at, 24)
                .open("", "Green hills under a pale sky. A sword stands in a rock - the Z Sword.",
                        "Shin", "No Kai has ever pulled it out.",
                        "", "Gohan walks to the rock, grips the hilt - and pulls.",
                        "Gohan", "It's out! ...It's heavy. Find the shards and the sword - the old one at the pillar will know the rest.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("gohan_bu", -2, 4), SuperTakes.set("shin_bu", 1.5, 5),
                                SuperTakes.set("kibito_bu", 3, 5)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("gohan_bu", 0, 1)),
                        SuperTakes.take(SuperTakes.says(3)));

        // 40: the ultimate Gohan tries his power, and Kibito takes him to Earth.
        fight(at, 40)
                .gather("", "Gohan stands perfectly still. No gold in his hair - and the grass bends away from him.",
                        "Gohan", "I need to know what this feels like in a real fight.",
                        "Shin", "Not a Super Saiyan... and stronger than any of them.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_gohan_end_ultimate", 0, 0),
                                SuperTakes.set("shin_bu", 3.5, 3), SuperTakes.set("kibito_bu", 5, 2)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2)))
                .ends("Gohan", "Thanks. Now I know. Kibito - take me to Earth.", "Kibito", "Hold on to me.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_gohan_end_ultimate", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("kibito_bu", 1.5, 0.5)));

        // 25 and 26: Gohan against Super Buu, who absorbs Piccolo, Gotenks and then Gohan.
        fight(at, 25)
                .allies("gohan_bu_ult").fighter("gohan_bu_ult")
                .gather("", "Super Buu stands among the rocks. Piccolo and Gotenks keep their distance.",
                        "", "Gohan comes down beside you - calm, and terribly strong.",
                        "Gohan", "Piccolo, Gotenks - back. We'll do this.",
                        "Super Buu", "Gohan lives? ...Interesting.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_superbuu", 0, 0), SuperTakes.set("piccolo_bu", -4, 5),
                                SuperTakes.set("gotenks_bu_ssj3", -2, 6)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("gohan_bu_ult", 2, 9, 12), SuperTakes.fly("gohan_bu_ult", 2, 5, 0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("piccolo_bu", -6, 8), SuperTakes.go("gotenks_bu_ssj3", -4, 9)),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Super Buu", "Hehehe... You're strong. But I have an idea.")
                .ends("", "A pink scrap tears off Buu and shoots toward Piccolo and Gotenks.",
                        "", "It wraps around them and pulls them into Buu's body.",
                        "Super Buu", "Gotenks' power... and Piccolo's head. Now try me!")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_superbuu", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.to("piccolo_bu", "foe:saga_superbuu"),
                                SuperTakes.to("gotenks_bu_ssj3", "foe:saga_superbuu")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.off("piccolo_bu"), SuperTakes.off("gotenks_bu_ssj3")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.swap("foe:saga_superbuu", "superbuu_bu_gotenks")));
        // gohan_bu_ult fights beside the player and is removed in the closing: to() toward the
        // enemy and off() share one take. The next take swaps the enemy form for
        // superbuu_bu_gohan, which the plan lists for this quest as PRESENT with exit NEXT_SCENE.
        fight(at, 26)
                .allies("gohan_bu_ult").fighter("gohan_bu_ult")
                .gather("Super Buu", "Gotenks' tricks, my body. Hit me all you like - you only hit them.",
                        "Gohan", "They're safe as long as he lives. Wear him down!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_superbuu_gotenks", 0, 0),
                                SuperTakes.set("gohan_bu_ult", 2, 5)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("gohan_bu_ult", 1.5, 4)),
                        SuperTakes.take(SuperTakes.says()))
                .down("Super Buu", "Enough. Gohan - you're the piece I'm missing.")
                .ends("Super Buu", "You're the last piece I need, Gohan.",
                        "", "Buu's body splits open and swallows Gohan whole.",
                        "Super Buu", "Hahaha! Now THIS is power!")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_superbuu_gotenks", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.to("gohan_bu_ult", "foe:saga_superbuu_gotenks"), SuperTakes.off("gohan_bu_ult")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.swap("foe:saga_superbuu_gotenks", "superbuu_bu_gohan")));
        // 27: Goku comes back; Vegeta joins at half.
        fight(at, 27)
                .allies("goku_bu_ssj2", "vegeta_bu").fighter("goku_bu_ssj2").joins("vegeta_bu")
                .gather("", "A flicker of Instant Transmission - Goku stands beside you, a halo over his head.",
                        "Goku", "Sorry it took a while. Vegeta's coming too.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_superbuu_gohan", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goku_bu_ssj2", 2, 5),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "goku_bu_ssj2")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("goku_bu_ssj2", 1.5, 4)))
                .half("", "Vegeta comes down out of the sky, a halo over his head too.",
                        "Vegeta", "Earrings? Fuse with you? Never, Kakarot.")
                .down("Super Buu", "Hehehe... argue a little longer, you two.")
                .ends("", "Buu grins, turns his back and floats off a little way to wait.",
                        "Goku", "Vegeta - before we go in there, one round against our friend here. I need to know.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_superbuu_gohan", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1)));
        // 28: Goku and Vegeta test themselves, then fuse with the Potara.
        fight(at, 28)
                .gather("", "Before the rescue, Goku and Vegeta give it everything - against you.",
                        "Goku", "Me first. Hold nothing back.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_goku_end_ssj2", 0, 0),
                                SuperTakes.set("vegeta_bu_ssj2", 3.5, -1)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("foe:saga_goku_end_ssj2", 0, 1.5)),
                        SuperTakes.take(SuperTakes.says()))
                .down("Vegeta", "Hmph. Enough.")
                .ends("Vegeta", "Fine. ...Kakarot. Give me that earring.",
                        "", "Goku and Vegeta stand side by side. Each puts on one Potara.",
                        "", "Light. Where two stood, one stands - Vegetto.",
                        "Vegetto", "Now then. Buu won't know what hit him.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("vegeta_bu_ssj2", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.to("goku_bu_ssj3", "vegeta_bu_ssj2")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.fx(SuperTakes.Fx.POTARA, "vegeta_bu_ssj2"),
                                SuperTakes.off("goku_bu_ssj3"), SuperTakes.swap("vegeta_bu_ssj2", "vegetto_bu")),
                        SuperTakes.take(SuperTakes.says(3)));
        // foe:saga_vegetto_ssj's bout, with no down() line. In the closing goku_bu and vegeta_bu
        // start raised and fly down, as LANDS figures, while gohan_bu_ult, goten_bu, trunks_bu and
        // piccolo_bu are set and laid in the same take. Those lie steps are what keep rules() from
        // reporting their STAYS_DOWN exit as never falling. The last take removes goku_bu,
        // vegeta_bu and kibitokai_bu, the three the plan sends off with TELEPORTS_OFF.
        fight(at, 41)
                .gather("", "One body, two voices - Vegetto.",
                        "Vegetto", "I'll only use half my power. Maybe.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_vegetto_ssj", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_vegetto_ssj", 0, 1.5)))
                .ends("", "Vegetto lets Buu swallow him - on purpose. Inside, the fusion comes apart.",
                        "", "Goku and Vegeta come down out of the sky with Gohan, Goten, Trunks and Piccolo. The four lie still.",
                        "", "Buu shrinks, screaming - Kid Buu, the first and worst of them.",
                        "", "Kibito Kai appears beside Goku and Vegeta and takes them away. The four on the ground stay where they lie.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_vegetto_ssj", 0, 0)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.off("foe:saga_vegetto_ssj")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("goku_bu", -2, 4, 12), SuperTakes.fly("goku_bu", -2, 4, 0),
                                SuperTakes.setHigh("vegeta_bu", 2, 4, 12), SuperTakes.fly("vegeta_bu", 2, 4, 0),
                                SuperTakes.set("gohan_bu_ult", -3, 2), SuperTakes.lie("gohan_bu_ult"),
                                SuperTakes.set("goten_bu", -1, 2), SuperTakes.lie("goten_bu"),
                                SuperTakes.set("trunks_bu", 1, 2), SuperTakes.lie("trunks_bu"),
                                SuperTakes.set("piccolo_bu", 3, 2), SuperTakes.lie("piccolo_bu")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.set("kidbuu_bu", 0, -8),
                                SuperTakes.fx(SuperTakes.Fx.BURST, 0, -8)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.set("kibitokai_bu", 0, 5),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "kibitokai_bu")),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.off("goku_bu"),
                                SuperTakes.off("vegeta_bu"), SuperTakes.off("kibitokai_bu")));

        // 29: Kibito Kai brings them to the Sacred World of the Kais.
        at(at, 29)
                .ends("", "The Sacred World of the Kais. Kibito Kai sets everyone down on the grass.",
                        "Satan", "Wh-where's the Earth? ...Where's my Buu?",
                        "Kibito Kai", "Kid Buu destroyed it. Everyone on it is gone.",
                        "Goku", "Then we stop him here. He'll come after us - he can feel us.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("kibitokai_bu", 0, 4),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "kibitokai_bu"),
                                SuperTakes.set("goku_bu", -2, 2), SuperTakes.set("vegeta_bu", 2, 2),
                                SuperTakes.set("satan_bu", -1, 0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("kibitokai_bu", 0, 1.5)),
                        SuperTakes.take(SuperTakes.says(3)));
        // goku_bu is set first and swapped for goku_bu_ssj3 in the third take; goku_bu_ssj3 is the
        // figure named as ally and fighter. This matches the plan, where goku_bu leaves with
        // NEXT_SCENE and goku_bu_ssj3 STAYS.
        fight(at, 30)
                .allies("goku_bu_ssj3").fighter("goku_bu_ssj3")
                .gather("", "Kid Buu appears out of nowhere and shrieks with delight.",
                        "Goku", "Super Saiyan 3 - one last time.",
                        "Vegeta", "Talk less.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_bu", -2, 5), SuperTakes.set("vegeta_bu", 2.5, 5)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_kidbuu", 0, 0),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "foe:saga_kidbuu")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("goku_bu", "goku_bu_ssj3")),
                        SuperTakes.take(SuperTakes.says(2)))
                .down("Kid Buu", "Hiii-hee-hee!")
                .ends("", "Kid Buu backs off, giggling, and curls into a ball to play some more.",
                        "Goku", "Haah... haah... He's just playing with us.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_kidbuu", 0, 0)),
                        SuperTakes.take(SuperTakes.says(1)));

        // 42: the plan for the Spirit Bomb.
        at(at, 42)
                .open("Vegeta", "A Spirit Bomb, Kakarot. From everyone.",
                        "Kibito Kai", "Porunga can bring back the Earth first - and then everyone good who died.",
                        "Goku", "Then someone has to keep Buu busy while I gather it.",
                        "Vegeta", "Leave that to me. Talk to the old one at the pillar - he'll know what to do.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("vegeta_bu", -2, 3),
                                SuperTakes.set("goku_bu", 2, 3), SuperTakes.set("kibitokai_bu", 0, 5)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3)));
        // No ally fights here. The enemy form itself kneels in the closing, and vegeta_bu is only
        // placed to watch.
        fight(at, 31)
                .gather("Goku", "To the limit. Every second buys time.",
                        "Vegeta", "Get on with it.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_goku_end_ssj3", 0, 0), SuperTakes.set("vegeta_bu", 3.5, 3)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_goku_end_ssj3", 0, 1.5)))
                .down("Goku", "That's... all I've got for now.")
                .ends("", "Goku drops to one knee, his hair falling back to black.",
                        "Goku", "Kid Buu's still out there. Vegeta - your turn to buy time.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_goku_end_ssj3", 0, 0),
                                SuperTakes.kneel("foe:saga_goku_end_ssj3")),
                        SuperTakes.take(SuperTakes.says(1)));
        // The closing is a single take that sets the enemy form back on its mark while the one end
        // line is spoken.
        fight(at, 32)
                .gather("Vegeta", "Kakarot's empty. My turn.",
                        "Goku", "He means 'thanks'. Probably.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_vegeta_end_ssj2", 0, 0), SuperTakes.set("goku_bu", 3.5, 3)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.go("foe:saga_vegeta_end_ssj2", 0, 1.5)))
                .down("Vegeta", "Tch. Enough.")
                .ends("Vegeta", "Save something for Buu. You'll need it.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_vegeta_end_ssj2", 0, 0)));

        // 33: the good Buu comes back, and Satan stops the fight.
        fight(at, 33)
                .gather("", "Kid Buu spits something out - the good Buu, dazed and furious.",
                        "Buu", "You hit Buu!", "Satan", "Buu, wait! They're on our side!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("satan_bu", -3, 4), SuperTakes.set("goku_bu", 3.5, 5)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_buufat", 0, 0),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "foe:saga_buufat")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("satan_bu", -1.5, 2.5)))
                .down("Buu", "Buu... tired...")
                .ends("", "Satan runs between you and Buu, arms spread wide.",
                        "Satan", "Enough! Buu, they're friends. Friends!", "Buu", "...Okay. Buu stop.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_buufat", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.go("satan_bu", 0, 2)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2)));

        // 34: the Spirit Bomb - Vegeta falls at half and lies, Goku finishes.
        fight(at, 34)
                .allies("vegeta_bu_ssj2", "goku_bu").fighter("vegeta_bu_ssj2").fallsAtHalf("vegeta_bu_ssj2").finisher("goku_bu")
                .gather("", "Buu lies beaten. Kid Buu laughs. Goku raises both hands to the sky.",
                        "Goku", "Vegeta, hold him off! And you - wear him down!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_kidbuu", 0, 0),
                                SuperTakes.set("buufat_bu", 5, -2), SuperTakes.lie("buufat_bu"),
                                SuperTakes.set("satan_bu", 6.5, 0),
                                SuperTakes.set("goku_bu", -4, 7), SuperTakes.set("vegeta_bu_ssj2", 1, 5)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("vegeta_bu_ssj2", 0.5, 3)),
                        SuperTakes.take(SuperTakes.says()))
                .half("", "The Spirit Bomb grows above Goku's hands. Satan shouts to the whole world to raise their hands.",
                        "", "Kid Buu hurls Vegeta into the rocks. He stays down.")
                .down("Goku", "Everyone's energy... It's here! Get clear!")
                .ends("", "The Spirit Bomb comes down. Kid Buu pushes back - and is torn apart in the light.",
                        "", "Goku's hair flares gold as the last wish gives him back his strength.",
                        "", "The good Buu gets up and goes to stand beside Satan.",
                        "Satan", "We... we did it! I mean - YOU did it!")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_kidbuu", 0, 0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.perish("foe:saga_kidbuu")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("goku_bu", "goku_bu_ssj")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.up("buufat_bu"), SuperTakes.to("buufat_bu", "satan_bu")),
                        SuperTakes.take(SuperTakes.says(3)));

        // 35: the epilogue - Kibito Kai brings everybody home, and Shenron is called.
        at(at, 35)
                .ends("", "Kibito Kai brings everyone home. The Earth is whole again.",
                        "Goku", "We're back! ...And everyone's okay.",
                        "Satan", "Buu, this is home. You'll like it here.",
                        "", "Months later, the sky goes dark over the world.",
                        "Shenron", "State your wish.",
                        "", "Dende's wish: that the world forgets Majin Buu - every fear, every memory of him.",
                        "Shenron", "It is done.")
                .closing(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("kibitokai_bu", 0, 5),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "kibitokai_bu"),
                                SuperTakes.set("goku_bu", -2, 3), SuperTakes.set("vegeta_bu", 2, 3),
                                SuperTakes.set("satan_bu", -1, 1), SuperTakes.set("buufat_bu", 1, 1)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.off("kibitokai_bu")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.fx(SuperTakes.Fx.DARK, 0, 0)),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.set("shenron", 0, -16),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "shenron")),
                        SuperTakes.take(SuperTakes.says(5)),
                        SuperTakes.take(SuperTakes.says(6), SuperTakes.off("shenron")));
    }

    // --- The sites ----------------------------------------------------------------

    static void sites(ResourceKey<Level> earth, ResourceKey<Level> sacred) {
        // Key of DragonMineZ's goku_house structure in the structure registry, built from
        // namespace and path; the pillar below uses a DMZStructures constant instead.
        ResourceKey<Structure> gokuHouse = ResourceKey.m_135785_(
                Registries.f_256944_, new ResourceLocation("dragonminez", "goku_house"));
        // Site for quest 36, found at that structure in the earth dimension and shown to the
        // player as "Goku's house".
        Encounters.Site house = Encounters.structure(earth, gokuHouse, "Goku's house", 0);
        // One site object in the sacred dimension, registered for both quest 24 and quest 42
        // below.
        Encounters.Site pillar = Encounters.structure(sacred, DMZStructures.OLDKAI_PILLAR,
                "the Old Kai's pillar", 0);

        // Quest 36 has no ENEMIES entry, so only the place matters for it.
        Encounters.register(SAGA + 36, Encounters.unstaffed(house));
        // Quest 3's bout on the lawn is met at the template site built by lawn().
        Encounters.register(SAGA + 3, lawn(earth));
        // metHere takes the quest, the key its found place is stored under, and the name shown.
        // Quest 37 keeps a key of its own.
        Encounters.register(SAGA + 37, Encounters.metHere(SAGA + 37, "metBuu37", "the tournament grounds"));
        // 11 to 14: the four levels of Babidi's ship.
        for (int room = 1; room <= 4; room++) {
            // Room 1 to 4 becomes quests 11 to 14. Each is found inside whichever ship the player
            // stands in.
            Encounters.register(SAGA + (10 + room), shipRoom(room));
        }
        // 15 to 18: met where the player stands.
        for (int q : new int[]{15, 16}) {
            // Quests 15 and 16 share the stored key "metBuu15", so quest 16 is met at the very
            // place found for 15.
            Encounters.register(SAGA + q, Encounters.metHere(SAGA + q, "metBuu15",
                    "the rocky waste where Goku and Vegeta clashed"));
        }
        // Own stored key, so quest 17 gets a place of its own.
        Encounters.register(SAGA + 17, Encounters.metHere(SAGA + 17, "metBuu17",
                "where Buu set Babidi down"));
        // Quest 18 likewise stores its own place.
        Encounters.register(SAGA + 18, Encounters.metHere(SAGA + 18, "metBuu18",
                "the plain where Goku waits"));
        // 19: the beach of Roshi's island.
        Encounters.register(SAGA + 19, Encounters.template(earth, DMZStructures.ROSHI_HOUSE,
                "dragonminez:roshi_house", new Vec3(7.5, 3, 18.5), "the beach of Roshi's island", false));
        // Quest 21 keeps its own key even though PLACES names the same plain as quest 18, so the
        // two can lie apart.
        Encounters.register(SAGA + 21, Encounters.metHere(SAGA + 21, "metBuu21",
                "where Krillin and 18 keep watch"));
        // 23 to 28 and 41: one place, stored under the key of 23
        for (int q : new int[]{23, 25, 26, 27, 28, 41}) {
            // All six share "metBuu23": once one of them has stored a place, the rest are met
            // there too, whatever order they come in.
            Encounters.register(SAGA + q, Encounters.metHere(SAGA + q, "metBuu23",
                    "the rocky field where Super Buu fights"));
        }
        // 24 and 42: the Old Kai's pillar
        Encounters.register(SAGA + 24, Encounters.unstaffed(pillar));
        // The same site object as quest 24's, so both quests meet at the one pillar.
        Encounters.register(SAGA + 42, Encounters.unstaffed(pillar));
        // Waiting enemies stand at their quest's site.
        for (int n = 1; n <= QUESTS; n++) {
            // Runs after every register call above because adopt looks up the site just
            // registered. Quests without a site, or without a waiting scene, are left unchanged.
            adopt(SAGA + n);
        }
    }

    /** A fight's waiting enemy, outside the ship, stands at its quest's site. */
    static void adopt(String quest) {
        // Null when no site is registered for the quest; then nothing changes.
        Encounters.Site site = Encounters.siteOf(quest);
        // Null when the scene table holds no scene for this key.
        SuperScenes.Scene s = SuperScenes.SCENES.get(quest);
        // Only waiting fights outside the ship get a foe. Ship rooms (roomOf above 0) already wrap
        // their site with adopting in shipRoom, and selfTest insists none of this saga's foes
        // waits there.
        String foe = s == null || !s.waits || BabidiShip.roomOf(quest) > 0 ? null : SuperTakes.waitingFoe(s);
        if (site != null && foe != null) {
            // Registers the quest again with its site wrapped by adopting, under "super.take."
            // plus the foe id with ':' turned to '_'. For example, foe:saga_videl gives
            // "super.take.foe_saga_videl".
            Encounters.register(quest, Encounters.adopting(site, "super.take." + foe.replace(':', '_')));
        }
    }

    /** The lawn of Capsule Corporation in West City. */
    static Encounters.Site lawn(ResourceKey<Level> earth) {
        // Site at the WEST_CITY template, with the given Vec3 as the point inside it where the
        // lawn is met.
        return Encounters.template(earth, Encounters.WEST_CITY, "dmzsparking:west_city",
                new Vec3(417.5, 7, 269.5), "the lawn of Capsule Corporation", false);
    }

    /** Where one level of Babidi's ship is met. */
    static Encounters.Site shipRoom(int room) {
        // Wraps an anonymous Site in adopting under "ship.wait." plus the room, for example
        // "ship.wait.3" for room 3; substring(1) only drops the leading ':'.
        return Encounters.adopting(new Encounters.Site() {
            @Override
            public ResourceKey<Level> dimension() {
                // The dimension is fixed; which ship applies is decided per player in spot().
                return Level.f_46428_;
            }

            /** The ship the player is in answers. */
            @Override
            public Vec3 spot(ServerLevel level, ServerPlayer near) {
                // The ship at the player's own block position, so each player meets the level of
                // the ship they are in.
                BabidiShip.Ship ship = BabidiShip.at(level, near.m_20183_());
                // Outside any ship there is no spot; inside, the spot is that room's guard
                // position.
                return ship == null ? null : ship.guard(room);
            }

            @Override
            public String place() {
                // For room 2 this reads "Babidi's ship, " followed by whatever
                // BabidiShip.ordinal(2) returns.
                return "Babidi's ship, " + BabidiShip.ordinal(room);
            }

            @Override
            public boolean indoors() {
                // Always indoors, since every room lies inside the ship.
                return true;
            }
        }, ":ship.wait.".substring(1) + room);
    }

    /**
     * A site met 20 blocks ahead of the controlling player, once he stands on dry
     * ground in the given world; the place found is stored and kept.
     */
    static Encounters.Site metThere(ResourceKey<Level> world, String questKey, String storedKey, String place) {
        // Returns a new Site on each call. The place it finds lives in the controller's classic
        // tag, not in this object, so separate instances built with the same keys agree.
        return new Encounters.Site() {
            @Override
            public ResourceKey<Level> dimension() {
                // The world given to metThere, both for registration and for the world check in
                // spot().
                return world;
            }

            @Override
            public Vec3 spot(ServerLevel level, ServerPlayer near) {
                // The group's controlling player, whose classic tag holds the stored place, so
                // every member resolves the same spot.
                ServerPlayer controller = Stages.controllerOf(near);
                CompoundTag classic = ClassicScenes.classic(controller);
                // A place stored earlier under storedKey is returned first, so once found the site
                // no longer moves with the player.
                Vec3 kept = Encounters.keptDry(level, world, classic, storedKey, questKey);
                if (kept != null) {
                    return kept;
                }
                // No search happens unless the nearby player is the controller himself, in the
                // site's world, and the player-state checks hold. A null spot means no place yet.
                if (near != controller || level.m_46472_() != world || !near.m_20096_() || near.m_20069_()
                        || near.m_5833_()) {
                    return null;
                }
                // The point 20 blocks ahead along the player's yaw, with pitch passed as zero so
                // looking up or down does not shorten it.
                Vec3 ahead = near.m_20182_().m_82549_(Vec3.m_82498_(0.0F, near.m_146908_()).m_82490_(20.0));
                // The column there must be loaded. Math.floor maps x = -3.4 to block -4, where a
                // plain cast would give -3.
                if (!WaitingActor.loaded(level, (int) Math.floor(ahead.f_82479_), (int) Math.floor(ahead.f_82481_))) {
                    return null;
                }
                // Keeps the x and z of the point ahead and takes its height from
                // WaitingActor.groundedY.
                BlockPos ground = BlockPos.m_274561_(ahead.f_82479_, WaitingActor.groundedY(level, ahead),
                        ahead.f_82481_);
                Vec3 spot = Vec3.m_82539_(ground);
                // Both ClassicScenes.room and Encounters.fits for this quest must accept the spot;
                // otherwise nothing is stored and null comes back, leaving the search open.
                if (!ClassicScenes.room(level, ground, null) || !Encounters.fits(level, questKey, spot)) {
                    return null;
                }
                // Stored as one packed long under storedKey, which keptDry finds on later calls.
                classic.m_128356_(storedKey, ground.m_121878_());
                // Records the quest, world, controller, chosen block, the blocks below it, at it
                // and two above it, and the player's position.
                DMZSparking.LOGGER.info("[Story] Tor-3 {} met in {} by {}: place {} - below {}, at feet {}, above head {}; player at {}; rule 'DragonMineZ start conditions hold there' = true.",
                        new Object[]{questKey, world.m_135782_(), controller.m_36316_().getName(),
                                ground.m_123344_(), level.m_8055_(ground.m_7495_()).m_60734_(),
                                level.m_8055_(ground).m_60734_(), level.m_8055_(ground.m_6630_(2)).m_60734_(),
                                near.m_20183_().m_123344_()});
                // Only reached after the place is stored, so the next call returns it through the
                // kept branch.
                return spot;
            }

            @Override
            public String place() {
                return place;
            }
        };
    }

    /** Plays a quest's closing where its fight ended, or ahead of the leading member. */
    static void completed(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // Only the leading member, with a level, gets a scene; all others leave at once with s
        // null.
        SuperScenes.Scene s = level != null && member != null && leads ? SuperScenes.scene(questKey) : null;
        // Nothing to play when the quest has no scene or its closing has no takes.
        if (s == null || s.closing.isEmpty()) {
            return;
        }
        // The member's current fight, found by UUID; null when none is recorded.
        SuperScenes.Fight fight = SuperScenes.fightOf(member.m_20148_());
        // Where the fight ended: the fall position when one was recorded, otherwise the enemy's
        // position.
        Vec3 stood = fight == null ? null : fight.fell != null ? fight.fell : fight.enemy;
        // That place only counts when the fight belongs to this quest. A fight left over from
        // another quest, or none at all, sends the closing 12 blocks ahead of the member instead.
        Vec3 at = fight != null && fight.quest.equals(SuperScenes.id(questKey)) && stood != null ? stood
                : ahead(level, member, 12.0);
        // Starts 20 ticks, one second, after the current game time, with the scene's end lines.
        SuperTakes.closing(level, member, s, at, level.m_46467_() + 20L, s.ends);
    }

    /** The ground the given number of blocks ahead of the player. */
    static Vec3 ahead(ServerLevel level, ServerPlayer player, double blocks) {
        // Horizontal offset along the player's yaw with zero pitch, scaled to the given number of
        // blocks.
        Vec3 p = player.m_20182_().m_82549_(Vec3.m_82498_(0.0F, player.m_146908_()).m_82490_(blocks));
        // Keeps x and z and replaces the height with the ground height there.
        return new Vec3(p.f_82479_, WaitingActor.groundedY(level, p), p.f_82481_);
    }

    /** Whether the type is the first of the quest's two enemies, not the one the ending waits for. */
    static boolean first(String questKey, String typeId) {
        // A null quest or type, or a quest outside ENEMIES, leaves e null and gives false.
        List<String> e = questKey != null && typeId != null ? ENEMIES.get(questKey) : null;
        // Only two-enemy quests count, and any type other than the second is "first", even one
        // absent from the list. So for quest 1, "dragonminez:saga_goten_ssj" is true and
        // "dragonminez:saga_gohan_end_ssj" is false, as selfTest checks.
        return e != null && e.size() == 2 && !typeId.equals(e.get(1));
    }

    /** The figure of an enemy type: a cast one first, else the alphabetically first. */
    static String roleOf(String typeId) {
        // Fallback: the smallest figure name seen so far with this type.
        String any = null;
        for (Map.Entry<String, String> t : SuperScenes.TYPE.entrySet()) {
            // Only figures whose id contains "_bu" or "_dm" and whose TYPE value equals the enemy
            // type are considered.
            if (t.getValue().equals(typeId) && (t.getKey().contains("_bu") || t.getKey().contains("_dm"))) {
                // A figure cast in any scene wins at once. If several cast figures share the type,
                // which one comes back depends on TYPE's iteration order.
                if (ONE_BODY.contains(t.getKey())) {
                    return t.getKey();
                }
                // Otherwise keep the smaller name by String.compareTo. Between "goku_bu_ssj3" and
                // "goku_bu", the shorter "goku_bu" sorts first and is kept.
                any = any != null && t.getKey().compareTo(any) >= 0 ? any : t.getKey();
            }
        }
        // Null when no figure has this type, as selfTest expects for saga_beerus.
        return any;
    }

    /**
     * Plays the FIRST line of a two-enemy quest at the beaten first enemy, 5 ticks after now,
     * under the key lineKey plus ".first". An empty speaker is passed as null, so the line is
     * shown as seen rather than spoken. Quests outside FIRST, or null arguments, play nothing.
     */
    static void firstDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        String[] l = FIRST.get(questKey);
        if (level == null || enemy == null || owner == null || l == null) {
            return;
        }
        ClassicScenes.lines(SuperScenes.show(owner), level, enemy.m_20182_(), owner, level.m_46467_() + 5L, 70,
                ClassicScenes.line(lineKey(questKey) + ".first", l[0].isEmpty() ? null : l[0], l[1]));
    }

    /** The beaten first enemy comes back as its scene figure and leaves as the plan says. */
    static void firstEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        // Nothing happens without a level, an enemy and an owner.
        if (level == null || enemy == null || owner == null) {
            return;
        }
        // The DragonMineZ type id of the beaten enemy, for example "dragonminez:saga_goten".
        String type = SaiyanScenes.typeId(enemy);
        // The scene figure for that type, preferring one cast in some scene.
        String role = roleOf(type);
        SuperScenes.Scene s = SuperScenes.scene(questKey);
        // Without a figure or a scene for the quest there is nothing to bring back.
        if (role == null || s == null) {
            return;
        }
        // The exit of the enemy's "foe:" entry. "dragonminez:saga_goten" becomes "foe:saga_goten",
        // which quest 1's plan gives STAYS.
        Regie.Exit exit = s.exit("foe:" + type.substring(type.indexOf(':') + 1));
        // Key built from the owner and the role, so two players' figures never share one key.
        String k = SuperTakes.key(owner.m_20148_(), role);
        // Position taken now, before the delay, so the figure appears where the enemy fell.
        Vec3 at = enemy.m_20182_();
        // One second later a figure of the same type is spawned there facing the owner, with the
        // STAYS_DOWN case passed as the last flag.
        ClassicScenes.beat(k + ".stands", level.m_46467_() + 20L, () -> {
            if (ClassicScenes.spawnFigure(level, type, at, owner.m_20182_(), -1, k,
                    exit == Regie.Exit.STAYS_DOWN) != null) {
                // The exit runs only if the spawn succeeded; a foe entry with no exit in the cast
                // defaults to STAYS.
                ClassicScenes.exit(level, k, exit == null ? Regie.Exit.STAYS : exit, owner.m_20182_());
            }
        });
    }

    /** The second enemy takes the place of the scene figure of the same character. */
    static void handOver(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey) {
        // The quest's enemy list, null for quests without a fight.
        List<String> e = ENEMIES.get(questKey);
        String type = SaiyanScenes.typeId(enemy);
        // Only the second enemy of a two-enemy quest is handed over, for example
        // "dragonminez:saga_gohan_end_ssj" in quest 1.
        if (e == null || e.size() != 2 || !type.equals(e.get(1))) {
            return;
        }
        // The character behind the enemy's "foe:" id, compared below with each cast figure's
        // character.
        String who = SuperTakes.character("foe:" + type.substring(type.indexOf(':') + 1));
        // ONE_BODY is a concurrent key set with no fixed order, so if several figures of the
        // character stand within reach, which one is replaced is not fixed.
        for (String role : ONE_BODY) {
            // Foe ids and figures of other characters are skipped.
            if (SuperTakes.foe(role) || !SuperTakes.character(role).equals(who)) {
                continue;
            }
            // Both key forms a figure of this role may be stored under are tried.
            for (String k : List.of(SuperTakes.key(owner.m_20148_(), role),
                    SuperScenes.key(owner.m_20148_(), role, false))) {
                Entity stood = ClassicScenes.figure(level, k);
                // A figure counts only within 48 blocks of the enemy, so a figure left far off in
                // another place is not used.
                if (stood != null && stood.m_20182_().m_82554_(enemy.m_20182_()) <= 48.0) {
                    // The enemy takes the figure's coordinates and yaw, with pitch 0.
                    enemy.m_7678_(stood.m_20185_(), stood.m_20186_(), stood.m_20189_(), stood.m_146908_(), 0.0F);
                    // The figure is removed so the character has a single body on screen.
                    ClassicScenes.removeFigure(level, k, false);
                    // Logs the handover, its position and the owner's distance from the enemy.
                    SaiyanScenes.logPlaceRule(level, owner,
                            questKey + " " + type + " steps in where the scene's " + role + " stood",
                            enemy.m_20183_(), "one body per character", true,
                            owner.m_20182_().m_82554_(enemy.m_20182_()));
                    // The first match ends the method, so at most one figure is handed over per
                    // call.
                    return;
                }
            }
        }
    }

    /** After the ring fight of 9: Shin and Kibito walk up, speak and fly off. */
    static void nine(ServerLevel level, ServerPlayer owner) {
        // The owner's UUID prefixes every key here, so several players can run this scene at once.
        UUID o = owner.m_20148_();
        // Position captured now and used as the anchor even after the owner moves.
        Vec3 from = owner.m_20182_();
        // Separate figure keys for the two walkers, which removeFigure and exit use below.
        String shin = o + ":buu.nine.shin";
        String kibito = o + ":buu.nine.kibito";
        // Everything starts 60 ticks, three seconds, after the ring fight ends.
        ClassicScenes.beat(o + ":buu.nine", level.m_46467_() + 60L, () -> {
            // Start point from ClassicScenes.away with -12, measured along the line from the
            // anchor to the point one block along +z.
            Vec3 start = ClassicScenes.away(from, from.m_82520_(0.0, 0.0, 1.0), -12.0);
            // Spawns shin_bu's type at the start point, facing the anchor.
            Entity s = ClassicScenes.spawnFigure(level, SuperScenes.TYPE.get("shin_bu"), start, from, -1, shin, false);
            // kibito_bu's figure starts 1.5 blocks along x beside shin_bu.
            Entity k = ClassicScenes.spawnFigure(level, SuperScenes.TYPE.get("kibito_bu"),
                    start.m_82520_(1.5, 0.0, 0.0), from, -1, kibito, false);
            // If either spawn fails, both keys are cleared, so no half scene with one walker
            // remains.
            if (s == null || k == null) {
                ClassicScenes.removeFigure(level, shin, false);
                ClassicScenes.removeFigure(level, kibito, false);
                return;
            }
            // kibito_bu walks to the point 4 from the anchor, offset as at the start, with no
            // callback.
            ClassicScenes.walk(level, kibito, ClassicScenes.away(from, start, 4.0).m_82520_(1.5, 0.0, 0.0), false,
                    null);
            // shin_bu stops at 3. His arrival alone starts the lines, so the talk waits for him.
            ClassicScenes.walk(level, shin, ClassicScenes.away(from, start, 3.0), false, () -> {
                // Lines begin 20 ticks after he arrives; the call returns the tick at which the
                // last line ends.
                long end = ClassicScenes.lines(o + ":super", level, from, owner, level.m_46467_() + 20L, 60,
                        ClassicScenes.line(lineKey("buu_saga:9") + ".ring.1", NINE[0][0], NINE[0][1]),
                        ClassicScenes.line(lineKey("buu_saga:9") + ".ring.2", NINE[1][0], NINE[1][1]));
                // Thirty ticks after the last line, both figures fly off from where the owner then
                // stands.
                ClassicScenes.beat(o + ":buu.nine.off", end + 30L, () -> {
                    ClassicScenes.exit(level, shin, Regie.Exit.FLIES_OFF, owner.m_20182_());
                    ClassicScenes.exit(level, kibito, Regie.Exit.FLIES_OFF, owner.m_20182_());
                });
            });
        });
    }

    /**
     * Builds "super." + the saga's short name + "." + the quest number, for example "super." +
     * SHORT of this saga + ".9" for quest 9. A quest of no known saga gives "".
     */
    static String lineKey(String questKey) {
        int g = SuperScenes.saga(questKey);
        return g < 0 ? "" : "super." + SuperScenes.SHORT.get(g) + "." + SuperScenes.number(questKey);
    }

    /** A readable report of every quest's scene: its takes, cast, fight and ending. */
    static List<String> flow(Map<String, SuperScenes.Scene> table, String prefix, int quests, List<Planned> plan,
            Map<String, List<String>> enemies, Map<String, String> places) {
        // One report line per event, collected for quests 1 to the given count in number order.
        List<String> out = new ArrayList<>();
        for (int n = 1; n <= quests; n++) {
            String q = prefix + n;
            SuperScenes.Scene s = table.get(q);
            // A missing scene is still reported, as a header and an ERROR line, so the gap is
            // visible in the report.
            if (s == null) {
                out.add("== " + q + " (no scene) at -");
                out.add("  ERROR no scene");
                continue;
            }
            // Header with the scene's line key and its place, "-" when PLACES has none.
            out.add("== " + q + " (" + s.lineKey + ") at " + places.getOrDefault(q, "-"));
            // Without an opening, the spoken takes of the closing are listed instead.
            List<SuperTakes.Take> takes = !s.opening.isEmpty() ? s.opening
                    : SuperTakes.spoken(s.closing, s.ends.size());
            // With an opening, a staged scene speaks its gather lines and any other its open
            // lines; without one, the takes index the end lines.
            List<SuperScenes.Line> lines = !s.opening.isEmpty() ? s.staged() ? s.gather : s.open : s.ends;
            boolean moment = !s.opening.isEmpty();
            // Times are in ticks and start at 10. For quest 1 the four opening takes print at 0.5,
            // 3.5, 9.0 and 14.5 s, and the scene-over line at 20.0 s.
            long t = 10L;
            Map<String, Integer> firstTake = new LinkedHashMap<>();
            for (int i = 0; i < takes.size(); i++) {
                SuperTakes.Take k = takes.get(i);
                StringBuilder moves = new StringBuilder();
                for (SuperTakes.Step st : k.steps()) {
                    // putIfAbsent keeps each figure's earliest take, numbered from 1.
                    firstTake.putIfAbsent(st.who(), i + 1);
                    moves.append(' ').append(st.what()).append(' ').append(st.who())
                            .append(st.what() == SuperTakes.Do.SWAP ? " -> " + st.other() : "");
                }
                StringBuilder said = new StringBuilder();
                for (int l : k.lines()) {
                    SuperScenes.Line line = lines.get(l);
                    // An empty speaker marks a seen line and is printed as "(seen)".
                    said.append(" | ").append(line.speaker().isEmpty() ? "(seen)" : line.speaker()).append(": ")
                            .append(line.text());
                }
                out.add(String.format(Locale.ROOT, "  t=%5.1f s %s %d:%s%s", t / 20.0,
                        moment ? "take" : "end take", i + 1, moves, said));
                // Each take lasts 30 + 50 per line + 30 ticks: 60 ticks with no line and 110 with
                // one.
                t += 30L + k.lines().length * 50L + 30L;
            }
            if (moment && s.staged()) {
                String waiter = SuperTakes.waitingFoe(s);
                // The waiting foe is named when there is one. A fight with ENEMIES but no waiting
                // foe is printed as the ship's own guard.
                out.add(String.format(Locale.ROOT,
                        "  t=%5.1f s scene over - start lock off; %s waits for the click (or START)",
                        t / 20.0,
                        waiter != null ? waiter : enemies.containsKey(q) ? "the ship's own guard" : "nobody"));
            } else if (moment) {
                out.add(String.format(Locale.ROOT, "  t=%5.1f s talk over - DragonMineZ' own talk or task goes on",
                        t / 20.0));
            } else if (!takes.isEmpty()) {
                // A closing-only scene plays as the arrival when DragonMineZ completes the quest.
                out.add("  (an arrival: played when DragonMineZ completes the quest)");
            } else {
                // With neither takes nor closing, ring quests are described by the ring routine,
                // and quest 9 by its extra exit.
                out.add("  no scene of ours - " + (ClassicTournament.ringQuest(q)
                        ? "a ring fight in ClassicRegie's direction: the opponent walks to the ring, the announcer names him, a click opens the window; the loser lies, gets up and steps out"
                        + (q.equals("buu_saga:9")
                        ? "; Spopovich flies off, Shin and Kibito come up, speak and fly after him" : "")
                        : "DragonMineZ' own talk or task"));
            }
            for (Map.Entry<String, Regie.Part> c : s.cast.entrySet()) {
                // Each arrival, with the take in which the figure first moves when it moves at
                // all.
                out.add("  arrival " + c.getKey() + ": " + c.getValue().arrival()
                        + (firstTake.containsKey(c.getKey())
                        ? " (take " + firstTake.get(c.getKey()) + ")" : ""));
            }
            if (enemies.containsKey(q)) {
                // The enemies in order, and who fights beside the player.
                out.add("  fight: " + String.join(", ", enemies.get(q)) + (s.fighter == null
                        ? ", nobody fights beside the player" : ", " + s.fighter + " fights beside the player"));
            }
            for (SuperScenes.Turn turn : s.turns) {
                // A turn at 0.90 prints "at 90 %: turns into goku_bu_ssj", as in quest 12.
                out.add(String.format(Locale.ROOT, "  at %.0f %%: %s%s", turn.at() * 100.0,
                        turn.falls() ? "lies as " : "turns into ", turn.form()));
            }
            if (!s.half.isEmpty()) {
                // Only the first half line is printed, followed by who lies from then on.
                out.add("  at 50 %: " + s.half.get(0).text()
                        + (s.fallsAtHalf == null ? "" : " - " + s.fallsAtHalf + " lies from here"));
            }
            if (s.end != null) {
                // The end threshold is rounded to a whole percent.
                out.add("  at " + Math.round(s.end.threshold * 100.0) + " %: " + s.end
                        + (s.finisher == null ? "" : " by " + s.finisher));
            }
            if (moment) {
                // End takes are timed from 50 ticks, so the first prints at +2.5 s.
                long e = 50L;
                for (SuperTakes.Take k : SuperTakes.spoken(s.closing, s.ends.size())) {
                    StringBuilder said = new StringBuilder();
                    for (int l : k.lines()) {
                        said.append(" | ")
                                .append(s.ends.get(l).speaker().isEmpty() ? "(seen)" : s.ends.get(l).speaker())
                                .append(": ").append(s.ends.get(l).text());
                    }
                    out.add(String.format(Locale.ROOT, "  end +%4.1f s%s", e / 20.0, said));
                    e += 30L + k.lines().length * 50L + 30L;
                }
            }
            for (Map.Entry<String, Regie.Part> c : s.cast.entrySet()) {
                // Each cast figure's exit, in cast order.
                out.add("  end " + c.getKey() + ": " + c.getValue().exit());
            }
            for (Planned p : plan) {
                if (p.quest().equals(q) && p.deviation() != null) {
                    // Plan notes are printed under the quest they belong to.
                    out.add("  DEVIATION " + p.figure() + ": " + p.deviation());
                }
            }
            for (String e : rules(s)) {
                // rules() violations end each quest's block, so errors sit next to the scene they
                // concern.
                out.add("  ERROR " + e);
            }
        }
        return out;
    }

    /** The rules a scene must keep against its part in the plan. */
    static List<String> rules(SuperScenes.Scene s) {
        // Each string names one broken rule; an empty list means the scene agrees with its plan.
        List<String> out = new ArrayList<>();
        // Allies count as figures even if no take moves them.
        Set<String> figures = new LinkedHashSet<>(s.allies);
        for (List<SuperTakes.Take> takes : List.of(s.opening, s.closing)) {
            for (SuperTakes.Take t : takes) {
                // Every figure moved in the opening or the closing is checked against the cast.
                t.steps().forEach(step -> figures.add(step.who()));
            }
        }
        for (String f : figures) {
            Regie.Part part = s.cast.get(f);
            // A non-foe moved without a plan part is an error. A foe without a part is skipped,
            // since only the cast's foes carry parts.
            if (part == null && !SuperTakes.foe(f)) {
                out.add(s.quest + " moves " + f + " without a part in the plan");
                continue;
            }
            if (part == null) {
                continue;
            }
            // The figure's first step, searched through the opening and then the closing.
            SuperTakes.Step first = null;
            for (List<SuperTakes.Take> takes : List.of(s.opening, s.closing)) {
                for (SuperTakes.Take t : takes) {
                    for (SuperTakes.Step x : t.steps()) {
                        if (first == null && x.who().equals(f)) {
                            first = x;
                        }
                    }
                }
            }
            // Only a first step of type SET is judged for height.
            boolean set = first != null && first.what() == SuperTakes.Do.SET;
            // LANDS needs the first set in the sky and PRESENT on the ground. For example, a LANDS
            // figure first set at height 0 is reported as set "on the ground".
            if (part.arrival() == Regie.Arrival.LANDS && set && first.up() <= 0.0
                    || part.arrival() == Regie.Arrival.PRESENT && set && first.up() > 0.0) {
                out.add(s.quest + " " + f + " should " + part.arrival() + " but its first take sets it "
                        + (first.up() > 0.0 ? "in the sky" : "on the ground"));
            }
            // Lying counts if the figure has a lie step or falls at half, or if any turn of the
            // scene falls, whichever figure that turn is for.
            boolean laid = SuperTakes.lies(s, f) || f.equals(s.fallsAtHalf)
                    || s.turns.stream().anyMatch(SuperScenes.Turn::falls);
            // A non-foe with exit STAYS_DOWN that never lies is reported.
            if (part.exit() == Regie.Exit.STAYS_DOWN && !laid && !SuperTakes.foe(f)) {
                out.add(s.quest + " " + f + " stays down but never falls");
            }
        }
        // && binds tighter than ||, so a staged scene fails if it does not wait, has no opening,
        // or has neither end lines nor closing takes.
        if (s.staged() && (!s.waits || s.opening.isEmpty() || s.ends.isEmpty() && s.closing.isEmpty())) {
            out.add(s.quest + " is a fight without its scene before the click, or without an ending");
        }
        return out;
    }

    /** Where each quest of the saga plays. */
    static final Map<String, String> PLACES = places();

    /**
     * Every quest from 1 to 42 gets an entry. Map.copyOf returns an unmodifiable map whose
     * iteration order is unspecified, so the insertion order built here is not kept; flow() looks
     * places up by key.
     */
    private static Map<String, String> places() {
        Map<String, String> m = new LinkedHashMap<>();
        // Quests 1 and 36 share the house.
        for (int q : new int[]{1, 36}) {
            m.put(SAGA + q, "Goku's house");
        }
        m.put(SAGA + 2, "Capsule Corporation (DragonMineZ' Bulma)");
        m.put(SAGA + 3, "the lawn of Capsule Corporation");
        m.put(SAGA + 4, "the tournament grounds (DragonMineZ' Piccolo)");
        m.put(SAGA + 37, "the tournament grounds, where the player first stands");
        // Quests 5 to 9 are the tournament's ring fights.
        for (int q = 5; q <= 9; q++) {
            m.put(SAGA + q, "the Budokai ring (ClassicRegie)");
        }
        m.put(SAGA + 10, "Babidi's ship, the hatch");
        // Room 1 to 4 is quest 11 to 14, matching shipRoom's registration in sites().
        for (int room = 1; room <= 4; room++) {
            m.put(SAGA + (10 + room), "Babidi's ship, level " + room);
        }
        m.put(SAGA + 15, "the rocky waste (met)");
        m.put(SAGA + 16, "the rocky waste (met, as 15)");
        m.put(SAGA + 38, "Kami's lookout (DragonMineZ' Bulma)");
        m.put(SAGA + 17, "where Buu set Babidi down (met)");
        m.put(SAGA + 18, "the plain (met)");
        m.put(SAGA + 19, "the beach of Roshi's island");
        m.put(SAGA + 39, "the beach of Roshi's island");
        m.put(SAGA + 20, "Buu's house");
        m.put(SAGA + 21, "the plain (met)");
        m.put(SAGA + 22, "the Time Chamber");
        // The six quests whose stored place is shared under quest 23's key.
        for (int q : new int[]{23, 25, 26, 27, 28, 41}) {
            m.put(SAGA + q, "the rocky field (met, shared from 23)");
        }
        // Eight quests at the pillar; only 24 and 42 are registered to it in sites().
        for (int q : new int[]{24, 40, 30, 42, 31, 32, 33, 34}) {
            m.put(SAGA + q, "the Old Kai's pillar, Sacred World of the Kais");
        }
        m.put(SAGA + 29, "the Sacred World, where the player arrives");
        m.put(SAGA + 35, "the Earth, where the player arrives");
        // An unmodifiable copy, so PLACES cannot be changed after initialisation.
        return Map.copyOf(m);
    }

    // --- The self-test --------------------------------------------------------------

    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        // Collects problem messages, each prefixed "buu regie:"; an empty list means every check
        // passed.
        List<String> out = new ArrayList<>();
        // The engine must know this saga at its index with QUESTS quests and list it among the
        // directed sagas.
        if (SuperScenes.SIZES[index()] != QUESTS
                || !SuperScenes.SAGAS.get(index()).equals(SAGA)
                || !SuperScenes.DIRECTED.contains(index())) {
            out.add("buu regie: the saga is not 42 directed quests in the Super engine");
        }
        // Every quest must have a scene that passes rules().
        for (int n = 1; n <= QUESTS; n++) {
            SuperScenes.Scene s = table.get(SAGA + n);
            if (s == null) {
                out.add("buu regie: " + SAGA + n + " has no scene");
                continue;
            }
            rules(s).forEach(msg -> out.add("buu regie: " + msg));
            // Compared by reference, so the end fight() stored must be the very object endFor
            // returns now. Ring quests are exempt.
            if (s.end != BuuScenes.endFor(SAGA + n) && !ClassicTournament.ringQuest(SAGA + n)) {
                out.add("buu regie: " + n + " ends otherwise than BuuScenes says");
            }
        }
        // The plan, against the scenes it directed.
        for (Planned p : PLANNED) {
            SuperScenes.Scene s = table.get(p.quest());
            Regie.Part part = s == null ? null : s.cast.get(p.figure());
            if (part == null || part.arrival() != p.arrival() || part.exit() != p.exit()
                    || (SuperTakes.typeOf(p.figure()) == null && !SuperTakes.foe(p.figure()))) {
                // The message prints part, which reads "null" when the figure is missing from the
                // cast.
                out.add("buu regie: " + p.quest() + " " + p.figure()
                        + " is not the plan's (" + part + ") or has no figure");
            }
        }
        // Kibito stays down at the ship and is back at 14; Shenron is called at 35.
        Regie.Part kibito = castOf(PLANNED, SAGA + 10).get("kibito_bu");
        // Checks that kibito_bu leaves quest 10 with STAYS_DOWN, is cast again at 14, and that
        // shenron is cast at 35.
        if (kibito == null || kibito.exit() != Regie.Exit.STAYS_DOWN
                || castOf(PLANNED, SAGA + 14).get("kibito_bu") == null
                || castOf(PLANNED, SAGA + 35).get("shenron") == null) {
            out.add("buu regie: Kibito dies at the ship, or Shenron does not make the world forget Buu");
        }
        // Only the canon's dead may perish.
        for (Planned p : PLANNED) {
            // The five figures listed below are the only ones allowed to leave with PERISHES; the
            // plan uses exactly these.
            boolean dies = p.exit() == Regie.Exit.PERISHES;
            boolean canon = List.of("spopovich_bu", "dabura_bu", "vegeta_bu_majin",
                    "foe:saga_babidi", "foe:saga_kidbuu").contains(p.figure());
            if (dies && !canon) {
                out.add("buu regie: " + p.quest() + " lets " + p.figure() + " perish - he lives on");
            }
        }
        // Outside the ship, DragonMineZ' first enemy is the one that waits; inside, none of ours does.
        for (var e : ENEMIES.entrySet()) {
            SuperScenes.Scene s = table.get(e.getKey());
            String w = s == null ? null : SuperTakes.waitingFoe(s);
            int room = BabidiShip.roomOf(e.getKey());
            // The id's path: "dragonminez:saga_krillin" gives "saga_krillin", so quest 21 must
            // wait with "foe:saga_krillin".
            String path = e.getValue().get(0).substring(e.getValue().get(0).indexOf(':') + 1);
            if (room == 0 && (w == null || !w.equals("foe:" + path))) {
                out.add("buu regie: at " + e.getKey() + " " + w + " waits, not DragonMineZ' " + path);
            }
            // Inside the ship the room's own guard waits, so a foe of this saga waiting there
            // would be a second one.
            if (room > 0 && w != null) {
                out.add("buu regie: the ship's room " + room + " sets a second " + path + " beside its own guard");
            }
        }
        // The first of two enemies is told apart from the second.
        if (!first("buu_saga:1", "dragonminez:saga_goten_ssj")
                || first("buu_saga:1", "dragonminez:saga_gohan_end_ssj")
                || first("buu_saga:11", "dragonminez:saga_puipui")
                || first(null, null)
                || !FIRST.keySet().equals(ENEMIES.entrySet().stream().filter(e -> e.getValue().size() == 2)
                .map(Map.Entry::getKey).collect(Collectors.toSet()))) {
            out.add("buu regie: the first of two friends is not told apart from the one the ending waits for");
        }
        // Each enemy type finds its own figure.
        if (!"buufat_bu".equals(roleOf("dragonminez:saga_buufat"))
                || roleOf("dragonminez:saga_beerus") != null
                || !"goten_bu_ssj".equals(roleOf("dragonminez:saga_goten_ssj"))
                || !"trunks_bu_ssj".equals(roleOf("dragonminez:saga_kid_trunks_ssj"))
                || !"goku_bu_ssj3".equals(roleOf("dragonminez:saga_goku_end_ssj3"))
                || !"goku_bu_ssj2".equals(roleOf("dragonminez:saga_goku_end_ssj2"))) {
            out.add("buu regie: an enemy's type is not matched with its own figure");
        }
        // The plan's own lines.
        List<Planned> parsed = parse("x:", "1 a PRESENT STAYS !why\n\n2 foe:b LANDS PERISHES");
        if (parsed.size() != 2 || !"why".equals(parsed.get(0).deviation())
                || parsed.get(1).deviation() != null || parsed.get(1).exit() != Regie.Exit.PERISHES) {
            out.add("buu regie: the plan's lines are read wrong");
        }
        // Three broken copies of the table must each be caught by the rules.
        SuperScenes.Scene one = table.get("buu_saga:1").copy();
        // A staged scene that no longer waits breaks the fight rule.
        one.waits = false;
        SuperScenes.Scene seventeen = table.get("buu_saga:17").copy();
        // With only foe:saga_babidi cast, figures such as buufat_bu are moved without a part.
        seventeen.cast = Map.of("foe:saga_babidi", new Regie.Part(Regie.Arrival.LANDS, Regie.Exit.PERISHES));
        SuperScenes.Scene sixteen = table.get("buu_saga:16").copy();
        // A new map replaces the copy's cast, so the real scene's cast map is not touched.
        Map<String, Regie.Part> c = new LinkedHashMap<>(sixteen.cast);
        // LANDS clashes with this figure's first step, a set on the ground.
        c.put("goku_bu_ssj2", new Regie.Part(Regie.Arrival.LANDS, Regie.Exit.STAYS_DOWN));
        sixteen.cast = c;
        if (rules(one).isEmpty() || rules(seventeen).isEmpty() || rules(sixteen).isEmpty()) {
            out.add("buu regie: a mutant of the table was not caught");
        }
        // One character, one figure.
        if (!SuperTakes.character("foe:saga_buufat").equals(SuperTakes.character("buufat_bu"))
                || !SuperTakes.character("foe:saga_vegeta_majin").equals(SuperTakes.character("vegeta_bu_majin"))
                || SuperTakes.character("foe:saga_kidbuu").equals(SuperTakes.character("buufat_bu"))) {
            out.add("buu regie: a stand-in is not one character with its figure, or Kid Buu is the good Buu");
        }
        return out;
    }
}
