/*
 * Tells the classic saga's scenes between tournament fights, for each player, by raising two
 * stored phase counters: YEARS for quests 30 to 36 and FINALE for 46 to 52. tick takes the
 * player's current quest key and plays the place-bound scenes when the player reaches Roshi, Popo
 * or Goku, placing Kami, Gohan and Chichi as needed. onCompleted tells the closing lines when
 * quest 31, 36, 51 or 52 finishes, and bridge moves the phase in step. The decisions sit in the
 * pure helpers shell, visit, kamiStands and ringFight, so selfTest can check them without a world.
 * Every path shown only raises a phase, so a scene is not told twice to the same player.
 */
package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The scenes between the classic saga's tournaments: Roshi's three
 * years, the 22nd tournament and its night, Popo on the Lookout and
 * Goku's house in the mountains.
 */
public final class ClassicInterludes {

    /** Roshi's three years begin - the shell scene (years22 phase 1). */
    static final String Q30 = "classic_saga:30";
    /** Signing up for the 22nd tournament. */
    static final String Q31 = "classic_saga:31";
    /** The 22nd tournament is over - Krillin goes back for the bag. */
    static final String Q36 = "classic_saga:36";
    /** Popo on the Lookout; Kami stands beside him. */
    static final String Q46 = "classic_saga:46";
    /** Piccolo leaves after the 23rd tournament. */
    static final String Q51 = "classic_saga:51";
    /** Goku's house in the mountains. */
    static final String Q52 = "classic_saga:52";

    /**
     * Keys under which ClassicScenes stores each player's two phase counters; YEARS is used from
     * 30 to 36 and FINALE from 46 to 52.
     */
    static final String YEARS = "years22";
    static final String FINALE = "finale";

    // Phases of the years22 scene
    static final int Y_NONE = 0;
    /**
     * The phases are compared with < and >=, so their numeric order is the story order; Y_SHELL is
     * set by tick, while Y_SIGNED and Y_OVER are set by onCompleted for 31 and 36.
     */
    static final int Y_SHELL = 1;
    static final int Y_SIGNED = 2;
    static final int Y_OVER = 3;
    // Phases of the finale scene
    static final int F_NONE = 0;
    /**
     * F_POPO and F_HOUSE come from tick when Popo or Goku is reached, and F_OVER and F_DONE from
     * onCompleted for 51 and 52. F_OVER (2) lies below F_HOUSE (3), so Goku's house can still be
     * told after Piccolo leaves.
     */
    static final int F_POPO = 1;
    static final int F_OVER = 2;
    static final int F_HOUSE = 3;
    static final int F_DONE = 4;

    /** The masters whose nearness starts a scene. */
    static final String POPO = "dragonminez:master_popo";
    /**
     * Roshi has no id here; tick finds him through ClassicRoshi.roshiNear instead.
     */
    static final String GOKU = "dragonminez:master_goku";
    /** Cast spawned at Goku's house. */
    static final String KID_GOHAN = "dragonminez:saga_kid_gohan";
    /**
     * Gohan is spawned under gohanKey, so the completion of 52 can walk the same figure away
     * later.
     */
    static final String CHICHI = "dragonminez:saga_chichi";
    /** Kami, standing beside Popo while 46 runs. */
    static final String KAMI = "dmzsparking:saga_cl_kami";

    /** How close the player must be to Roshi or Goku. */
    static final double AT_MASTER = 24.0;
    /** How close the player must be to Popo. */
    static final double AT_POPO = 16.0;
    /** Search radius for Roshi and Popo. */
    static final double KAMI_NEAR = 40.0;

    /**
     * No instances; all state is the per-player phases kept by ClassicScenes.
     */
    private ClassicInterludes() {}

    /** The tournament fights (32-36 and 47-51); no interlude is told
     *  on top of them. */
    static boolean ringFight(String questKey) {
        // Depends on the number ClassicSections.number reads from the key; for "classic_saga:34"
        // that is 34, which lies in 32-36, so the result is true, while 46 and 52 give false.
        int n = ClassicSections.number(questKey);
        // Both ranges are inclusive, and selfTest rebuilds the same rule for every key from 30 to
        // 52.
        return (n >= 32 && n <= 36) || (n >= 47 && n <= 51);
    }

    /**
     * Returns Y_SHELL only when the key is quest 30, the quest is accepted, Roshi is near and the
     * phase is still below Y_SHELL; otherwise the phase comes back unchanged. For example,
     * shell(0, Q30, true, true) gives 1, and shell(1, Q30, true, true) stays 1, so the scene
     * cannot start twice.
     */
    static int shell(int phase, String questKey, boolean active, boolean nearRoshi) {
        return Q30.equals(questKey) && active && nearRoshi && phase < Y_SHELL
                ? Y_SHELL : phase;
    }

    /** Reaching Popo during 46 moves the finale to F_POPO; reaching
     *  Goku during 52 moves it to F_HOUSE. Never backwards. */
    static int visit(int phase, String questKey,
                     boolean atPopo, boolean atGoku) {
        // The < test keeps a player who is already at or past F_POPO from being set back.
        if (Q46.equals(questKey) && atPopo && phase < F_POPO) {
            return F_POPO;
        }
        // Example: phase F_OVER (2) with Goku reached gives F_HOUSE (3), while F_DONE (4) stays 4
        // because 4 < 3 fails.
        if (Q52.equals(questKey) && atGoku && phase < F_HOUSE) {
            return F_HOUSE;
        }
        return phase;
    }

    /**
     * Quest 46 is required, so Kami is never placed for any other quest, whether or not a Popo is
     * near.
     */
    static boolean kamiStands(String questKey, boolean nearPopo) {
        return Q46.equals(questKey) && nearPopo;
    }

    static String kamiKey(ServerPlayer p) {
        // The key is built from the player's m_20148_(), so each player's Kami is spawned and
        // ended under a key of their own.
        return p.m_20148_() + ":interlude.kami";
    }

    /**
     * The scenes told by place: Roshi's shell, Kami beside Popo, the
     * Lookout and Goku's house. Returns the status, sent on to Roshi's
     * travel while 30 runs and Roshi is not near.
     */
    static StoryStatus.Status tick(ServerPlayer p, PlayerQuestData pqd,
                                   String activeKey, StoryStatus.Status st) {
        ServerLevel level = p.m_284548_();
        // Outside the level equal to Level.f_46428_, or while a ring fight is the active quest,
        // the status passes through untouched and no scene is checked.
        if (level.m_46472_() != Level.f_46428_
                        || ringFight(activeKey)) {
            return st;
        }
        // Acceptance gates the shell scene and Roshi's travel; the Kami and finale checks below do
        // not read it.
        boolean active = pqd.isQuestAccepted(activeKey);
        // --- years with Roshi: the shell ---------------------------
        if (Q30.equals(activeKey)) {
            // The search reaches KAMI_NEAR (40), but the player only counts as near within
            // AT_MASTER (24); a Roshi found at 30 therefore suppresses travel without starting the
            // scene.
            Entity roshi = ClassicRoshi.roshiNear(level, p.m_20182_(),
                    KAMI_NEAR);
            boolean nearRoshi = roshi != null
                    && roshi.m_20270_(p) <= AT_MASTER;
            int before = ClassicScenes.phase(p, YEARS);
            int to = shell(before, activeKey, active, nearRoshi);
            // The phase only changes when nearRoshi held, so roshi is non-null inside this block.
            if (to != before) {
                ClassicScenes.setPhase(p, YEARS, to);
                ClassicPlaces.logPlaceRule(level, p,
                        "Kame House, three years (Roshi at "
                                + roshi.m_20183_().m_123344_() + ")",
                        roshi.m_20183_(),
                        "at Roshi (<= 24)", true, roshi.m_20270_(p));
                // The lines start 10 ticks from now at Roshi's position, on the player's show
                // channel.
                ClassicScenes.lines(show(p), level,
                        roshi.m_20182_(), p, level.m_46467_() + 10L, 60,
                ClassicScenes.line("years.shell.1", null,
                        "Three years on Roshi's island begin: "
                                + "milk runs at dawn, fields dug by "
                                + "hand - and always the shell on your back."),
                ClassicScenes.line("years.shell.2", "Master Roshi",
                        "A turtle's shell makes a turtle's student. "
                                + "Bring me a turtle scute, and we begin "
                                + "the heavy training."),
                ClassicScenes.line("years.shell.3", "Krillin",
                        "It weighs twenty kilos. You'll stop feeling "
                                + "your shoulders after the first year."));
            }
            // Travel replaces the status only when no Roshi was found within 40, the quest is
            // accepted and the reason is ACTIVE. Quest 30 returns here, so the 46 and 52 checks
            // are skipped.
            return roshi == null && active
                    && st != null
                    && st.reason() == StoryStatus.Reason.ACTIVE
                    ? ClassicRoshi.travel(p, st) : st;
        }
        // --- Kami beside Popo while 46 runs ------------------------
        if (Q46.equals(activeKey)) {
            // Popo is looked for within KAMI_NEAR, wider than the AT_POPO used for the Lookout
            // scene, so Kami may stand beside him before that scene starts.
            Entity popo = ClassicTaoKorin.near(level, p.m_20182_(),
                    POPO, KAMI_NEAR);
            if (kamiStands(activeKey, popo != null)) {
                // Kami's spot is Popo's position plus the Vec3.m_82498_ result for Popo's
                // m_146908_ with 90 added, scaled by 3.0.
                Vec3 spot = popo.m_20182_().m_82549_(Vec3
                        .m_82498_(0, popo.m_146908_() + 90)
                        .m_82490_(3.0));
                // This runs on every tick that finds Popo during 46; regieEnd for 46 is registered
                // under the same per-player key only when a figure comes back.
                Entity kami = ClassicScenes.spawnFigure(level, KAMI,
                        spot, p.m_20182_(), -1, kamiKey(p), false);
                if (kami != null) {
                    ClassicScenes.regieEnd(level, Q46, "kami",
                            kamiKey(p), p.m_20182_());
                }
            }
        }
        // --- Popo (46) and Goku's house (52) -----------------------
        if (Q46.equals(activeKey) || Q52.equals(activeKey)) {
            // During 46 the search is for Popo within AT_POPO (16); during 52 it is for Goku
            // within AT_MASTER (24).
            Entity master = ClassicTaoKorin.near(level, p.m_20182_(),
                    Q46.equals(activeKey) ? POPO : GOKU,
                    Q46.equals(activeKey) ? AT_POPO : AT_MASTER);
            int f = ClassicScenes.phase(p, FINALE);
            // Each flag can be true only for its own quest, so a Popo found during 52 cannot move
            // the finale.
            int to = visit(f, activeKey,
                    Q46.equals(activeKey) && master != null,
                    Q52.equals(activeKey) && master != null);
            // A changed phase means master was found, so master is non-null below; the phase is
            // saved before any lines so that the next tick does not start them again.
            if (to != f) {
                ClassicScenes.setPhase(p, FINALE, to);
                ClassicPlaces.logPlaceRule(level, p,
                        (to == F_POPO ? "Popo" : "Goku's house")
                                + " (at "
                                + master.m_20183_().m_123344_() + ")",
                        master.m_20183_(),
                        to == F_POPO
                                ? "at Popo (<= 16)"
                                : "at Goku (<= 24)",
                        true, master.m_20270_(p));
                // Both scenes are told at the master's position.
                Vec3 at = master.m_20182_();
                if (to == F_POPO) {
                    ClassicScenes.lines(show(p), level, at, p,
                            level.m_46467_() + 10L, 60,
                    ClassicScenes.line("finale.popo.1", null,
                            "Above the clouds, on Kami's Lookout, a man "
                                    + "in a turban sweeps the tiles."),
                    ClassicScenes.line("finale.popo.2", "Mr. Popo",
                            "Kami says you may train here until the 23rd "
                                    + "tournament. Mr. Popo needs five "
                                    + "emeralds for the lookout's garden."),
                    ClassicScenes.line("finale.popo.3", "Mr. Popo",
                            "And Piccolo's son grows up somewhere below. "
                                    + "Kami feels it. Three years - "
                                    + "be ready."));
                } else {
                    // Gohan stands behind Goku, Chichi to his side.
                    String boy = gohanKey(p);
                    // Gohan's spot comes from ClassicScenes.away with -2.0 between Goku and the
                    // player, and the key is the same gohanKey that the completion of 52 uses.
                    ClassicScenes.spawnFigure(level, KID_GOHAN,
                            ClassicScenes.away(at, p.m_20182_(),
                                    -2.0), p.m_20182_(), -1, boy, false);
                    // Per-player key for Chichi; both the spawn and its regieEnd use it.
                    String chichi = p.m_20148_() + ":interlude.chichi";
                    // toward runs from Goku to the player; the multiply by (1, 0, 1) drops its
                    // middle component before m_82541_ is applied.
                    Vec3 toward = p.m_20182_().m_82546_(at)
                            .m_82542_(1, 0, 1).m_82541_();
                    // side is built from toward's f_82481_ and f_82479_ as (-f_82481_, 0,
                    // f_82479_), scaled by 2.5, and Chichi stands at Goku's position plus side.
                    Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_)
                            .m_82490_(2.5);
                    // regieEnd for 52 is set up only when Chichi actually spawned.
                    if (ClassicScenes.spawnFigure(level, CHICHI,
                            at.m_82549_(side), p.m_20182_(), -1, chichi,
                            false) != null) {
                        ClassicScenes.regieEnd(level, Q52,
                                "chichi", chichi, p.m_20182_());
                    }
                    // The narration line plays first; Gohan's and Goku's lines wait in walkUp's
                    // callback until the boy has reached the player.
                    ClassicScenes.lines(show(p), level, at, p,
                            level.m_46467_() + 10L, 60,
                    ClassicScenes.line("finale.house.1", null,
                            "Years of peace. A small house in the "
                                    + "mountains, smoke from the chimney."));
                    // Gohan walks up to the player before he and Goku speak.
                    ClassicScenes.walkUp(level, boy, p, false, () ->
                    ClassicScenes.lines(show(p), level, p.m_20182_(), p,
                            level.m_46467_() + 5L, 60,
                    ClassicScenes.line("finale.house.gohan",
                            "Gohan", "Hello! Are you one of Daddy's "
                            + "friends? I'm Gohan - I'm four!"),
                    ClassicScenes.line("finale.house.2", "Goku",
                            "Hey, you came! Come on, talk to me - "
                                    + "there's food enough for "
                                    + "everyone.")));
                }
            }
        }
        // Any other quest, and 46 or 52 once its phase has already moved, leave the status as it
        // came in.
        return st;
    }

    // --- the beats: told when a quest completes --------------------

    static void onCompleted(ServerLevel level, ServerPlayer p,
                            String questKey, boolean active) {
        // Arrow cases do not fall through, and any quest other than 31, 36, 51 or 52 reaches the
        // empty default.
        switch (questKey) {
            // --- 31: signing up for the 22nd tournament ------------
            case Q31 -> bridge(level, p, active, YEARS, Y_SIGNED,
                    ClassicScenes.line("years.signed.1", null,
                            "You sign up for the 22nd World Martial "
                                    + "Arts Tournament. Yamcha, Krillin, "
                                    + "Chiaotzu and a three-eyed fighter "
                                    + "named Tien are in the draw."),
                    ClassicScenes.line("years.signed.2", "Krillin",
                            "Tien and Chiaotzu are Master Crane's "
                                    + "students. Crane hates Roshi - "
                                    + "watch yourself."));
            // --- 36: the 22nd is over, Krillin runs back ----------
            case Q36 -> {
                // Per-player key shared by Krillin's spawn, his walkUp and his regieEnd.
                String boy = p.m_20148_() + ":interlude.krillin";
                // Read before told runs, because bridge inside told raises YEARS to Y_OVER; read
                // afterwards, it would always be false.
                boolean beat = active && ClassicScenes.phase(p, YEARS) < Y_OVER;
                // Kept as a Runnable so it can run either after Krillin walks up or at once.
                Runnable told = () -> {
                    // t1 is the tick at which the lines end, or the current tick when the phase
                    // had already been reached or the player is not active.
                    long t1 = bridge(level, p, active, YEARS, Y_OVER,
                            ClassicScenes.line("years.over.1", null,
                                    "The 22nd tournament is over. That night "
                                            + "Goku notices his bag is missing."),
                            ClassicScenes.line("years.over.krillin", "Krillin",
                                    "Goku left his bag in the arena? I'll "
                                            + "run back and get it - wait "
                                            + "here, I'll be quick!"),
                    ClassicScenes.line("years.over.2", null,
                            "Krillin runs back toward the empty arena. "
                                    + "He does not come back. NOW shows "
                                    + "what happened."));
                    // Krillin leaves the scene while the last line is told.
                    if (beat) {
                        // The exit is scheduled 70 ticks before t1 on the player's show channel.
                        ClassicScenes.beat(show(p), t1 - 70L, () ->
                                ClassicScenes.regieEnd(level,
                                        Q36, "krillin", boy, p.m_20182_()));
                    }
                };
                // Krillin is placed 12.0 from the player by ClassicScenes.away, measured against a
                // point 1.0 along the third axis; the player waits for him only when beat holds
                // and the spawn returns a figure.
                if (beat && ClassicScenes.spawnFigure(level,
                        "dragonminez:saga_kid_krillin",
                        ClassicScenes.away(p.m_20182_(),
                                p.m_20182_().m_82520_(0, 0, 1.0), 12.0),
                        p.m_20182_(), -1, boy, false) != null) {
                    ClassicScenes.walkUp(level, boy, p, false, told);
                } else {
                    // Fallback for a skipped beat or a failed spawn, so the phase still moves and
                    // the lines are still told.
                    told.run();
                }
            }
            // --- 51: Piccolo leaves -------------------------------
            case Q51 -> {
                // Per-player key under which Piccolo is spawned and later ended.
                String key = p.m_20148_() + ":interlude.piccolo";
                // As for 36, this is read before bridge raises FINALE to F_OVER.
                boolean beat = active && ClassicScenes.phase(p, FINALE) < F_OVER;
                if (beat) {
                    ClassicScenes.spawnFigure(level,
                            "dragonminez:saga_majunia",
                            ClassicScenes.away(p.m_20182_(),
                                    p.m_20182_().m_82520_(1.0, 0, 0),
                                    8.0), p.m_20182_(), -1, key, false);
                }
                // Reaching F_OVER is what lets visit move on to F_HOUSE during 52.
                long t = bridge(level, p, active, FINALE, F_OVER,
                        ClassicScenes.line("finale.piccolo", "Piccolo",
                                "This isn't over. Enjoy your peace while "
                                        + "it lasts - this world will be mine."),
                        ClassicScenes.line("finale.over.1b", null,
                                "Piccolo rises into the sky and flies off "
                                        + "over the sea. Goku keeps his "
                                        + "promise to Chi-Chi - and the "
                                        + "years after it are quiet."),
                        ClassicScenes.line("finale.over.2", null,
                                "Visit Goku at his house in the mountains - NOW shows "
                                        + "the way."));
                if (beat) {
                    // Piccolo's regieEnd is scheduled 170 ticks before the lines end, and only
                    // when beat held.
                    ClassicScenes.beat(show(p), t - 170L, () ->
                            ClassicScenes.regieEnd(level, Q51, "majunior",
                                    key, p.m_20182_()));
                }
            }
            // --- 52: Goku's invitation, something lands -----------
            case Q52 -> {
                // F_DONE (4) lies above F_HOUSE, so after this step visit leaves the finale as it
                // is.
                long t = bridge(level, p, active, FINALE, F_DONE,
                ClassicScenes.line("finale.done.1", "Goku",
                        "Tomorrow Gohan and I visit Master Roshi - "
                                + "everyone will be there. Come too!"),
                ClassicScenes.line("finale.done.2", null,
                        "That night a light streaks across the sky and "
                                + "falls far away. Something has landed "
                                + "on Earth - NOW shows where."));
                // Only active is checked, not the phase, before Gohan is walked off.
                if (active) {
                    // Goku is looked up when the quest completes; if he is not within 24, Gohan
                    // walks to the player's position instead.
                    Entity goku = ClassicTaoKorin.near(level, p.m_20182_(),
                            GOKU, AT_MASTER);
                    String child = gohanKey(p);
                    // 140 ticks before the lines end, Gohan walks to a point 1.5 from Goku found
                    // by away, and regieEnd for 52 is the walk's callback.
                    ClassicScenes.beat(show(p), t - 140L, () ->
                        ClassicScenes.walk(level, child,
                            goku == null ? p.m_20182_() : ClassicScenes.away(
                                goku.m_20182_(), p.m_20182_(), 1.5), false,
                            () -> ClassicScenes.regieEnd(level, Q52, "gohan",
                                    child, p.m_20182_())));
                }
            }
            default -> { }
        }
    }

    /** Moves the scene to the given phase once; only the leader is
     *  told the lines. Returns the tick the lines end at, or now. */
    private static long bridge(ServerLevel level, ServerPlayer p,
                               boolean active, String key, int phase,
                               Component... lines) {
        // At or past the target phase nothing changes and no lines play; the current tick is
        // returned, so a repeated completion tells nothing twice.
        if (ClassicScenes.phase(p, key) >= phase) {
            return level.m_46467_();
        }
        // The phase is set even when the player is not active, so their scene moves on silently.
        ClassicScenes.setPhase(p, key, phase);
        // Lines begin 30 ticks out, with 70 passed where tick passes 60; callers subtract their
        // beat offsets from the returned end tick.
        return active ? ClassicScenes.lines(show(p), level,
                p.m_20182_(), p, level.m_46467_() + 30L, 70, lines)
                : level.m_46467_();
    }

    /**
     * Shared by tick's house scene and the completion of 52, which must both address the same
     * Gohan.
     */
    static String gohanKey(ServerPlayer p) {
        return p.m_20148_() + ":interlude.gohan";
    }

    /**
     * Per-player channel handed to lines and beat for every scene in this class.
     */
    static String show(ServerPlayer p) {
        return p.m_20148_() + ":interlude";
    }

    // --- selftest -------------------------------------------------

    static List<String> selfTest() {
        // One message is added for each failed check; an empty list means every check passed.
        List<String> complaints = new ArrayList<>();
        for (int n = 30; n <= 52; n++) {
            // The ring rule is rebuilt by hand for every key from 30 to 52 and compared with
            // ringFight.
            boolean ring = (n >= 32 && n <= 36) || (n >= 47 && n <= 51);
            if (ringFight("classic_saga:" + n) != ring) {
                complaints.add("interludes: classic_saga:" + n
                        + (ring ? " is a ring fight but would get a "
                        + "scene of ours before R-1" : " is read as a ring fight"));
            }
        }
        String q = Q30;
        // Covers the told case plus not accepted, Roshi away, already told, and another quest.
        if (shell(0, q, true, true) != Y_SHELL
                || shell(0, q, false, true) != Y_NONE
                || shell(0, q, true, false) != Y_NONE
                || shell(Y_SHELL, q, true, true) != Y_SHELL
                || shell(0, Q31, true, true) != Y_NONE) {
            complaints.add("interludes: Roshi's three years are told "
                    + "away from him, twice, before 30 runs, or for "
                    + "another quest");
        }
        // Among the cases: F_NONE with neither flag stays F_NONE, and F_NONE under 51 stays F_NONE
        // even with both flags set.
        if (visit(F_NONE, Q46, true, false) != F_POPO
                || visit(F_NONE, Q46, false, false) != F_NONE
                || visit(F_POPO, Q46, true, false) != F_POPO
                || visit(F_OVER, Q52, false, true) != F_HOUSE
                || visit(F_HOUSE, Q52, false, true) != F_HOUSE
                || visit(F_NONE, Q51, true, true) != F_NONE
                || visit(F_DONE, Q52, false, true) != F_DONE) {
            complaints.add("interludes: Popo or Goku's house is told "
                    + "away from them, twice, or for another quest");
        }
        // Kami stands only beside Popo while 46 runs, never later
        // and never in a tournament's gate cast.
        boolean wrong = kamiStands(Q46, false) || !kamiStands(Q46, true);
        for (int n = 47; n <= 51; n++) {
            wrong |= kamiStands("classic_saga:" + n, true);
        }
        // Kami must also be absent from ClassicTournament.gateCast for tournaments 21 to 23.
        for (int t = 21; t <= 23; t++) {
            wrong |= ClassicTournament.gateCast(t).contains(KAMI);
        }
        // The check also fails when KAMI equals that other id string.
        if (wrong || KAMI.equals("dmzsparking:saga_cl_master_shen")) {
            complaints.add("interludes: Kami stands away from the "
                    + "lookout, not on it while 46 runs, or a second "
                    + "time at the 23rd tournament");
        }
        return complaints;
    }
}
