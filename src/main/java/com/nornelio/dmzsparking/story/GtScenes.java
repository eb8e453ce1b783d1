/*
 * Decides how each Dragon Ball GT saga quest fight ends and what kind of fight it is, and overlays
 * GT guidance lines on the main story's status. endFor, kind and ends are pure table lookups keyed
 * by "gt_saga:<n>" strings. tick runs per player: it finds the held GT quest, swaps a guiding main
 * status for a NOW line or a give-back line, and moves the Pilaf's-wish phase forward. That phase,
 * stored through ClassicScenes.phase/setPhase under WISH, is shared with onCompleted, which sets
 * it owed after quest 1 and closes it on a later completion. selfTest cross-checks the tables
 * against each other.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dragonballs.PersonalBalls;
import com.nornelio.dmzsparking.origin.StructureSite;
import com.nornelio.dmzsparking.story.StoryStatus.Reason;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Dragon Ball GT saga (gt_saga:1 to gt_saga:46): how each fight ends, what kind of
 * fight it is, and the NOW lines that guide the player between the quests.
 */
public final class GtScenes {

    /**
     * Prefix of every GT quest key; number() strips it and current() appends 1..LAST to it.
     */
    static final String SAGA = "gt_saga:";
    /**
     * Highest GT quest number; kind(), current() and the selfTest loops stop here.
     */
    static final int LAST = 46;

    /**
     * Each key is SAGA plus a literal, so each is a compile-time constant, which is what lets
     * endFor and now use them as switch case labels.
     */
    static final String Q1 = SAGA + "1", Q2 = SAGA + "2", Q3 = SAGA + "3",
            Q4 = SAGA + "4", Q5 = SAGA + "5", Q6 = SAGA + "6", Q7 = SAGA + "7",
            Q8 = SAGA + "8", Q9 = SAGA + "9", Q22 = SAGA + "22", Q27 = SAGA + "27",
            Q28 = SAGA + "28", Q29 = SAGA + "29", Q30 = SAGA + "30",
            Q10 = SAGA + "10", Q11 = SAGA + "11", Q12 = SAGA + "12", Q13 = SAGA + "13",
            Q14 = SAGA + "14", Q15 = SAGA + "15", Q16 = SAGA + "16", Q17 = SAGA + "17",
            Q18 = SAGA + "18", Q19 = SAGA + "19", Q20 = SAGA + "20", Q21 = SAGA + "21",
            Q23 = SAGA + "23", Q24 = SAGA + "24", Q25 = SAGA + "25", Q26 = SAGA + "26",
            Q31 = SAGA + "31", Q32 = SAGA + "32", Q33 = SAGA + "33",
            Q34 = SAGA + "34", Q35 = SAGA + "35", Q36 = SAGA + "36",
            Q37 = SAGA + "37", Q38 = SAGA + "38", Q39 = SAGA + "39",
            Q40 = SAGA + "40", Q41 = SAGA + "41", Q42 = SAGA + "42",
            Q43 = SAGA + "43", Q44 = SAGA + "44", Q45 = SAGA + "45",
            Q46 = SAGA + "46";

    // Scene phase of Pilaf's wish: owed once quest 1 is done, done when the youth arc begins
    static final String WISH = "gtWish";
    /**
     * Set by onCompleted once quest 1 is done; tick and onCompleted only act while the phase
     * equals this value.
     */
    static final int WISH_OWED = 1;
    /**
     * Final phase; once it is stored, neither tick nor onCompleted starts the youth arc again.
     */
    static final int WISH_DONE = 2;


    /** Per quest, the forms that change on their own; our ending does not apply to them. */
    static final Map<String, Set<String>> TRANSFORMS = Map.of(
            Q14, Set.of("dragonminez:saga_baby_vegeta"),
            Q22, Set.of("dragonminez:saga_trunks_gt"),
            Q19, Set.of("dragonminez:saga_goku_gt", "dragonminez:saga_goku_gt_ssj"),
            Q20, Set.of("dragonminez:saga_super_baby_vegeta2"),
            Q33, Set.of("dragonminez:saga_wu_xing_long"),
            Q34, Set.of("dragonminez:saga_liu_xing_long"),
            Q35, Set.of("dragonminez:saga_qi_xing_long"),
            Q36, Set.of("dragonminez:saga_neo_shenron"));


    /**
     * Holds only static tables and helpers, so no instances are made.
     */
    private GtScenes() {
    }

    /** The GT saga's ending for a quest key, or null for any other key. */
    public static ClassicEnds.End endFor(String questKey) {
        // A String switch throws NullPointerException on null, so null is turned away first.
        if (questKey == null) {
            return null;
        }
        // Quests 2, 9, 18 and 31, keys outside 1..46 and keys of other sagas all fall to default
        // and get no ending here.
        return switch (questKey) {

            // Friendly bouts and reunions: stop cleanly
            case Q1, Q12, Q15, Q17, Q19, Q22, Q28, Q29, Q36, Q40, Q41, Q42, Q45
                    -> ClassicEnds.End.CONCEDES;

            // Enemies that back off
            case Q3, Q6, Q7, Q10, Q11, Q13, Q14, Q16, Q27, Q38, Q39, Q43
                    -> ClassicEnds.End.RETREATS;

            // Villains felled by another hand than the player's
            case Q21, Q30, Q32, Q33, Q34, Q35, Q37, Q46
                    -> ClassicEnds.End.FELLED_BY_OTHER;

            // A transformation runs out instead of the enemy being fought down
            case Q20, Q44 -> ClassicEnds.End.TRANSFORMATION_ENDS;

            // The beaten lie where they fell
            case Q4, Q5, Q8 -> ClassicEnds.End.KNOCKOUT;

            // Kept apart from the 4/5/8 knockout row; selfTest checks 23, 24 and 25 as knockouts
            // as well.
            case Q23, Q24, Q25 -> ClassicEnds.End.KNOCKOUT;

            // The defeated Z Fighters at 26 stop their bout rather than being fought down, which
            // selfTest checks separately.
            case Q26 -> ClassicEnds.End.CONCEDES;

            // A null here tells callers such as ends() that this class does not end the fight.
            default -> null;
        };
    }

    /**
     * TRAINING and CONFLICT mark fights against friends or the possessed; selfTest requires that
     * neither has a missing or FELLED_BY_OTHER ending.
     */
    enum Kind {TRAINING, CONFLICT, VILLAIN}

    /** What kind of fight the quest is for the given enemy type - null for a quest we do not lead. */
    static Kind kind(String questKey, String typeId) {
        // A non-GT or malformed key gives 0, which the range check below rejects.
        int n = number(questKey);
        // These four quests also have no ending in endFor, so the two tables agree on what is not
        // led here.
        if (n < 1 || n > LAST || n == 2 || n == 9 || n == 18 || n == 31) {
            return null;
        }
        return switch (n) {
            // Quest 44 counts as training even though endFor gives it TRANSFORMATION_ENDS.
            case 1, 15, 17, 19, 22, 28, 40, 41, 42, 44, 45 -> Kind.TRAINING;
            case 10, 11, 12, 13, 26, 36 -> Kind.CONFLICT;
            // the possessed friends at 14 are a conflict, Baby himself the villain
            case 14 -> typeId != null && typeId.endsWith("_gt_baby") ? Kind.CONFLICT : Kind.VILLAIN;
            // at 29 Android 18 is a conflict, everyone else a training bout
            case 29 -> "dragonminez:saga_a18_gt".equals(typeId) ? Kind.CONFLICT : Kind.TRAINING;
            // Every remaining led quest, such as 20, 21 or 25, is a villain fight; at 14,
            // "dragonminez:saga_goten_gt_baby" gives CONFLICT and
            // "dragonminez:saga_super_baby_vegeta" gives VILLAIN.
            default -> Kind.VILLAIN;
        };
    }

    /**
     * True only when an ending exists and the expected enemy is not a form listed in TRANSFORMS.
     * For example, Q22 with "dragonminez:saga_trunks_gt" gives false, while "…_trunks_gt_ssj"
     * gives true. Q16 has no entry, so the empty default set accepts any type.
     */
    public static boolean ends(String questKey, String expectedTypeId) {
        return endFor(questKey) != null
                && !TRANSFORMS.getOrDefault(questKey, Set.of()).contains(expectedTypeId);
    }

    // ########################## NOW ##########################

    static final Set<Reason> MAIN_WAITS = Set.of(Reason.STORY_OVER, Reason.PREREQUISITE, Reason.ERA,
            Reason.WORLD);

    /** Main-story statuses over which the GT branch's own way is shown. */
    static final Set<Reason> GUIDES = Set.of(Reason.STORY_OVER, Reason.PREREQUISITE, Reason.ERA,
            Reason.WORLD, Reason.REQUIREMENTS, Reason.MANUAL_BLOCKED, Reason.APPROACHING);

    /** The way to Pilaf's wish while it is still owed. */
    static final String WISH_WAY =
            "GT: Pilaf's gang has sneaked up to Kami's Lookout with strange dark Dragon Balls"
                    + " - go up there first.";

    /**
     * Entity id of the Old Kai; pillar() turns it into the translation key
     * "entity.dragonminez.master_oldkai" by replacing ':' with '.'.
     */
    static final String OLD_KAI = "dragonminez:master_oldkai";
    /**
     * Structure piece id searched for inside the Old Kai pillar structure; it also names the place
     * through Guidance.placeName.
     */
    static final String PILLAR = "dragonminez:oldkai_pillar";

    /**
     * Dimension id resolved by dimension() when building the pillar target.
     */
    static final String SACRED = "dragonminez:sacredkaiplanet";

    /** The NOW line for a GT quest between its fights, or null where there is none. */
    static String now(String questKey) {
        // Guards the String switch against null; the empty string simply falls to default.
        if (questKey == null) {
            return null;
        }
        // Only quests that sit between fights have a line; every other key returns null, and
        // nowFor then leaves the status as it is.
        return switch (questKey) {
            case Q2 -> "GT: Pilaf's wish scattered the Black Star Dragon Balls"
                    + " - bring Bulma the parts for a ship.";
            case Q3 -> "GT: Bulma's ship goes from world to world after the Black Star Dragon"
                    + " Balls - the radar's first trail ends on Imecka. Fly to Imecka.";
            case Q4 -> "GT: the next signal comes from Beehay, the hollow blue rock."
                    + " Fly to Beehay.";
            case Q5 -> "GT: the radar points to Planet Luud. Fly to Planet Luud.";
            case Q6 -> "GT: the trail leads to M-2, the planet of machines. Fly to M-2.";
            case Q9 -> "GT: something followed you home from M-2 - go back to Earth.";
            case Q15 -> "GT: Baby has wished Planet Plant back beside the Earth and calls it"
                    + " Tuffle. Fly to Planet Tuffle.";
            case Q10 -> "GT: back on Earth, Goten waits in Satan City, at the wrecked crossing"
                    + " - and something is wrong with him.";
            case Q18 -> "GT: Goku needs the Old Kai - he waits on the Sacred World of the Kai."
                    + " Go there and find his pillar.";
            case Q22 -> "GT: Baby is gone - go back to Earth. Hell's gate is cracking, and"
                    + " Trunks waits on the plains for a bout.";
            case Q23 -> "GT: Goku was drawn into Hell - go to the Other World; Hell lies below"
                    + " its clouds.";
            case Q26 -> "GT: Super 17 has beaten the Z Fighters - they wait for you on the"
                    + " plains.";
            case Q27 -> "GT: Super 17 waits in Dr. Gero's lab, deep under the rocky wastes.";
            case Q31 -> "GT: peace again - gather the seven Dragon Balls and summon Shenron.";
            case Q32 -> "GT: seven Shadow Dragons scattered over the world - the first one"
                    + " poisons a swamp.";
            case Q38 -> "GT: a whole city lies in ruins - Syn Shenron waits for you there.";
            default -> null;
        };
    }

    /** Where to stand on the Old Kai's pillar, relative to the structure piece. */
    static final Vec3 PLATFORM = new Vec3(4.5, 33.0, 5.5);

    /**
     * Returns the quest number after the prefix: "gt_saga:7" gives 7, while "gt_saga:x",
     * "buu_saga:46" and null give 0.
     */
    static int number(String questKey) {
        if (questKey == null || !questKey.startsWith(SAGA)) {
            return 0;
        }
        try {
            return Integer.parseInt(questKey.substring(SAGA.length()));
        } catch (NumberFormatException notGt) {
            return 0;
        }
    }

    /** The first GT quest the predicate accepts, or "" if none. */
    static String current(Predicate<String> accepted) {
        // Scans in ascending order, so if Q14 and Q15 are both accepted, Q14 is returned.
        for (int n = 1; n <= LAST; n++) {
            if (accepted.test(SAGA + n)) {
                return SAGA + n;
            }
        }
        // An empty string means "none"; tick tests isEmpty() and then falls back to the story
        // snapshot.
        return "";
    }

    /**
     * Overlays the GT branch's way onto the main story's status for the held GT quest,
     * settles Pilaf's wish and aims the tracker at the Old Kai's pillar at quest 18.
     */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status mainStatus) {
        // With scenes off, a null status or a player not driven by ClassicEnds, the main status
        // passes through untouched.
        if (!ClassicScenes.scenesOn() || mainStatus == null || !ClassicEnds.driven(player)) {
            return mainStatus;
        }
        // The first six reasons are states in which the GT branch must not speak, so they are
        // returned as they are.
        return switch (mainStatus.reason()) {
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER, NOT_TAKEN_OVER,
                 CLASSIC_MODE, DIFFICULTY -> mainStatus;
            default -> {
                try {
                    // A missing stats capability becomes null, and the quest then comes only from
                    // the story snapshot.
                    StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player)
                            .orElse(null);
                    PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
                    // The held quest is the lowest-numbered GT quest whose status is ACCEPTED.
                    String quest = pqd == null ? "" : current(k ->
                            pqd.getQuestStatus(k) == PlayerQuestData.QuestStatus.ACCEPTED);
                    // No accepted GT quest, so the story's current quest is used instead, but only
                    // if held() confirms it has the GT prefix.
                    if (quest.isEmpty()) {
                        String storyQuest = held(StorySnapshot.currentQuest(player));
                        quest = storyQuest;
                    }
                    // nowFor runs first and turns a guiding status into SCENE, which GUIDES does
                    // not contain, so the give-back line only shows for quests that have no NOW
                    // line.
                    StoryStatus.Status shown = giveBack(player, nowFor(mainStatus, quest));
                    // Pilaf's wish: once made, the youth arc begins; until then, send the player to the Lookout
                    if (Q2.equals(quest) && ClassicScenes.phase(player, WISH) == WISH_OWED) {
                        // Once the wish is made, the youth arc starts and the phase moves to DONE,
                        // so this branch runs a single time.
                        if (GtRegie.wished(player)) {
                            StoryYouth.begin(player, "gt");
                            ClassicScenes.setPhase(player, WISH, WISH_DONE);
                        } else if (mainStatus != null && GUIDES.contains(mainStatus.reason())) {
                            // Until then, the Lookout line replaces Q2's own NOW line, but only
                            // while the main status is one that GUIDES covers.
                            shown = new StoryStatus.Status(Reason.SCENE, WISH_WAY);
                        }
                    }
                    // Re-aims the tracker on every tick while quest 18 is held; pillar() may give
                    // null while the structure is not ready.
                    if (Q18.equals(quest) && mainStatus != null
                            && GUIDES.contains(mainStatus.reason())) {
                        StoryTracker.aimPlace(player, pillar(player.m_20194_()));
                    }
                    yield shown;
                } catch (RuntimeException broken) {
                    // Any runtime failure in the GT step is logged at debug level and the main
                    // status is shown instead, so the branch never hides it.
                    DMZSparking.LOGGER.debug("[Story] GT step for {} skipped: {}",
                            player.m_36316_().getName(), broken.toString());
                    yield mainStatus;
                }
            }
        };
    }

    /** The story quest if it belongs to the GT saga, otherwise "". */
    static String held(String storyQuest) {
        // Null and quests of other sagas both map to "", the same sentinel that current() uses.
        return storyQuest != null && storyQuest.startsWith(SAGA) ? storyQuest : "";
    }

    /** The quest's NOW line in place of a guiding main-story status, else the status unchanged. */
    static StoryStatus.Status nowFor(StoryStatus.Status status, String quest) {
        // Only statuses in GUIDES are replaced; ACTIVE or SCHEDULED keep their reason, and a null
        // status stays null.
        String line = now(quest);
        return line != null && status != null && GUIDES.contains(status.reason())
                ? new StoryStatus.Status(Reason.SCENE, line) : status;
    }

    /** Sends the player back to Earth while the Black Star Dragon Balls are still to be given back. */
    private static StoryStatus.Status giveBack(ServerPlayer player, StoryStatus.Status status) {
        // PersonalBalls.returnLine gives the text while the balls are still owed; a null line, or
        // a status outside GUIDES, leaves the status unchanged.
        String line = status != null && GUIDES.contains(status.reason())
                ? PersonalBalls.returnLine(player) : null;
        if (line == null) {
            return status;
        }
        // The tracker is aimed only when the player stands outside the dimension labelled Earth;
        // the target is a point at the overworld's shared spawn position.
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            StoryTracker.aimPlace(player,
                    new StoryTracker.Target(Level.f_46428_.m_135782_(),
                            Vec3.m_82539_(player.m_20194_().m_129783_().m_220360_()),
                            Component.m_237113_("Earth"),
                            Component.m_237113_("Give back the Black Star Dragon Balls"), 0.0));
        }
        // On Earth the line is still shown, but the tracker is not re-aimed.
        return new StoryStatus.Status(Reason.SCENE, line);
    }

    /**
     * Passes a downed enemy straight on to GtRegie.
     */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        GtRegie.onDown(level, enemy, owner, questKey);
    }

    /**
     * Passes an ended fight straight on to GtRegie.
     */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        GtRegie.onEnded(level, enemy, owner, questKey);
    }

    /**
     * Runs per party member on quest completion and keeps the WISH phase and the youth arc in step
     * with progress.
     */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey,
                            boolean leads) {
        if (Q1.equals(questKey)) {
            // Math.max keeps an already DONE phase from dropping back to OWED when quest 1 is
            // completed again.
            ClassicScenes.setPhase(member, WISH, Math.max(WISH_OWED, ClassicScenes.phase(member, WISH)));
        }
        // Completing any quest from 2 on while the wish is still owed closes it here too, in case
        // tick never saw the wish. Quest 1 itself (number 1) does not reach this branch.
        if (number(questKey) >= 2 && ClassicScenes.phase(member, WISH) == WISH_OWED) {
            StoryYouth.begin(member, "gt");
            ClassicScenes.setPhase(member, WISH, WISH_DONE);
        }
        // The last quest of the saga ends the youth arc that the wish started.
        if (Q46.equals(questKey)) {
            StoryYouth.end(member, "gt");
        }
        // PersonalBalls is told about every completion, whatever the quest.
        PersonalBalls.onCompleted(member, questKey);
    }

    /** The tracker target on the Old Kai's pillar, or null while the structure is not ready. */
    private static StoryTracker.Target pillar(MinecraftServer server) {
        // Resolves "dragonminez:sacredkaiplanet" to a level key.
        ResourceKey<Level> sacred = dimension(SACRED);
        // The readiness check is made against the overworld's shared spawn position; any state
        // other than READY gives no target.
        if (StructureSite.state(server, sacred, DMZStructures.OLDKAI_PILLAR,
                server.m_129783_().m_220360_()) != StructureSite.State.READY) {
            return null;
        }
        StructureSite.Piece piece = StructureSite.piece(
                StructureSite.start(sacred, DMZStructures.OLDKAI_PILLAR), PILLAR);
        // The structure is ready but holds no "oldkai_pillar" piece, so there is nothing to aim
        // at.
        if (piece == null) {
            return null;
        }
        // piece.world turns PLATFORM, which is local to the piece, into world coordinates; the .5
        // parts of x and z put the point at a block's centre.
        return new StoryTracker.Target(sacred.m_135782_(), piece.world(PLATFORM),
                Guidance.placeName(PILLAR),
                Component.m_237115_("entity." + OLD_KAI.replace(':', '.')), 0.0);
    }

    static ResourceKey<Level> dimension(String id) {
        // Builds a level ResourceKey in the dimension registry from a plain id string.
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id));
    }

// ########################## Self-test ##########################

    /** Checks the GT saga's tables for consistency; returns one complaint per problem found. */
    public static List<String> selfTest() {
        // An empty list means every check passed; each failed check adds one sentence.
        List<String> complaints = new ArrayList<>();
        var concedes = ClassicEnds.End.CONCEDES;
        var retreats = ClassicEnds.End.RETREATS;
        var felled = ClassicEnds.End.FELLED_BY_OTHER;
        // GUIDES must leave out MANUAL_START and ACTIVE, must include REQUIREMENTS and every
        // MAIN_WAITS reason, and held() must pass only GT keys.
        if (GUIDES.contains(Reason.MANUAL_START) || GUIDES.contains(Reason.ACTIVE)
                || !GUIDES.contains(Reason.REQUIREMENTS) || !GUIDES.containsAll(MAIN_WAITS)
                || !held(Q3).equals(Q3) || !held("buu_saga:3").isEmpty() || !held(null).isEmpty()) {
            complaints.add("gt: the branch's way covers NOW's START or an active fight, "
                    + "or shows for another saga's quest");
        }
        // These three loops repeat endFor's rows, so any edit to one side must be made on the
        // other.
        for (int n : new int[]{1, 12, 15, 17, 19, 22, 28, 29, 36, 40, 41, 42, 45}) {
            if (endFor(SAGA + n) != concedes) {
                complaints.add("gt: quest " + n + " would fight a friend down instead of a bout"
                        + " that stops");
            }
        }
        for (int n : new int[]{3, 6, 7, 10, 11, 13, 14, 16, 27, 38, 39, 43}) {
            if (endFor(SAGA + n) != retreats) {
                complaints.add("gt: at quest " + n + " the possessed or the villain do not break"
                        + " off as the show tells");
            }
        }
        for (int n : new int[]{21, 30, 32, 33, 34, 35, 37, 46}) {
            if (endFor(SAGA + n) != felled) {
                complaints.add("gt: the villain of quest " + n + " dies by the player's hand");
            }
        }
        if (endFor(Q20) != ClassicEnds.End.TRANSFORMATION_ENDS
                || endFor(Q44) != ClassicEnds.End.TRANSFORMATION_ENDS) {
            complaints.add("gt: the golden ape or Gogeta would be fought down instead of"
                    + " running out");
        }
        // Checks that ClassicEnds.endFor gives the same answers for GT keys as the table here
        // does.
        if (ClassicEnds.endFor(Q1) != concedes || ClassicEnds.endFor(Q46) != felled
                || ClassicEnds.endFor(Q25) != ClassicEnds.End.KNOCKOUT) {
            complaints.add("gt: ClassicEnds does not hand the GT fights to these scenes"
                    + " - DragonMineZ' KILL would take them");
        }
        // Includes 0 and LAST+1 ("gt_saga:0", "gt_saga:47"), which must fall to the switch's
        // default.
        for (int n : new int[]{2, 9, 18, 31, 0, LAST + 1}) {
            if (endFor(SAGA + n) != null) {
                complaints.add("gt: our ending reaches quest " + n + " - it is DragonMineZ' own");
            }
        }
        // Exercises TRANSFORMS: the early Trunks form at 22 must not be ended, while his later
        // form and every other listed friend or foe must be.
        if (ends(Q22, "dragonminez:saga_trunks_gt") || !ends(Q22, "dragonminez:saga_trunks_gt_ssj")
                || !ends(Q27, "dragonminez:saga_super_17") || !ends(Q29, "dragonminez:saga_a18_gt")
                || !ends(Q29, "dragonminez:saga_goku_gt")
                || !ends(Q28, "dragonminez:saga_goku_gt_ssj4")) {
            complaints.add("gt: Super 17's chapter ends wrong - Trunks before his change, or"
                    + " a friend by the player's hand");
        }
        // no friendly fight may end in a death, and no ending may be reachable by an ally
        for (int q = 1; q <= LAST; q++) {
            String key = SAGA + q;
            for (String type : new String[]{null, "dragonminez:saga_a18_gt",
                    "dragonminez:saga_goten_gt_baby"}) {
                Kind k = kind(key, type);
                ClassicEnds.End e = endFor(key);
                if (k != null && k != Kind.VILLAIN && (e == null || e == felled)) {
                    complaints.add("gt: the " + k + " at quest " + q + " could end in a death");
                }
            }
            ClassicEnds.End e = endFor(key);
            // Every GT ending's threshold must stay below 0.25.
            if (e != null && e.threshold >= .25) {
                complaints.add("gt: an ally could take quest " + q + " to its ending");
            }
        }
        // Spot-checks kind(), including both of 29's branches and both of 14's, and 2 returning
        // null.
        if (kind(Q26, "dragonminez:saga_vegeta_gt") != Kind.CONFLICT
                || kind(Q29, "dragonminez:saga_a18_gt") != Kind.CONFLICT
                || kind(Q29, "dragonminez:saga_goku_gt") != Kind.TRAINING
                || kind(Q13, null) != Kind.CONFLICT
                || kind(Q12, null) != Kind.CONFLICT || kind(Q15, null) != Kind.TRAINING
                || kind(Q17, null) != Kind.TRAINING
                || kind(Q22, null) != Kind.TRAINING || kind(Q40, null) != Kind.TRAINING
                || kind(Q14, "dragonminez:saga_super_baby_vegeta") != Kind.VILLAIN
                || kind(Q14, "dragonminez:saga_trunks_gt_baby") != Kind.CONFLICT
                || kind(Q25, null) != Kind.VILLAIN
                || kind(Q2, null) != null || endFor(Q24) != ClassicEnds.End.KNOCKOUT) {
            complaints.add("gt: a fight is told as the wrong kind - a conflict as training, or a"
                    + " friend as a villain");
        }
        // A guiding status becomes SCENE, ACTIVE and SCHEDULED survive, Q7 (which has no line)
        // keeps STORY_OVER, and null or empty input gives null.
        if (nowFor(new StoryStatus.Status(Reason.STORY_OVER, null), Q3).reason() != Reason.SCENE
                || !now(Q3).contains("Imecka") || !now(Q15).contains("Tuffle")
                || !now(Q23).contains("Other World")
                || !now(Q18).contains("Sacred World")
                || now(Q3).contains("shortened") || now(Q18).contains("shortened")
                || now(Q23).contains("shortened")
                || nowFor(new StoryStatus.Status(Reason.ACTIVE, "x"), Q3).reason()
                != Reason.ACTIVE || nowFor(new StoryStatus.Status(Reason.SCHEDULED, "9"), Q3)
                .reason() != Reason.SCHEDULED
                || nowFor(new StoryStatus.Status(Reason.STORY_OVER, null), Q7).reason()
                != Reason.STORY_OVER || nowFor(null, Q3) != null || now("") != null
                || now(null) != null) {
            complaints.add("gt: NOW hides the main story's step behind the branch, a travel"
                    + " transition does not name its place, or shows a development label");
        }
        // Each listed step must have a line, and each line must begin with "GT".
        for (String q : new String[]{Q2, Q3, Q9, Q10, Q18, Q22, Q23, Q26, Q27, Q31, Q32}) {
            if (now(q) == null || !now(q).startsWith("GT")) {
                complaints.add("gt: NOW has no line for the branch's step " + q);
            }
        }
        // Repeats the two knockout rows of endFor.
        for (int n : new int[]{4, 5, 8, 23, 24, 25}) {
            if (endFor(SAGA + n) != ClassicEnds.End.KNOCKOUT) {
                complaints.add("gt: the beaten of quest " + n + " do not lie where they fell"
                        + " (table)");
            }
        }
        if (endFor(Q26) != concedes) {
            complaints.add("gt: a Z Fighter is fought down at 26");
        }
        // SAGA.replace("gt", "buu") gives "buu_saga:", so this checks that a Buu key with the same
        // number gets no GT ending.
        if (endFor(SAGA.replace("gt", "buu") + 19) != null          // another saga's "19"
                || endFor(null) != null) {
            complaints.add("gt: these endings reach into another saga");
        }
        // Checks each TRANSFORMS entry from both sides, and checks that quests without an entry
        // (16, 25) accept any type.
        if (ends(Q14, "dragonminez:saga_baby_vegeta")
                || !ends(Q14, "dragonminez:saga_super_baby_vegeta")
                || !ends(Q14, "dragonminez:saga_goten_gt_baby")
                || ends(Q19, "dragonminez:saga_goku_gt_ssj")
                || !ends(Q19, "dragonminez:saga_goku_gt_ssj3")
                || ends(Q20, "dragonminez:saga_super_baby_vegeta2")
                || !ends(Q16, "dragonminez:saga_super_baby_vegeta2")
                || ends(Q36, "dragonminez:saga_neo_shenron")
                || !ends(Q36, "dragonminez:saga_neo_shenron_transformed")
                || !ends(Q25, "dragonminez:saga_nappa")) {
            complaints.add("gt: a form DragonMineZ changes itself is ended before its change, "
                    + "or the last form is not ended");
        }
        // current() must return the first accepted key and "" when nothing matches, and number()
        // must give 0 for a bad suffix or another saga.
        if (!Q14.equals(current(Set.of(Q14, Q15)::contains))
                || !current(k -> false).isEmpty() || !current(given -> "buu_saga:35".equals(given)).isEmpty()
                || number(SAGA + "x") != 0 || number("buu_saga:46") != 0) {
            complaints.add("gt: the held GT quest is not the first accepted, or a quest outside"
                    + " the GT saga is read as one");
        }
        // Every GT quest from 1 to LAST must have an entry in SuperScenes' direction table.
        for (int q = 1; q <= LAST; q++) {
            if (SuperScenes.scene(SAGA + q) == null) {
                complaints.add("gt: quest " + q + " has no scene of the direction table");
            }
        }
        // Quest 10's line must name Satan City rather than Goku's house, and WISH_WAY must name
        // the Lookout and begin with "GT".
        if (!now(Q10).contains("Satan City") || now(Q10).contains("Goku's house")
                || !WISH_WAY.contains("Lookout") || !WISH_WAY.startsWith("GT")) {
            complaints.add("gt: NOW sends the player to Goku's house for Goten (B1), or not to"
                    + " the Lookout for the wish");
        }
        return complaints;
    }
}
