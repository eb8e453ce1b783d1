/*
 * Stages quests 18 to 22 as one chapter. The pure helpers endFor, refusal and arrive decide how
 * each fight ends, whether a headquarters fight may start and when an arrival scene fires. tick,
 * the on-hooks and intros use those helpers to place figures and queue dialogue. All five quests
 * share one per-player phase stored under SCENE through ClassicScenes, and every write here only
 * raises it toward T_DONE. Show and figure keys start with the player's UUID, so each player's
 * scenes are tracked apart, and selfTest checks the pure helpers without a world.
 */
package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.SceneFx;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Classic saga quests 18 to 22: Tao Pai Pai, Korin and the Red Ribbon headquarters.
 */
public final class ClassicTaoKorin {

    /**
     * These keys are compared with equals and used as switch case labels, so they must stay
     * compile-time constants that match the quest keys the callers pass in.
     */
    static final String Q18 = "classic_saga:18", Q19 = "classic_saga:19",
            Q20 = "classic_saga:20", Q21 = "classic_saga:21", Q22 = "classic_saga:22";
    /**
     * This phase name is shared by all five quests, so a later quest reads the phase written
     * during an earlier one.
     */
    static final String SCENE = "taoKorin";

    /**
     * The phases are compared numerically by arrive and by the Math.max calls, so any new phase
     * must keep this order. T_THREAT is set after the quest 18 fight, T_RED after quest 21 and
     * T_DONE when quest 22 completes.
     */
    static final int T_NONE = 0, T_THREAT = 1, T_KORIN = 2, T_HQ = 3, T_RED = 4, T_DONE = 5;

    /**
     * These type ids are compared against ClassicRoshi.typeId or passed to spawnFigure to create
     * scripted figures.
     */
    static final String KID_GOKU = "dragonminez:saga_kid_goku";
    static final String TAO = "dragonminez:saga_tao_pai_pai";
    static final String BLUE = "dragonminez:saga_general_blue";
    static final String KORIN = "dragonminez:master_karin";
    static final String BLACK = "dmzsparking:saga_cl_officer_black";
    static final String BLACK_ROBOT = "dragonminez:saga_general_black_robot";

    static final int TURTLE_GI = 0;
    /** Active radius around the Red Ribbon headquarters. */
    static final double AT_HQ = 48;
    /** Distance to Korin's NPC at which his scene starts. */
    static final double AT_KORIN = 16;

    private ClassicTaoKorin() {
    }

    /**
     * Gives how each fight ends, and null for quests 19 and 22 and for any unknown key, as
     * selfTest expects.
     */
    static ClassicEnds.End endFor(String questKey) {
        if (Q18.equals(questKey)) return ClassicEnds.End.CONCEDES;
        if (Q20.equals(questKey)) return ClassicEnds.End.RETREATS;
        if (Q21.equals(questKey)) return ClassicEnds.End.FELLED_BY_OTHER;
        return null;
    }

    /**
     * Only quests 21 and 22 are fought at the headquarters, and those two gate both the refusal
     * and the arrival scene.
     */
    static boolean atHeadquartersQuest(String questKey) {
        return Q21.equals(questKey) || Q22.equals(questKey);
    }

    /**
     * Returns why a fight may not start, or null to allow it. Any quest other than 21 or 22 gets
     * null whatever the other arguments are. An unknown place is reported first. Otherwise being
     * more than 48 blocks away or not inside refuses: Q21 at 30 blocks but not inside is refused,
     * while exactly 48 and inside passes because the test is strictly greater.
     */
    static String refusal(String questKey, boolean placeKnown, double horizontal, boolean insideBase) {
        if (!atHeadquartersQuest(questKey)) return null;
        if (!placeKnown) return "The Red Ribbon headquarters has not been located yet. The quest remains open.";
        if (horizontal > AT_HQ || !insideBase) {
            return "Enter the selected Red Ribbon headquarters itself, not the snowy Muscle Tower.";
        }
        return null;
    }

    /**
     * Returns the raised phase when an arrival scene should fire and otherwise returns triggered
     * unchanged, so callers detect the firing by comparing the result with their input. For
     * example, T_THREAT on Q19 at Korin gives T_KORIN, and a second call with T_KORIN returns
     * T_KORIN, so nothing repeats. atKorin only counts for Q19 and atHq only for Q21 and Q22.
     */
    static int arrive(int triggered, String questKey, boolean atKorin, boolean atHq) {
        if (Q19.equals(questKey) && atKorin && triggered < T_KORIN) return T_KORIN;
        if (atHeadquartersQuest(questKey) && atHq && triggered < T_HQ) return T_HQ;
        return triggered;
    }

    /**
     * Returns the status shown for the current quest: either normal unchanged or a guidance
     * status. As a side effect it fires each arrival scene once.
     */
    static StoryStatus.Status tick(ServerPlayer player, PlayerQuestData pqd,
                                   String questKey, StoryStatus.Status normal) {
        ServerLevel level = player.m_284548_();
        // In any level other than the one held in Level.f_46428_, every quest keeps its normal
        // status and no scene fires.
        if (level.m_46472_() != Level.f_46428_) return normal;

        if (Q19.equals(questKey)) {
            // Only a Korin within AT_KORIN counts as an arrival.
            Entity korin = near(level, player.m_20182_(), KORIN, AT_KORIN);
            if (korin == null) {
                // When Korin is not that close, a wider 128-block search steers the player and
                // returns early, so the phase is not touched. With no Korin within 128 either, the
                // code falls through with korin null and arrive leaves the phase unchanged.
                Entity defaultKorin = near(level, player.m_20182_(), KORIN, 128);
                if (defaultKorin != null) {
                    ClassicPlaces.logPlaceRule(level, player,
                            "Korin guidance (NPC at " + defaultKorin.m_20183_().m_123344_() + ")",
                            defaultKorin.m_20183_(),
                            "outside scene range; guide to actual NPC, activation stays <= 16",
                            false, defaultKorin.m_20270_(player));
                    ClassicScenes.aim(player, defaultKorin.m_20182_(), "Korin's own platform", "Korin");
                    // Elevation is the player's height minus Korin's. A player at 200 with Korin
                    // at 180 gives 20, which is over 8, so the text says he is below; within plus
                    // or minus 8 only the marker hint is shown.
                    double elevation = player.m_20186_() - defaultKorin.m_20186_();
                    String verticalHint = elevation > 8
                            ? " He is below you, on his own platform, beneath Kami's Lookout."
                            : elevation < -8
                            ? " He is above you, on his own platform."
                            : " Follow the marker to his platform.";
                    return new StoryStatus.Status(StoryStatus.Reason.SCENE,
                            "Meet Korin himself, " + Stages.roundedDistance(defaultKorin.m_20270_(player)) + " blocks away." + verticalHint);
                }
            }
            int triggered = ClassicScenes.phase(player, SCENE);
            // korin cannot be null inside this branch, because arrive only raises the phase when
            // atKorin, meaning korin != null, is true.
            if (arrive(triggered, questKey, korin != null, false) != triggered) {
                // The phase is stored before the lines are queued, so the next tick sees T_KORIN
                // and does not replay the scene.
                ClassicScenes.setPhase(player, SCENE, T_KORIN);
                ClassicPlaces.logPlaceRule(level, player,
                        "Korin (at " + korin.m_20183_().m_123344_() + ")", korin.m_20183_(),
                        "at Korin (<= 16)", true, korin.m_20270_(player));
                String show = show(player);
                ClassicScenes.lines(show, level, korin.m_20182_(), player, level.m_46467_() + 10, 70,
                        ClassicScenes.line("taokorin.korin.1", null,
                                "Scene - what happened at the tower: Goku climbed Korin Tower for three days, with Tao Pai Pai's threat at his back."),
                        ClassicScenes.line("taokorin.korin.2", "Korin",
                                "Meow. Another climber? The Sacred Water makes you strong... if you can take it from me."),
                        ClassicScenes.line("taokorin.korin.3", "Korin",
                                "The boy chased me for days. You can do me a smaller favour: I'm thirsty. Bring me a bucket of water."));
            }
            return normal;
        }

        // Past this point only quests 21 and 22 are handled; every other quest keeps its normal
        // status.
        if (!atHeadquartersQuest(questKey)) return normal;
        BlockPos site = ClassicPlaces.headquarters(player);
        // When preserveFight reports true for the accepted flag and the normal reason, normal is
        // returned instead of search or distance guidance.
        boolean struggle = ClassicPlaces.preserveFight(pqd.isQuestAccepted(questKey), normal.reason());
        if (site == null) {
            // Without a located site, the player gets search guidance unless the struggle flag
            // keeps the normal status.
            return struggle ? normal : ClassicPlaces.searchingTower(player, "redRibbonHq", "Red Ribbon headquarters");
        }
        double horizontal = ClassicPlaces.horizontal(player.m_20182_(), site);
        boolean inside = ClassicPlaces.insideTower(player, "redRibbonHq");
        int triggered = ClassicScenes.phase(player, SCENE);
        // The arrival needs both conditions, being inside the selected tower and within 48 blocks.
        // atKorin is false, so only the headquarters rule in arrive can fire here.
        if (arrive(triggered, questKey, false, inside && horizontal <= AT_HQ) != triggered) {
            ClassicScenes.setPhase(player, SCENE, T_HQ);
            ClassicPlaces.logPlaceRule(level, player, "Red Ribbon headquarters", site, "at headquarters (<= 48)", true, horizontal);
            ClassicScenes.lines(show(player), level, player.m_20182_(), player, level.m_46467_() + 10, 60,
                    ClassicScenes.line("taokorin.hq.1", null,
                            "Red Ribbon headquarters: sirens, searchlights - and no snow this time. This is where Commander Red gives his orders."),
                    ClassicScenes.line("taokorin.hq.2", null,
                            "Start the assault from NOW here at the headquarters."));
        }
        // && binds tighter than ||, so normal is kept when struggle is set or when the player is
        // inside and within 48. Being inside but 60 blocks away still gives far guidance.
        return struggle || inside && horizontal <= AT_HQ ? normal
                : ClassicPlaces.far(player, site, "the Red Ribbon headquarters, a tower out of the snow",
                "the Red Ribbon headquarters", "Commander Red");
    }

    /**
     * Returns the refusal for starting a fight, with null allowing it. This uses the stored
     * headquarters place. For other quests the site is null and horizontal is 0, and refusal
     * returns null before it reads them.
     */
    static String holdsStart(ServerPlayer controller, String questKey) {
        BlockPos site = atHeadquartersQuest(questKey)
                ? ClassicPlaces.stored(controller, "redRibbonHq") : null;
        double horizontal = site == null ? 0 : ClassicPlaces.horizontal(controller.m_20182_(), site);
        String refusal = refusal(questKey, site != null, horizontal,
                ClassicPlaces.insideTower(controller, "redRibbonHq"));
        // The start rule is logged only for the headquarters quests, with the pass flag taken from
        // refusal == null.
        if (atHeadquartersQuest(questKey)) {
            ClassicPlaces.logPlaceRule(controller.m_284548_(), controller, "Red Ribbon headquarters start", site,
                    "inside selected native tower and within 48", refusal == null, horizontal);
        }
        return refusal;
    }

    /**
     * Adjusts the stage when a foe joins. The team key is the member's UUID, the same prefix used
     * by show() and by the figure keys in onDown and onEnded.
     */
    static void onJoin(ServerLevel level, Entity foe, ServerPlayer member, String questKey) {
        UUID team = member.m_20148_();
        String showKey = team.toString();
        Vec3 at = foe.m_20182_();
        switch (questKey) {
            case Q18 -> {
                // Only a kid Goku foe brings General Blue in.
                if (!KID_GOKU.equals(ClassicRoshi.typeId(foe))) return;
                // General Blue stands to Goku's side while the fight runs.
                Vec3 beside = at.m_82549_(Vec3.m_82498_(0, foe.m_146908_() + 90).m_82490_(6));
                // This Blue key is the same one the Q18 intro's dress uses and the one onEnded
                // later hands to regieEnd as "blue".
                ClassicScenes.spawnFigure(level, BLUE, beside, at, -1, showKey + ":taokorin.blue", true);
            }
            case Q22 -> {
                // Quest 22 swaps the Officer Black figure spawned by onDown of quest 21 for the
                // real foe. The foe takes the figure's position and yaw with pitch 0, then the
                // figure is removed; with no figure, the foe stays where it is.
                Entity visible = ClassicScenes.figure(level, showKey + ":taokorin.black");
                if (visible != null) {
                    foe.m_7678_(visible.m_20185_(), visible.m_20186_(), visible.m_20189_(),
                            visible.m_146908_(), 0);
                }
                ClassicScenes.removeFigure(level, showKey + ":taokorin.black", false);
                // Black's line is said here only when Encounters.told reports false for this
                // member and quest; the quest 22 intro tells the same blackLine.
                if (!Encounters.told(member.m_20148_(), Q22))
                    ClassicScenes.say(level, at, member, blackLine());
            }
            default -> {
            }
        }
    }

    /**
     * Plays a short line when a foe goes down. With a null member it does nothing, and its key
     * adds ".down" so these lines run under their own show key.
     */
    static void onDown(ServerLevel level, LivingEntity foe, ServerPlayer member, String questKey) {
        if (member == null) return;
        Vec3 at = foe.m_20182_();
        String showKey = show(member);
        switch (questKey) {
            case Q18 -> ClassicScenes.lines(showKey + ".down", level, at, member,
                    level.m_46467_() + 5, 30,
                    ClassicScenes.line("taokorin.goku.down", "Goku", "Okay, okay - you win! Then we stop him together."));
            case Q20 -> ClassicScenes.lines(showKey + ".down", level, at, member,
                    level.m_46467_() + 5, 30,
                    ClassicScenes.line("taokorin.tao.down", "Tao Pai Pai",
                            "Impossible... I, Tao Pai Pai, beaten?! You will regret this!"));
            case Q21 -> {
                // Black appears 9 blocks behind Red, opposite his yaw, and walks to 4 behind.
                // onEnded then walks the same key to 1.5 behind, and onJoin of quest 22 looks the
                // figure up by it.
                Vec3 behind = Vec3.m_82498_(0, foe.m_146908_() + 180);
                ClassicScenes.spawnFigure(level, BLACK, at.m_82549_(behind.m_82490_(9)), at, -1,
                        member.m_20148_() + ":taokorin.black", false);
                ClassicScenes.walk(level, member.m_20148_() + ":taokorin.black",
                        at.m_82549_(behind.m_82490_(4)), false, null);
                ClassicScenes.lines(showKey + ".down", level, at, member, level.m_46467_() + 5, 30,
                        ClassicScenes.line("taokorin.red.down.1", "Commander Red",
                                "Wait - wait! I only wanted the Dragon Balls to make myself taller!"),
                        ClassicScenes.line("taokorin.red.down.2", "Staff Officer Black",
                                "...All of this. For your height, Commander?"));
            }
            default -> {
            }
        }
    }

    /**
     * Plays the closing scene after a fight ends. Unlike onDown, this reads member's UUID right
     * away without a null check, so member must be present.
     */
    static void onEnded(ServerLevel level, LivingEntity foe, ServerPlayer member, String questKey) {
        Vec3 at = foe.m_20182_();
        UUID team = member.m_20148_();
        switch (questKey) {
            case Q18 -> {
                // Math.max keeps the phase from dropping when a later phase is already stored.
                ClassicScenes.setPhase(member, SCENE, Math.max(T_THREAT, ClassicScenes.phase(member, SCENE)));
                String tao = team + ":taokorin.tao";
                String kid = team + ":taokorin.goku";
                ClassicScenes.spawnFigure(level, KID_GOKU, at, member.m_20182_(), 0, kid, false);
                // Tao starts 22 blocks from the fight point along the member's yaw direction.
                Vec3 from = at.m_82549_(Vec3.m_82498_(0, member.m_146908_()).m_82490_(22));
                Entity taoFigure = ClassicScenes.spawnFigure(level, TAO, from, member.m_20182_(), -1, tao, false);
                SceneFx.blast(level, at.m_82520_(0, 0.2, 0), 0.5);

                String show = show(member);
                ClassicScenes.lines(show, level, at, member, level.m_46467_() + 10, 70,
                        ClassicScenes.line("taokorin.tao.1", null, "A finger beam scorches the ground between you - Dodon Ray. Out of the haze, a man in pink strolls toward you."));
                // If spawning Tao failed, he is sent to his spawn point; otherwise the target
                // comes from ClassicScenes.away between the member and Tao with -6.
                Vec3 where = taoFigure == null ? from
                        : ClassicScenes.away(member.m_20182_(), taoFigure.m_20182_(), -6);
                ClassicScenes.walk(level, tao, where, false, () -> {
                    // lines returns the time value that the beats key off. The beat at done - 70,
                    // the same 70 passed to lines, ends Tao's figure, and the beat at done ends
                    // Goku and Blue.
                    long done = ClassicScenes.lines(show, level, where, member, level.m_46467_() + 10, 70,
                            ClassicScenes.line("taokorin.tao.2", "Tao Pai Pai",
                                    "Touching. I was paid for the boy, not for a friendship. Train while you can."),
                            ClassicScenes.line("taokorin.tao.3", "Goku",
                                    "He's gone... The Sacred Water up on Korin Tower makes you stronger. Let's go!"));
                    ClassicScenes.beat(show, done - 70,
                            () -> ClassicScenes.regieEnd(level, Q18, "tao", tao, member.m_20182_()));
                    ClassicScenes.beat(show, done, () -> {
                        ClassicScenes.regieEnd(level, Q18, "foe", kid, member.m_20182_());
                        ClassicScenes.regieEnd(level, Q18, "blue", team + ":taokorin.blue", member.m_20182_());
                    });
                });
            }
            case Q20 -> {
                SceneFx.dust(level, at, 20);
                ClassicScenes.lines(show(member), level, at, member, level.m_46467_() + 5, 60,
                        ClassicScenes.line("taokorin.tao.end", null,
                                "Tao Pai Pai flees in a cloud of dust. He will not forget this - and the world has not seen the last of him."));
            }
            case Q21 -> {
                // Like quest 18, the phase is only raised, here to T_RED.
                ClassicScenes.setPhase(member, SCENE, Math.max(T_RED, ClassicScenes.phase(member, SCENE)));
                String black = team + ":taokorin.black";
                Vec3 behind = at.m_82549_(Vec3.m_82498_(0, foe.m_146908_() + 180).m_82490_(1.5));
                ClassicScenes.walk(level, black, behind, false, () -> {
                    ClassicScenes.lines(show(member), level, at, member, level.m_46467_() + 5, 60,
                            ClassicScenes.line("taokorin.red.end.b", null,
                                    "Officer Black strikes from behind - Commander Red falls and does not get up."));
                    ClassicScenes.regieEnd(level, Q21, "black", black, member.m_20182_());
                });
            }
            default -> {
            }
        }
    }

    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean witnessed) {
        // Checking the phase against T_DONE makes the finale run once. The phase advances even
        // when witnessed is false; only the lines are skipped.
        if (Q22.equals(questKey) && ClassicScenes.phase(member, SCENE) < T_DONE) {
            ClassicScenes.setPhase(member, SCENE, T_DONE);
            if (witnessed) ClassicScenes.lines(show(member), level, member.m_20182_(), member,
                    level.m_46467_() + 30, 70,
                    ClassicScenes.line("taokorin.done.1", null,
                            "The battle jacket crashes down. The Red Ribbon Army is finished."),
                    ClassicScenes.line("taokorin.done.2", null,
                            "One Dragon Ball is still missing - and only Fortuneteller Baba, on her island palace, can find it. NOW shows the way."));
        }
    }

    /**
     * Returns the closest entity of type id within reach of at, or null. The inflated box is a
     * cube, so the distance check trims it to a sphere. With reach 16, an entity offset by 15, 15,
     * 0 is inside the box but about 21.2 away, so it is skipped. Candidates must also pass
     * m_6084_.
     */
    static Entity near(ServerLevel level, Vec3 at, String id, double reach) {
        Entity best = null;
        for (Entity entity : level.m_6249_(null, new AABB(at, at).m_82400_(reach),
                candidate -> id.equals(ClassicRoshi.typeId(candidate)) && candidate.m_6084_())) {
            if (entity.m_20182_().m_82554_(at) <= reach
                    && (best == null || entity.m_20238_(at) < best.m_20238_(at))) best = entity;
        }
        return best;
    }

    /**
     * Registers the intro text for the fight quests; quest 19 has no fight and gets none. The
     * quest 18 intro also dresses the scene with Blue, 6 blocks to the side at the foe's yaw plus
     * 90.
     */
    public static void intros() {
        Encounters.intro(Q18, new Encounters.Intro() {
            @Override
            public Component[] tell(ServerLevel level, ServerPlayer member, Vec3 at) {
                return new Component[]{
                        ClassicScenes.line("taokorin.goku.1", null,
                                "General Blue lies motionless in the grass. Whoever did this is gone - the most expensive assassin in the world."),
                        ClassicScenes.line("taokorin.goku.2", "Goku",
                                "Tao Pai Pai is way too strong for you. I'll face him alone!"),
                        ClassicScenes.line("taokorin.goku.3", "Goku",
                                "...You don't think so? Then show me! If you can beat me, we face him together.")};
            }

            @Override
            public void dress(ServerLevel level, ServerPlayer member, Vec3 at, Entity foe) {
                Vec3 beside = at.m_82549_(Vec3.m_82498_(0, foe.m_146908_() + 90).m_82490_(6));
                ClassicScenes.spawnFigure(level, BLUE, beside, at, -1,
                        member.m_20148_() + ":taokorin.blue", true);
            }
        });
        Encounters.intro(Q20, (level, member, at) -> new Component[]{
                ClassicScenes.line("taokorin.tao.rematch", "Tao Pai Pai", "You again. This time I will not hold back.")
        });
        Encounters.intro(Q21, (level, member, at) -> new Component[]{
                ClassicScenes.line("taokorin.red", "Commander Red", "Black! Guards! Somebody stop this intruder!")
        });
        Encounters.intro(Q22, (level, member, at) -> new Component[]{blackLine()});
    }

    /**
     * Shared by the quest 22 intro and onJoin, so both tell the same line.
     */
    private static Component blackLine() {
        return ClassicScenes.line("taokorin.black.robot", "Officer Black",
                "The Red Ribbon Army is mine now. Let's see you fight my battle jacket!");
    }

    /**
     * The per-member show key. onDown appends ".down" for its own lines.
     */
    static String show(ServerPlayer member) {
        return member.m_20148_() + ":taokorin";
    }

    /**
     * Returns failure messages, which are empty when every case holds. Only the world-free helpers
     * are checked. For example, refusal(Q21, true, 100, true) must refuse because 100 is over 48,
     * and refusal(Q21, true, 2, false) must refuse because the player is not inside.
     */
    static List<String> selfTest() {
        List<String> failures = new ArrayList<>();
        if (endFor(Q18) != ClassicEnds.End.CONCEDES || endFor(Q20) != ClassicEnds.End.RETREATS
                || endFor(Q21) != ClassicEnds.End.FELLED_BY_OTHER || endFor(Q19) != null || endFor(Q22) != null) {
            failures.add("tao/korin: Goku dies in 18, Tao Pai Pai does not flee, the player kills Red, Korin's scene gets a fight, or the machine is spared");
        }
        if (refusal(Q21, true, 100, true) == null || refusal(Q22, true, 30, true) != null
                || refusal(Q21, false, 9999, false) == null || refusal(Q21, true, 2, false) == null
                || refusal(Q20, true, 9999, false) != null || refusal(Q20, false, 9999, false) != null) {
            failures.add("tao/korin: a headquarters fight starts without its actual structure, or an unrelated fight is held");
        }
        // These cases check that an arrival fires once, only at its own place and only for its own
        // quest. Q18 at both places still keeps T_NONE.
        if (arrive(T_THREAT, Q19, true, false) != T_KORIN || arrive(T_KORIN, Q19, true, false) != T_KORIN
                || arrive(T_THREAT, Q19, false, false) != T_THREAT
                || arrive(T_KORIN, Q21, false, true) != T_HQ || arrive(T_HQ, Q22, false, true) != T_HQ
                || arrive(T_NONE, Q18, true, true) != T_NONE)
            failures.add("tao/korin: an arrival is told twice, away from its place, or for another quest");
        return failures;
    }
}
