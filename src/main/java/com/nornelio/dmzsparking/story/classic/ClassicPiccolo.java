/*
 * Stages the King Piccolo stretch of the Classic saga, quests 37 to 45, as scripted scenes around
 * each fight. It tracks one scene phase per player, stored through ClassicScenes under the scene
 * name "piccolo". The phase only moves forward, so each announcement plays once. tick handles what
 * happens before a fight: the flashback notice, the fish on Yajirobe's spit, the arrivals at the
 * prairie and Korin Tower, and directions to the tower. onJoin, onDown, onEnded and onCompleted
 * are the fight hooks; they place figures, remove them and queue dialogue. Figures and shows are
 * keyed by the player's id, and the small pure helpers are checked by selfTest.
 */
package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.server.world.structure.helper.QuestStructureHints;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.SceneFx;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Classic Saga - the King Piccolo part (quests 37 to 45): the Krillin flashback, Yajirobe's prairie,
 * Tambourine, King Piccolo, Goku at Korin Tower, Pilaf's machines, Drum and the young King Piccolo.
 */
public final class ClassicPiccolo {
    /**
     * Quest keys for this part of the saga, compared with equals throughout and used as the switch
     * labels in the fight hooks.
     */
    static final String Q37 = "classic_saga:37";
    static final String Q38 = "classic_saga:38";
    static final String Q39 = "classic_saga:39";
    static final String Q40 = "classic_saga:40";
    static final String Q41 = "classic_saga:41";
    static final String Q42 = "classic_saga:42";
    static final String Q43 = "classic_saga:43";
    static final String Q44 = "classic_saga:44";
    static final String Q45 = "classic_saga:45";

    /**
     * Scene phases in story order; the code compares them with < and >= and raises them with
     * Math.max, so new phases must keep this numeric order.
     */
    static final String SCENE = "piccolo";
    static final int P_NONE = 0;
    static final int P_FLASHBACK = 1;
    static final int P_FALLEN = 2;
    static final int P_YAJIROBE = 3;
    static final int P_FLED = 4;
    static final int P_GOKU = 5;
    static final int P_FUSED = 6;
    static final int P_DONE = 7;

    /**
     * Structure id tested with QuestLocationHelper.isInStructure to decide whether the player or
     * an enemy stands at Korin Tower, and looked up in the structure hint cache by tower().
     */
    static final String LOOKOUT = "dragonminez:kamilookout";
    static final String TAMBOURINE = "dragonminez:saga_tambourine";
    static final String KRILLIN = "dragonminez:saga_kid_krillin";
    /**
     * Greatest distance, in blocks, the player may move during the fuse pause for 42 still to
     * count as flowing into 43; continues accepts exactly 32.0 and rejects 33.
     */
    static final double SAME_FIGHT = 32.0;
    static final String KING_OLD = "dragonminez:saga_piccolo_daimao_old";
    static final String YAJIROBE = "dragonminez:saga_yajirobe";
    static final String KING_YOUNG = "dragonminez:saga_piccolo_daimao_young";
    static final String TIEN = "dragonminez:saga_young_tien";
    static final String CYMBAL = "dmzsparking:saga_cl_cymbal";
    /**
     * Order matters: wreck spawns these left to right, so index 1 lands in the middle of the row.
     */
    static final List<String> PILAF_GANG = List.of("dmzsparking:saga_cl_pilaf",
            "dmzsparking:saga_cl_shu", "dmzsparking:saga_cl_mai");
    /**
     * Passed as the variant argument to spawnFigure for each Goku figure in this part; the other
     * figures pass -1.
     */
    static final int PICCOLO_GI = 2;
    static final int FUSE_DELAY = 60; // ticks between the fuse line and the follow-up check
    // Horizontal distance to Yajirobe's spot at which the prairie scene is told.
    static final double PRAIRIE_NEAR = 20.0;
    // Distance from the spit within which the roasting fish is shown.
    static final double FISH_SHOWN = 64.0;
    /**
     * Entity type spawned as the roasting fish by fish().
     */
    static final String GIANT_FISH = "dragonminez:giant_fish";

    /**
     * Holds only static hooks and constants and is never instantiated.
     */
    private ClassicPiccolo() {}

    /** How the figure's fight ends for the given quest; null keeps the default end. */
    static ClassicEnds.End endFor(String questKey) {
        // Needed because a switch on a null String throws NullPointerException; a null key keeps
        // the default end.
        if (questKey == null) return null;
        // Quests 39 and 42 to 45 fall to default and keep the default end, and selfTest fails if
        // any of them is given one.
        return switch (questKey) {
            case Q37 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q38 -> ClassicEnds.End.CONCEDES;
            case Q40 -> ClassicEnds.End.RETREATS;
            case Q41 -> ClassicEnds.End.CONCEDES;
            default -> null;
        };
    }

    /** The quest that is fought at Korin Tower. */
    static boolean atTowerQuest(String questKey) {
        // Written as Q41.equals(questKey) so a null key simply answers false.
        return Q41.equals(questKey);
    }

    /**
     * The fish spawns at SPIT and faces SPIT_END. The two templates differ only by 2 blocks along
     * x, which gives the spit its direction.
     */
    private static final Encounters.Site SPIT = Encounters.template(Level.f_46428_, Encounters.PRAIRIE,
            "dmzsparking:yajirobe_prairie", new Vec3(32.5, 5.7, 31.5), "Yajirobe's fire", false);
    private static final Encounters.Site SPIT_END = Encounters.template(Level.f_46428_, Encounters.PRAIRIE,
            "dmzsparking:yajirobe_prairie", new Vec3(34.5, 5.7, 31.5), "Yajirobe's fire", false);

    /** The fish on Yajirobe's spit is shown during quests 38 to 40 while the player is near enough. */
    static boolean fishShown(String questKey, double distance) {
        // Inclusive bound: at 64.0 blocks the fish is shown, and at 64.1 it is taken away on the
        // next call.
        return (Q38.equals(questKey) || Q39.equals(questKey) || Q40.equals(questKey))
                && distance <= FISH_SHOWN;
    }

    /**
     * Per-player figure key, so each player has their own fish and looking one up never finds
     * another player's.
     */
    static String fishKey(ServerPlayer owner) {
        return owner.m_20148_() + ":piccolo.fish";
    }

    /** Keeps the giant fish over Yajirobe's fire while it should be shown, and removes it otherwise. */
    private static void fish(ServerPlayer player, ServerLevel level, String questKey) {
        // Either spot can be null, and then the fish is removed rather than placed.
        Vec3 at = SPIT.spot(level, player);
        Vec3 end = SPIT_END.spot(level, player);
        String key = fishKey(player);
        // A fish is placed only when both spots resolve, the quest is 38, 39 or 40, and the player
        // is within FISH_SHOWN of the start spot.
        if (at != null && end != null && fishShown(questKey, player.m_20182_().m_82554_(at))) {
            Entity fish = ClassicScenes.figure(level, key);
            // An existing fish is left as it is; only a missing one is spawned, so repeated calls
            // keep a single fish per player.
            if (fish == null) {
                fish = ClassicScenes.spawnFigure(level, GIANT_FISH, at, end, -1, key, false);
                // If the spawn fails, nothing more is done this call, and the next call tries
                // again because the figure is still missing.
                if (fish == null) return;
                // The same flag is set on Goku and Tambourine when they are placed above the
                // ground, which keeps the fish over the fire instead of at its spawn height.
                fish.m_20242_(true);
                // Face the fish along the spit, from its start toward its end.
                float yaw = (float) Math.toDegrees(Math.atan2(-(end.f_82479_ - at.f_82479_),
                        end.f_82481_ - at.f_82481_));
                // With the spots 2 blocks apart along +x and none along z, the yaw is
                // toDegrees(atan2(-2, 0)) = -90 degrees.
                fish.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
                // For a Mob, two further rotation values get the same yaw, so every facing it
                // keeps agrees with the one set just above.
                if (fish instanceof Mob mob) { mob.m_5616_(yaw); mob.f_20883_ = yaw; }
            }
        } else if (ClassicScenes.figure(level, key) != null) {
            // Runs only when a fish exists, so there is no removal call while none is standing.
            ClassicScenes.removeFigure(level, key, false); // far away, or a later part: nothing to roast
        }
    }

    /** 41's clause, pure: a start is refused only while the tower is known and the player stands
     * outside it. null = go. */
    static String refusal(String questKey, boolean placeKnown, boolean inside) {
        // Only quest 41 is ever held. For example, (41, known, outside) gives the message, while
        // (41, unknown, outside) gives null, so the fight is not blocked while the tower's
        // position is missing.
        if (atTowerQuest(questKey) && placeKnown && !inside) {
            return "Goku comes down from Korin Tower - meet him there.";
        }
        return null;
    }

    /** Pure: the flashback is announced once before Classic 37 is accepted. */
    static int flashback(int phase, String questKey, boolean accepted) {
        // Only P_NONE is below P_FLASHBACK, so this returns P_FLASHBACK just once, for an
        // unaccepted 37; once the phase is stored, every later call returns it unchanged.
        return Q37.equals(questKey) && !accepted && phase < P_FLASHBACK ? P_FLASHBACK : phase;
    }

    /** Pure advance: an arrival is told only at the place, only once, and only for 38 and 41. */
    static int arrive(int phase, String questKey, boolean atTower) {
        // Not at the place: the phase is never changed, whatever the quest.
        if (!atTower) return phase;
        // Example: 38 at the spot with phase P_FALLEN (2) gives P_YAJIROBE (3); with phase 3 or
        // more, control falls to the next line, which leaves the phase alone because the quest is
        // not 41.
        if (Q38.equals(questKey) && phase < P_YAJIROBE) return P_YAJIROBE;
        // Example: 41 with phase P_FLED (4) gives P_GOKU (5), and a second call with 5 returns 5,
        // so the arrival is told once.
        return Q41.equals(questKey) && phase < P_GOKU ? P_GOKU : phase;
    }

    /** Pure: whether 42 flows on into 43 as the same fight. */
    static boolean continues(String questKey, boolean live, boolean leads, boolean online, double moved) {
        // Every condition must hold. For example, (42, live, leads, online, 5 blocks) continues,
        // while the same with 33 blocks, with quest 43, or with any flag false does not.
        return Q42.equals(questKey) && live && leads && online && moved <= SAME_FIGHT;
    }

    /**
     * Drives the pre-fight scenes for the player's current quest and returns the status to show,
     * which is either the given one or a directions status from ClassicPlaces.far. Each step
     * compares a pure phase helper with the stored phase, and it writes the new phase before
     * playing any lines. Because of that order, calling it again does not replay a scene.
     */
    static StoryStatus.Status tick(ServerPlayer player, PlayerQuestData pqd, String questKey,
                                   StoryStatus.Status status) {
        ServerLevel level = player.m_284548_();
        // In any other dimension nothing is staged, and the status passes through untouched.
        if (level.m_46472_() != Level.f_46428_) return status;
        boolean accepted = pqd.isQuestAccepted(questKey);

        int phase = ClassicScenes.phase(player, SCENE);
        // The flashback returns early, so on that call no fish, landing or arrival is handled;
        // those follow on the next call.
        if (flashback(phase, questKey, accepted) != phase) {
            ClassicScenes.setPhase(player, SCENE, P_FLASHBACK);
            // Lines are scheduled 10 ticks ahead of the level's current game time under the
            // player's show id.
            ClassicScenes.lines(show(player), level, player.m_20182_(), player, level.m_46467_() + 10L, 70,
                    ClassicScenes.line("piccolo.flashback.1", null,
                            "Flashback - the night after the 22nd tournament. The arena is empty; "
                                    + "Krillin went back for Goku's forgotten bag."),
                    ClassicScenes.line("piccolo.flashback.click", null,
                            "You play what happened there - the demon's part. Krillin is in the empty arena: "
                                    + "right-click him to begin."));
            return status;
        }

        // Both run for every quest; fish and lands check the quest key themselves, and fish also
        // removes a fish left over from an earlier part.
        fish(player, level, questKey);
        ClassicPiccolo.lands(level, player, questKey);

        // 38's arrival is measured against its encounter spot, not the tower, so it is handled in
        // prairie and returns from there.
        if (Q38.equals(questKey)) return prairie(player, level, phase, status);
        if (!atTowerQuest(questKey)) return status;
        BlockPos tower = tower();
        // Without a cached tower position, 41 gets neither an arrival scene nor directions.
        if (tower == null) return status;
        boolean inside = QuestLocationHelper.isInStructure(level, player.m_20183_(), LOOKOUT);
        // inside is computed once and used both for the arrival and for the directions check
        // below.
        int to = arrive(phase, questKey, inside);
        if (to != phase) {
            // The phase is stored before any lines or figures, so a later call in the same state
            // sees P_GOKU and tells nothing.
            ClassicScenes.setPhase(player, SCENE, to);
            ClassicPlaces.logPlaceRule(level, player, "Korin Tower", tower, "inside " + LOOKOUT, true,
                    ClassicPlaces.horizontal(player.m_20182_(), tower));
            String show = show(player);
            ClassicScenes.lines(show, level, player.m_20182_(), player, level.m_46467_() + 10L, 60,
                    ClassicScenes.line("piccolo.tower.goku.1", null,
                            "Something drops from the clouds and lands hard at the tower's foot - Goku, grinning."));
            // With no known fight spot for 41, Goku is placed by ClassicScenes.away, using the
            // player's position and a point one block toward negative z at distance 5.
            Vec3 fight = Encounters.placeOf(player, Q41);
            // Read before spawnFigure so a Goku already standing there is recognised and is
            // neither lifted nor walked down again.
            boolean waiting = ClassicScenes.figure(level, gokuKey(player)) != null;
            Entity goku = ClassicScenes.spawnFigure(level, "dragonminez:saga_kid_goku",
                    fight != null ? fight
                            : ClassicScenes.away(player.m_20182_(), player.m_20182_().m_82520_(0.0, 0.0, -1.0), 5.0),
                    player.m_20182_(), PICCOLO_GI, gokuKey(player), false);
            // The spot Goku stands on right after spawning, remembered before he is lifted so he
            // can walk back down to it.
            Vec3 ground = goku == null ? null : goku.m_20182_();
            // Only a freshly placed Goku is raised 14 blocks; one that was already waiting keeps
            // his position.
            if (goku != null && !waiting) {
                // A newly placed Goku starts high above his spot and drops down to it.
                goku.m_20242_(true);
                goku.m_6034_(goku.m_20185_(), goku.m_20186_() + 14.0, goku.m_20189_());
            }
            // The second and third lines are wrapped in a Runnable so they start only when Goku's
            // movement finishes, or at once when there is nothing to move.
            Runnable speak = () -> ClassicScenes.lines(show, level, player.m_20182_(), player,
                    level.m_46467_() + 5L, 60,
                    ClassicScenes.line("piccolo.tower.goku.2", "Goku",
                            "Korin gave me the Ultra Divine Water - it nearly killed me, but I feel great! "
                                    + "Before I go after King Piccolo..."),
                    ClassicScenes.line("piccolo.tower.goku.3", "Goku",
                            "...fight me! I want to know how strong I got."));
            // No fight spot: Goku walks up to the player. A fresh Goku at the fight spot walks
            // back to his ground position. In the remaining cases, an old Goku or a failed spawn,
            // the lines play at once.
            if (fight == null) {
                ClassicScenes.walkUp(level, gokuKey(player), player, true, speak);
            } else if (ground != null && !waiting) {
                ClassicScenes.walk(level, gokuKey(player), ground, true, speak);
            } else {
                speak.run();
            }
        }
        // Directions are given until 41 is accepted or the player is at the tower. They point at
        // the fight spot when known, else at the tower, and this can happen on the same call as
        // the arrival.
        if (!accepted && !inside) {
            Vec3 waits = Encounters.placeOf(player, Q41);
            return ClassicPlaces.far(player, waits != null ? BlockPos.m_274446_(waits) : tower,
                    "Korin Tower, the white pillar below Kami's Lookout", "Korin Tower", "Goku");
        }
        return status;
    }

    private static StoryStatus.Status prairie(ServerPlayer player, ServerLevel level, int phase,
                                              StoryStatus.Status status) {
        // With no recorded place for 38, the prairie scene cannot play and the status is returned
        // as it came.
        Vec3 spot = Encounters.placeOf(player, Q38);
        if (spot == null) return status;
        double d = ClassicPlaces.horizontal(player.m_20182_(), BlockPos.m_274446_(spot));
        // Near is inclusive: at a horizontal distance of 20.0 the scene plays, at 20.5 it waits.
        int to = arrive(phase, Q38, d <= PRAIRIE_NEAR);
        if (to != phase) {
            ClassicScenes.setPhase(player, SCENE, to);
            // The place rule is logged as met, with the measured distance, just as the arrival is
            // stored.
            ClassicPlaces.logPlaceRule(level, player, "Yajirobe's prairie", BlockPos.m_274446_(spot),
                    "within " + PRAIRIE_NEAR + " of Yajirobe's spot", true, d);
            // The slain Cymbal is placed as the scene is told; the intro's dress hook for 38
            // places it as well.
            cymbal(level, player, spot);
            // These lines start 40 ticks ahead, later than the other arrivals, which use 10.
            ClassicScenes.lines(show(player), level, player.m_20182_(), player,
                    level.m_46467_() + 40L, 60,
                    ClassicScenes.line("piccolo.prairie.yajirobe.1", null,
                            "A clearing below pale cliffs. By a fire sits a fat samurai, "
                                    + "a giant fish turning on its spit."),
                    ClassicScenes.line("piccolo.prairie.cymbal", null,
                            "At the edge of the clearing lies a winged demon, cut down - "
                                    + "Yajirobe's doing."),
                    ClassicScenes.line("piccolo.prairie.yajirobe.2", "Yajirobe",
                            "Mine. Don't even look at it. Another of the demon's lot, are you?"),
                    ClassicScenes.line("piccolo.prairie.yajirobe.3", null,
                            "He will not listen. Face him when you are ready."));
        }
        // prairie never replaces the status, even when the scene plays.
        return status;
    }

    /** The reason a tower fight may not start where the controller stands, or null. */
    static String holdsStart(ServerPlayer controller, String questKey) {
        // Uses the controller's own position, so for 41 the fight is held until the controller
        // stands inside the lookout structure, and only while the tower position is cached.
        if (!atTowerQuest(questKey)) return null;
        return refusal(questKey, tower() != null,
                QuestLocationHelper.isInStructure(controller.m_284548_(), controller.m_20183_(), LOOKOUT));
    }

    /** The cached position of Kami's Lookout in the overworld, or null while it is unknown. */
    static BlockPos tower() {
        // Uses only the cached hint and never searches; until the cache has coordinates, the tower
        // counts as unknown.
        QuestPrerequisites.StructureHint hint = QuestStructureHints.getCached(LOOKOUT);
        // The hint must also name the same dimension that tick stages in, compared by its id
        // string; a hint from another dimension is ignored.
        if (hint != null && hint.hasCoordinates()
                && Level.f_46428_.m_135782_().toString().equals(hint.dimensionId())) {
            return new BlockPos(hint.x(), hint.y(), hint.z());
        }
        return null;
    }

    /**
     * Called with the spawned enemy of a fight. It places that enemy where the matching waiting
     * figure stood and tells the opening lines, unless the encounter intro already told them.
     */
    static void onJoin(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey) {
        // Taken before any move below, so the lines for 42 and 45 are anchored at the spawn point,
        // not at the robot or figure position.
        Vec3 at = enemy.m_20182_();
        // For 41 only, logs whether the enemy stands inside the lookout, with -1 as the distance
        // when the tower is unknown.
        if (atTowerQuest(questKey)) {
            BlockPos tower = tower();
            ClassicPlaces.logPlaceRule(level, owner, "Korin Tower fight " + questKey + " (enemy at "
                    + enemy.m_20183_().m_123344_() + ")", tower, "enemy inside " + LOOKOUT,
                    QuestLocationHelper.isInStructure(level, enemy.m_20183_(), LOOKOUT),
                    tower == null ? -1 : ClassicPlaces.horizontal(enemy.m_20182_(), tower));
        }
        // questKey must not be null here, because a switch on a null String throws
        // NullPointerException.
        switch (questKey) {
            case Q37 -> unless(level, owner, at, Q37, krillinLines());
            case Q38 -> ClassicScenes.say(level, at, owner,
                    ClassicScenes.line("piccolo.yajirobe", "Yajirobe", "Nobody touches my fish!"));
            case Q39 -> unless(level, owner, at, Q39, tambourineLines());
            case Q40 -> unless(level, owner, at, Q40, kingLines());
            // If no Goku figure is waiting, the enemy stays where it spawned and still speaks.
            case Q41 -> {
                // The enemy takes the place of the waiting Goku figure.
                Entity figure = ClassicScenes.figure(level, gokuKey(owner));
                if (figure != null) {
                    // Position and yaw are copied from the figure and pitch is reset to 0, then
                    // the figure is removed so only one Goku is visible.
                    enemy.m_7678_(figure.m_20185_(), figure.m_20186_(), figure.m_20189_(),
                            figure.m_146908_(), 0.0f);
                    ClassicScenes.removeFigure(level, gokuKey(owner), false);
                }
                ClassicScenes.say(level, enemy.m_20182_(), owner, ClassicScenes.line(
                        "piccolo.goku", "Goku", "Okay - show me what you've got! Nobody gets hurt, promise."));
            }
            case Q42 -> {
                // The enemy takes the place of the intro robot of the same type.
                for (int i = 1; i <= 2; i++) {
                    String key = robotKey(owner, i);
                    Entity robot = ClassicScenes.figure(level, key);
                    if (robot != null && robot.m_6095_() == enemy.m_6095_()) {
                        enemy.m_7678_(robot.m_20185_(), robot.m_20186_(), robot.m_20189_(),
                                robot.m_146908_(), 0.0f);
                        ClassicScenes.removeFigure(level, key, false);
                        break;
                    }
                }
                // Runs whether or not a robot was found.
                unless(level, owner, at, Q42, pilafLines());
            }
            case Q43 -> {
                // Plays a change effect at the spot where the fused machine appears, before
                // Pilaf's line.
                SceneFx.changeAt(level, at);
                ClassicScenes.say(level, at, owner, ClassicScenes.line("piccolo.fused", "Pilaf",
                        "Behold - the three become one! Now you're finished!"));
            }
            case Q44 -> unless(level, owner, at, Q44, drumLines());
            case Q45 -> {
                // The enemy takes the place of the young King Piccolo figure from 44's stage.
                Entity young = ClassicScenes.figure(level, youngKey(owner));
                if (young != null) {
                    enemy.m_7678_(young.m_20185_(), young.m_20186_(), young.m_20189_(),
                            young.m_146908_(), 0.0f);
                    ClassicScenes.removeFigure(level, youngKey(owner), false);
                }
                unless(level, owner, at, Q45, youngLines());
            }
            default -> {}
        }
    }

    /**
     * Plays a short scene as an enemy goes down; quests other than 37, 38, 40 and 41 have nothing
     * here. A null owner means there is nobody to play to, so it returns at once.
     */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (owner == null) return;
        Vec3 at = enemy.m_20182_();
        switch (questKey) {
            // Tambourine flies in from behind the fallen Krillin and finishes him.
            case Q37 -> {
                // A unit vector pointing opposite to the enemy's facing, so Tambourine comes from
                // behind Krillin.
                Vec3 back = Vec3.m_82498_(0.0f, enemy.m_146908_() + 180.0f);
                String key = owner.m_20148_() + ":piccolo.tambourine";
                // Spawned 12 blocks behind and then raised 8 blocks, so he flies in rather than
                // walking.
                Entity tambourine = ClassicScenes.spawnFigure(level, TAMBOURINE,
                        at.m_82549_(back.m_82490_(12.0)), at, -1, key, false);
                if (tambourine != null) {
                    tambourine.m_20242_(true);
                    tambourine.m_6034_(tambourine.m_20185_(), tambourine.m_20186_() + 8.0,
                            tambourine.m_20189_());
                }
                // Tambourine moves to 4 blocks behind the body; his lines are the walk's callback,
                // so they wait for him to arrive.
                ClassicScenes.walk(level, key, at.m_82549_(back.m_82490_(4.0)), true,
                        () -> ClassicScenes.lines(show(owner) + ".down", level, at, owner,
                                level.m_46467_() + 5L, 40,
                                ClassicScenes.line("piccolo.krillin.down.1", "Tambourine",
                                        "Enough playing. The demon king wants the boy with the bag."),
                                ClassicScenes.line("piccolo.krillin.down.2", null,
                                        "Tambourine strikes once. Krillin falls and does not get up.")));
            }
            // These lines use the show id with ".down" added, a separate id from the main one.
            case Q38 -> ClassicScenes.lines(show(owner) + ".down", level, at, owner, level.m_46467_() + 5L, 30,
                    ClassicScenes.line("piccolo.yajirobe.down", "Yajirobe",
                            "Fine, fine! You're no demon... You can have the tail."));
            case Q40 -> ClassicScenes.lines(show(owner) + ".down", level, at, owner, level.m_46467_() + 5L, 30,
                    ClassicScenes.line("piccolo.king.down", "King Piccolo",
                            "Insolent... I waste no more of this old body on you. Once I am young again, you die."));
            case Q41 -> ClassicScenes.lines(show(owner) + ".down", level, at, owner, level.m_46467_() + 5L, 30,
                    ClassicScenes.line("piccolo.goku.down", "Goku",
                            "Whoa, okay, okay! You win! Now I know - we can beat him."));
            default -> {}
        }
    }

    /**
     * Runs as a fight ends. For 37 and 40 it raises the phase with Math.max, so a later phase
     * already reached is never lowered.
     */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        Vec3 at = enemy.m_20182_();
        switch (questKey) {
            case Q37 -> {
                ClassicScenes.setPhase(owner, SCENE, Math.max(P_FALLEN, ClassicScenes.phase(owner, SCENE)));
                String show = show(owner);
                // Tambourine's figure is ended 10 ticks from now, before the closing lines at +60.
                ClassicScenes.beat(show, level.m_46467_() + 10L,
                        () -> ClassicScenes.regieEnd(level, Q37, "tambourine",
                                owner.m_20148_() + ":piccolo.tambourine", owner.m_20182_()));
                ClassicScenes.lines(show, level, at, owner, level.m_46467_() + 60L, 70,
                        ClassicScenes.line("piccolo.krillin.end.1b", null,
                                "Tambourine rises into the night and is gone. Krillin lies still on the stone."),
                        ClassicScenes.line("piccolo.krillin.end.2", null,
                                "End of the flashback. Krillin was killed by Tambourine - Goku found "
                                        + "him there and swore to stop the one who sent him."));
            }
            case Q40 -> {
                // King Piccolo flees; afterwards Yajirobe leads the player toward Korin Tower.
                ClassicScenes.setPhase(owner, SCENE, Math.max(P_FLED, ClassicScenes.phase(owner, SCENE)));
                // lines returns a tick value; Yajirobe's lead is queued 20 ticks after it.
                long t = ClassicScenes.lines(show(owner), level, at, owner, level.m_46467_() + 30L, 60,
                        ClassicScenes.line("piccolo.king.end", null,
                                "King Piccolo rises into the sky and is gone - he still needs the last "
                                        + "Dragon Ball for his wish."));
                ClassicScenes.beat(show(owner), t + 20L, () -> yajirobeLeads(level, owner));
            }
            default -> {}
        }
    }

    /** Yajirobe walks up to the player, speaks, and walks off toward Korin Tower. */
    static void yajirobeLeads(ServerLevel level, ServerPlayer owner) {
        // The beat can run long after scheduling, so it stops if the player is dead or has changed
        // level.
        if (!owner.m_6084_() || owner.m_9236_() != level) return;
        String key = owner.m_20148_() + ":piccolo.yajirobe";
        // Yajirobe starts 16 blocks from the player, placed by ClassicScenes.away with a point one
        // block toward positive z.
        Vec3 from = ClassicScenes.away(owner.m_20182_(), owner.m_20182_().m_82520_(0.0, 0.0, 1.0), 16.0);
        // If he cannot be spawned, no walk, lines or ending are scheduled.
        if (ClassicScenes.spawnFigure(level, YAJIROBE, from, owner.m_20182_(), -1, key, false) == null) return;
        BlockPos tower = tower();
        // With a known tower, the target is 28 blocks from the player along the flat direction to
        // it. For example, a tower straight along +x gives a point 28 blocks along +x at the
        // player's height. Without a tower, away picks the point from the player and the start
        // point.
        Vec3 way = tower == null
                ? ClassicScenes.away(owner.m_20182_(), from, 28.0)
                : owner.m_20182_().m_82549_(Vec3.m_82512_(tower).m_82546_(owner.m_20182_())
                        .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(28.0));
        // The chain runs in order: walk up, then the two lines, then the walk toward the tower,
        // then the figure is ended.
        ClassicScenes.walkUp(level, key, owner, false, () -> {
            long t = ClassicScenes.lines(show(owner), level, owner.m_20182_(), owner, level.m_46467_() + 5L, 60,
                    ClassicScenes.line("piccolo.prairie.lead.1", "Yajirobe",
                            "You look terrible. Korin's tower isn't far - the old cat grows beans that fix anything."),
                    ClassicScenes.line("piccolo.prairie.lead.2", "Yajirobe",
                            "Come on, I'm not carrying you the whole way."));
            ClassicScenes.beat(show(owner), t, () -> ClassicScenes.walk(level, key, way, false,
                    () -> ClassicScenes.regieEnd(level, Q40, "yajirobe", key, owner.m_20182_())));
        });
    }

    /**
     * Completion scenes. Only the player whose leads flag is true sees them, but fuse and egg
     * store their phase for every member first.
     */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        switch (questKey) {
            case Q37 -> say(level, member, leads, ClassicScenes.line("piccolo.done.37", null,
                    "A demon's mark, a dead friend - and a trail. NOW shows what comes next."));
            case Q38 -> say(level, member, leads, ClassicScenes.line("piccolo.done.38", "Yajirobe",
                    "That bat-winged demon? Flew past here this morning. He's hunting fighters - "
                            + "he'll find you."));
            case Q39 -> say(level, member, leads, ClassicScenes.line("piccolo.done.39", null,
                    "Far away, King Piccolo feels another of his children die - and turns toward you himself."));
            case Q41 -> {
                // After his line, the standing Goku leaves on his nimbus.
                say(level, member, leads, ClassicScenes.line("piccolo.done.41", "Goku",
                        "Now I'm ready. Let's find King Piccolo!"));
                // 160 ticks after the line, a Goku of that type is looked up through
                // ClassicScenes.twin from the member's position and sent off, but only if one is
                // found.
                ClassicScenes.beat(show(member), level.m_46467_() + 160L, () -> {
                    String stood = ClassicScenes.twin(level, member.m_20148_(),
                            (EntityType<?>) ForgeRegistries.ENTITY_TYPES
                                    .getValue(new ResourceLocation("dragonminez:saga_kid_goku")),
                            member.m_20182_());
                    if (stood != null) ClassicScenes.nimbusOff(level, stood, member.m_20182_());
                });
            }
            case Q42 -> fuse(level, member, leads);
            case Q43 -> wreck(level, member, leads);
            case Q44 -> say(level, member, leads, ClassicScenes.line("piccolo.done.44", null,
                    "Drum is gone. Only the king himself is left."));
            case Q45 -> egg(level, member, leads);
            default -> {}
        }
    }

    /**
     * Non-leaders get nothing, so each completion line is told once per group.
     */
    private static void say(ServerLevel level, ServerPlayer member, boolean leads, Component line) {
        if (!leads) return;
        ClassicScenes.lines(show(member), level, member.m_20182_(), member,
                level.m_46467_() + 30L, 60, line);
    }

    private static void fuse(ServerLevel level, ServerPlayer member, boolean leads) {
        // The phase guard makes the fuse scene play only once. It is stored before the leads
        // check, so members mark it too and never play it later.
        if (ClassicScenes.phase(member, SCENE) >= P_FUSED) return;
        ClassicScenes.setPhase(member, SCENE, P_FUSED);
        if (!leads) return;
        String show = show(member);
        // Where the leader stood at completion; the later check measures movement from here.
        Vec3 fell = member.m_20182_();
        long t = ClassicScenes.lines(show, level, fell, member, level.m_46467_() + 10L, 40,
                ClassicScenes.line("piccolo.fuse.1", null,
                        "The three wrecks crawl together, metal grinding on metal - "
                                + "and stand up as one giant machine."));
        // The check runs FUSE_DELAY (60) ticks after the fuse line ends.
        ClassicScenes.beat(show, t + FUSE_DELAY, () -> {
            boolean online = !member.m_9232_() && member.m_9236_() == level;
            double moved = member.m_20182_().m_82554_(fell);
            // live and leads are passed as true, because this branch is reached only by the
            // leader, so only being offline or having moved more than 32 blocks breaks it. Both
            // outcomes only log; neither one starts anything here.
            if (!continues(Q42, true, true, online, moved)) {
                DMZSparking.LOGGER.info(
                        "[Story] Classic 42 -> 43 for {}: not the same fight any more "
                                + "(online {}, moved {} blocks) - NOW's button starts it.",
                        member.m_36316_().getName(), online, Math.round(moved));
                return;
            }
            DMZSparking.LOGGER.info("[Story] Classic 42 -> 43 for {}: the fused machine stands - "
                    + "it waits for the click.", member.m_36316_().getName());
        });
    }

    /** The figures that crawl out of the wreck after the given quest. */
    static List<String> outOfWreck(String questKey) {
        // Only 43 has a wreck to crawl out of; other quests give an empty list.
        return Q43.equals(questKey) ? PILAF_GANG : List.of();
    }

    private static void wreck(ServerLevel level, ServerPlayer member, boolean leads) {
        if (!leads) return;
        String show = show(member);
        // The wreck point is 6 blocks ahead of the player along their facing.
        Vec3 wreck = member.m_20182_().m_82549_(Vec3.m_82498_(0.0f, member.m_146908_()).m_82490_(6.0));
        // The gang stands in a row across the player's view, in front of the wreck.
        List<String> gang = outOfWreck(Q43);
        for (int i = 0; i < gang.size(); i++) {
            // Side offsets are (i - 1) * 1.5, so the three figures stand at -1.5, 0 and +1.5
            // blocks across the view.
            Vec3 spot = wreck.m_82549_(Vec3.m_82498_(0.0f, member.m_146908_() + 90.0f).m_82490_((i - 1) * 1.5));
            ClassicScenes.spawnFigure(level, gang.get(i), spot, member.m_20182_(), -1,
                    member.m_20148_() + ":piccolo.gang" + i, false);
        }
        SceneFx.dust(level, wreck, 20);
        long t = ClassicScenes.lines(show, level, wreck, member, level.m_46467_() + 30L, 50,
                ClassicScenes.line("piccolo.wreck.1", null,
                        "Smoke pours from the wreck. A hatch pops open - Pilaf, Shu and Mai tumble out, coughing."),
                ClassicScenes.line("piccolo.wreck.2", "Emperor Pilaf",
                        "M-my magnificent machine...! Retreat! This is not over!"),
                ClassicScenes.line("piccolo.wreck.3", "Mai",
                        "Sir, the King Piccolo plan is over, too. Run!"));
        // The gang is ended 30 ticks before the returned tick, while the dialogue is still
        // finishing.
        ClassicScenes.beat(show, t - 30L, () -> {
            for (int i = 0; i < gang.size(); i++) {
                ClassicScenes.regieEnd(level, Q43, "gang",
                        member.m_20148_() + ":piccolo.gang" + i, member.m_20182_());
            }
        });
    }

    private static void egg(ServerLevel level, ServerPlayer member, boolean leads) {
        // Same once-only rule as fuse: the phase is stored for every member, and the scene plays
        // only for the leader.
        if (ClassicScenes.phase(member, SCENE) >= P_DONE) return;
        ClassicScenes.setPhase(member, SCENE, P_DONE);
        if (!leads) return;
        String show = show(member);
        long t = ClassicScenes.lines(show, level, member.m_20182_(), member, level.m_46467_() + 30L, 70,
                ClassicScenes.line("piccolo.egg.1b", null,
                        "King Piccolo lies still. With his last breath he speaks of a son."),
                ClassicScenes.line("piccolo.egg.2", "King Piccolo",
                        "My son... will have his revenge..."));
        // Goku walks up, speaks, and leaves on his nimbus.
        String key = gokuKey(member);
        // Goku is placed 14 blocks from the player, using a point one block toward positive x, and
        // waits there until the king's lines are done.
        ClassicScenes.spawnFigure(level, "dragonminez:saga_kid_goku",
                ClassicScenes.away(member.m_20182_(), member.m_20182_().m_82520_(1.0, 0.0, 0.0), 14.0),
                member.m_20182_(), PICCOLO_GI, key, false);
        ClassicScenes.beat(show, t, () -> ClassicScenes.walkUp(level, key, member, false, () -> {
            long g = ClassicScenes.lines(show, level, member.m_20182_(), member,
                    level.m_46467_() + 5L, 70,
                    ClassicScenes.line("piccolo.egg.goku.1", "Goku",
                            "You did it! ...Krillin. The Dragon Balls are gone with the dragon - "
                                    + "but Korin says Kami made them, up above his tower."),
                    ClassicScenes.line("piccolo.egg.goku.2", "Goku",
                            "If Kami makes Shenron again, we can bring Krillin back! Come on!"),
                    ClassicScenes.line("piccolo.egg.3", null,
                            "Kami calls Shenron back. Krillin and everyone King Piccolo killed "
                                    + "return to life."),
                    ClassicScenes.line("piccolo.egg.4", null,
                            "Three years until the 23rd tournament. Kami waits above Korin Tower - "
                                    + "NOW shows the way."));
            // The nimbus exit is scheduled 140 ticks before the returned tick, so Goku leaves
            // while the closing lines are still running.
            ClassicScenes.beat(show, g - 140L,
                    () -> ClassicScenes.nimbusOff(level, key, member.m_20182_()));
        }));
    }

    /** Waiting figures that have already been landed, once per figure and quest. */
    private static final Set<String> LANDED = ConcurrentHashMap.newKeySet();

    private static void lands(ServerLevel level, ServerPlayer player, String questKey) {
        if (!Q39.equals(questKey) && !Q40.equals(questKey)) return;
        // Finds the figure waiting for this player's encounter; a null key or a missing figure
        // means there is nothing to land.
        String key = Encounters.waiting(player.m_20148_(), questKey);
        // add is tried last and returns false for a key already present, which stops a second
        // landing.
        if (key != null && ClassicScenes.figure(level, key) != null && LANDED.add(key + "#" + questKey)) {
            // The height passed is 12.0 for 39 and 10.0 for 40.
            ClassicScenes.landsAt(level, key, Q39.equals(questKey) ? 12.0 : 10.0);
        }
    }

    /** Tells the lines unless the encounter intro already told them. */
    private static void unless(ServerLevel level, ServerPlayer owner, Vec3 at, String questKey,
                               Component... lines) {
        // Avoids telling the same opening twice when the encounter intro already played it for
        // this player and quest.
        if (!Encounters.told(owner.m_20148_(), questKey)) {
            ClassicScenes.lines(show(owner), level, at, owner, level.m_46467_() + 5L, 50, lines);
        }
    }

    private static Component[] krillinLines() {
        // Each call builds a new array; the same lines serve both the intro registration and the
        // fallback in onJoin.
        return new Component[]{
                ClassicScenes.line("piccolo.krillin.1", null,
                        "Flashback. Moonlight over the empty arena - footsteps on the stone."),
                ClassicScenes.line("piccolo.krillin.2", "Krillin",
                        "Who's there? ...Hey, I'm only here for Goku's bag. I don't want any trouble!")
        };
    }

    private static Component[] tambourineLines() {
        return new Component[]{
                ClassicScenes.line("piccolo.tambourine.1", null,
                        "Bat wings in the sky: Tambourine, the demon who killed Krillin, hunts "
                                + "every fighter of the tournament."),
                ClassicScenes.line("piccolo.tambourine.2", "Tambourine",
                        "Another name on my list. King Piccolo wants no martial artist left alive.")
        };
    }

    private static Component[] kingLines() {
        return new Component[]{
                ClassicScenes.line("piccolo.king.1", null,
                        "The air turns cold. An old green demon stands waiting, his cloak sweeping the ground."),
                ClassicScenes.line("piccolo.king.2", "King Piccolo",
                        "So you are the one who struck down my son. I am gathering the Dragon Balls - "
                                + "stand aside, or be the first to fall.")
        };
    }

    private static Component[] pilafLines() {
        return new Component[]{
                ClassicScenes.line("piccolo.pilaf.1", null,
                        "Three machines stomp out of the brush - and a squeaky voice crackles from a loudspeaker."),
                ClassicScenes.line("piccolo.pilaf.2", "Pilaf",
                        "Ha! While King Piccolo rules the world, I'll take what's left! Shu, Mai - get them!")
        };
    }

    private static Component[] drumLines() {
        return new Component[]{
                ClassicScenes.line("piccolo.drum.scene", null,
                        "Tien lies on the castle lawn. On the steps King Piccolo, young again, looks on."),
                ClassicScenes.line("piccolo.drum", "Drum", "The king has no time for you. I will do.")
        };
    }

    private static Component[] youngLines() {
        return new Component[]{
                ClassicScenes.line("piccolo.young.1", null,
                        "Young again, King Piccolo has taken the King's Castle and declared "
                                + "every day a day of terror."),
                ClassicScenes.line("piccolo.young.2", "King Piccolo",
                        "You again. This time there is no water, no tower and no one to save you.")
        };
    }

    /** Registers the encounter intros of this part. */
    public static void intros() {
        // Registers one intro per quest with Encounters. Quests 37, 39, 40 and 45 only return
        // their lines; 38, 42 and 44 also place figures.
        Encounters.intro(Q37, (level, owner, spot) -> krillinLines());
        Encounters.intro(Q39, (level, owner, spot) -> tambourineLines());
        Encounters.intro(Q40, (level, owner, spot) -> kingLines());
        Encounters.intro(Q42, (level, owner, spot) -> {
            // Two robots come in from beyond the spot, one on each side, and walk up to it.
            Vec3 toward = owner.m_20182_().m_82546_(spot).m_82542_(1.0, 0.0, 1.0).m_82541_();
            Vec3 across = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_);
            String[] types = {"dragonminez:saga_shu_robot", "dragonminez:saga_mai_robot"};
            for (int i = 1; i <= 2; i++) {
                // Robot 1 goes 3.5 blocks to one side and robot 2 to the other, each starting 8
                // blocks beyond the spot from the player. With the example above, robot 1 starts
                // at spot + (-8, 0, 3.5) and walks to spot + (0, 0, 3.5).
                Vec3 side = across.m_82490_(i == 1 ? 3.5 : -3.5);
                // A robot only walks if it was spawned; its slot key is what onJoin later looks up
                // to swap it for the enemy.
                if (ClassicScenes.spawnFigure(level, types[i - 1], spot.m_82546_(toward.m_82490_(8.0)).m_82549_(side),
                        owner.m_20182_(), -1, robotKey(owner, i), false) != null) {
                    ClassicScenes.walk(level, robotKey(owner, i), spot.m_82549_(side), false, null);
                }
            }
            return pilafLines();
        });

        // Both hooks call lawn, so the stage is set whether the intro is told or only the waiting
        // figure is dressed.
        Encounters.intro(Q44, new Encounters.Intro() {
            @Override
            public Component[] tell(ServerLevel level, ServerPlayer owner, Vec3 spot) {
                lawn(level, owner, spot);
                return drumLines();
            }

            @Override
            public void dress(ServerLevel level, ServerPlayer owner, Vec3 spot, Entity waiting) {
                lawn(level, owner, spot);
            }
        });

        Encounters.intro(Q45, (level, owner, spot) -> youngLines());
        Encounters.intro(Q38, new Encounters.Intro() {
            @Override
            public Component[] tell(ServerLevel level, ServerPlayer owner, Vec3 spot) {
                // 38 tells no intro lines, since its scene is told by prairie on arrival; the
                // dress hook still places Cymbal.
                return new Component[0];
            }

            @Override
            public void dress(ServerLevel level, ServerPlayer owner, Vec3 spot, Entity waiting) {
                cymbal(level, owner, spot);
            }
        });
    }

    /** The slain Cymbal at the edge of Yajirobe's clearing. */
    private static void cymbal(ServerLevel level, ServerPlayer owner, Vec3 spot) {
        String cymbal = owner.m_20148_() + ":piccolo.cymbal";
        // Cymbal lies at spot + (5, 0, 4), facing the spot, and is handed to regieEnd only if the
        // spawn worked.
        if (ClassicScenes.spawnFigure(level, CYMBAL, spot.m_82520_(5.0, 0.0, 4.0), spot,
                -1, cymbal, true) != null) {
            ClassicScenes.regieEnd(level, Q38, "cymbal", cymbal, spot);
        }
    }

    /** 44's stage: Tien beside the spot, and the young King Piccolo at the castle or behind the spot. */
    private static void lawn(ServerLevel level, ServerPlayer owner, Vec3 spot) {
        // Tien lies 4 blocks to the side of the spot, on the same perpendicular used for the
        // robots.
        Vec3 toward = owner.m_20182_().m_82546_(spot).m_82542_(1.0, 0.0, 1.0).m_82541_();
        String tien = owner.m_20148_() + ":piccolo.tien";
        if (ClassicScenes.spawnFigure(level, TIEN,
                spot.m_82549_(new Vec3(-toward.f_82481_, 0.0, toward.f_82479_).m_82490_(4.0)),
                spot, -1, tien, true) != null) {
            ClassicScenes.regieEnd(level, Q44, "tien", tien, spot);
        }
        // The young King Piccolo stands at 45's recorded place when known, else 6 blocks beyond
        // the spot from the player; onJoin for 45 later swaps him for the enemy.
        Vec3 castle = Encounters.placeOf(owner, Q45);
        if (ClassicScenes.spawnFigure(level, KING_YOUNG, castle != null ? castle : spot.m_82546_(toward.m_82490_(6.0)),
                spot, -1, youngKey(owner), false) != null) {
            ClassicScenes.regieEnd(level, Q44, "piccolo", youngKey(owner), spot);
        }
    }

    /**
     * Per-player keys share the show prefix "id:piccolo", so figures and shows of different
     * players never collide.
     */
    static String youngKey(ServerPlayer owner) {
        return owner.m_20148_() + ":piccolo.young";
    }

    static String robotKey(ServerPlayer owner, int slot) {
        return owner.m_20148_() + ":piccolo.robot" + slot;
    }

    static String gokuKey(ServerPlayer owner) {
        return owner.m_20148_() + ":piccolo.goku";
    }

    static String show(ServerPlayer owner) {
        return owner.m_20148_() + ":piccolo";
    }

    /* ── Self-test ─────────────────────────────────────────────── */

    static List<String> selfTest() {
        // Each failed check adds one message; an empty list means the endings, refusal, flashback,
        // arrival, wreck and continuation rules all hold.
        List<String> out = new ArrayList<>();
        if (endFor(Q37) != ClassicEnds.End.FELLED_BY_OTHER || endFor(Q38) != ClassicEnds.End.CONCEDES
                || endFor(Q41) != ClassicEnds.End.CONCEDES
                || endFor(Q40) != ClassicEnds.End.RETREATS) {
            out.add("piccolo: the player kills Krillin, Yajirobe or Goku, or King Piccolo does not flee in 40");
        }
        // These fights must keep the default end, so endFor must return null for each of them.
        for (String q : List.of(Q39, Q42, Q43, Q44, Q45)) {
            if (endFor(q) != null) out.add("piccolo: " + q + " is spared - Tambourine, the machines, Drum "
                    + "and the young King Piccolo stay DragonMineZ' KILL (45: canonical end)");
        }
        // Covers every refusal case: only 41 with the tower known and the player outside may give
        // a reason.
        if (refusal(Q38, true, false) != null || refusal(Q41, true, false) == null
                || refusal(Q41, true, true) != null || refusal(Q41, false, false) != null
                || refusal(Q40, true, false) != null || refusal(Q37, true, false) != null) {
            out.add("piccolo: a tower fight starts away from Korin Tower, waits without the tower known, "
                    + "or another fight is held");
        }
        if (flashback(P_NONE, Q37, false) != P_FLASHBACK || flashback(P_NONE, Q37, true) != P_NONE
                || flashback(P_FLASHBACK, Q37, false) != P_FLASHBACK || flashback(P_NONE, Q38, false) != P_NONE) {
            out.add("piccolo: the flashback is not announced exactly once before Classic 37");
        }
        if (arrive(P_FALLEN, Q38, true) != P_YAJIROBE || arrive(P_FALLEN, Q38, false) != P_FALLEN
                || arrive(P_YAJIROBE, Q38, true) != P_YAJIROBE
                || arrive(P_FLED, Q41, true) != P_GOKU || arrive(P_GOKU, Q41, true) != P_GOKU
                || arrive(P_FALLEN, Q40, true) != P_FALLEN) {
            out.add("piccolo: an arrival at the tower is told twice, away from it, or for another quest");
        }
        if (outOfWreck(Q43).size() != PILAF_GANG.size() || !outOfWreck(Q42).isEmpty()
                || !outOfWreck(Q44).isEmpty()) {
            out.add("piccolo: the Pilaf gang crawls out of another wreck than the fused machine, "
                    + "or not all three");
        }
        // Checks each condition of continues on its own, including the 33-block move and two other
        // quests.
        if (!continues(Q42, true, true, true, 5) || continues(Q42, false, true, true, 5)
                || continues(Q42, true, false, true, 5) || continues(Q42, true, true, false, 5)
                || continues(Q42, true, true, true, 33) || continues(Q43, true, true, true, 0)
                || continues("classic_saga:50", true, true, true, 0)) {
            out.add("piccolo: 42 -> 43 goes on although it is not the same fight (caught up, a member, "
                    + "logged out, moved away) or elsewhere");
        }
        return out;
    }
}
