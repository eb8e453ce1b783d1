/*
 * Runs the island part of the classic story: the three quest keys Q6, Q7 and Q8 move a per-player
 * scene phase from met to milk to spar to done. tick is the driver. While the player is in the one
 * dimension it checks, it finds Roshi near the player, advances the stored phase through beat,
 * plays the dialogue for each new phase once, and keeps a Goku figure beside Roshi. The join,
 * down, ended and completed hooks handle the Q8 sparring and its ending. Scenes, figures and
 * phases are keyed per player UUID, so players on the island each get their own.
 */
package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.server.world.structure.helper.QuestStructureHints;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClassicRoshi {

    /**
     * Quest keys for the three island quests; beat, gokuStands and the hooks compare them with
     * equals.
     */
    static final String Q6 = "classic_saga:6";
    static final String Q7 = "classic_saga:7";
    static final String Q8 = "classic_saga:8";

    static final String SCENE = "roshi";
    /**
     * Scene phases, compared by their numeric order, so they must stay ascending. beat only raises
     * the phase up to R_SPAR; only onCompleted sets R_DONE.
     */
    static final int R_NONE = 0, R_MET = 1, R_MILK = 2, R_SPAR = 3, R_DONE = 4;

    static final String HOUSE = "dragonminez:roshi_house";
    static final String ROSHI = "dragonminez:master_roshi";
    static final String KID_GOKU = "dragonminez:saga_kid_goku";

    /**
     * Distances in blocks: ARRIVE counts as being at Roshi, NEAR is the search radius for Roshi,
     * and the wider SEEN spots the island before arrival.
     */
    static final double ARRIVE = 24;
    static final double NEAR = 40;
    static final double SEEN = 44;

    private ClassicRoshi() {}

    /**
     * Only Q8 gets an ending (Roshi's side concedes); every other key, including later quests,
     * gets null.
     */
    static ClassicEnds.End endFor(String questKey) {
        return Q8.equals(questKey) ? ClassicEnds.End.CONCEDES : null;
    }

    /**
     * Returns a higher phase only when the player is at Roshi and the quest calls for it,
     * otherwise the phase as given. Because each case checks phase < target, a beat never repeats
     * or goes back. Example: phase R_MILK, Q8 not yet accepted, at Roshi gives R_SPAR; once Q8 is
     * accepted the same call returns R_MILK unchanged.
     */
    static int beat(int phase, String questKey, boolean accepted, boolean atRoshi) {
        if (!atRoshi) return phase;
        if (Q6.equals(questKey) && phase < R_MET) return R_MET;
        if (Q7.equals(questKey) && accepted && phase < R_MILK) return R_MILK;
        if (Q8.equals(questKey) && !accepted && phase < R_SPAR) return R_SPAR;
        return phase;
    }

    /**
     * The standing figure is shown from the meeting until done, but not during an accepted Q8,
     * when the sparring Goku is out instead.
     */
    static boolean gokuStands(int phase, String questKey, boolean accepted) {
        return phase >= R_MET && phase < R_DONE
                && (Q6.equals(questKey)
                || Q7.equals(questKey)
                || (Q8.equals(questKey) && !accepted));
    }

    static StoryStatus.Status tick(ServerPlayer player, PlayerQuestData pqd, String questKey,
                                   StoryStatus.Status status) {
        ServerLevel level = player.m_284548_();
        // Outside the dimension compared here, the status passes through unchanged and no scene
        // runs.
        if (level.m_46472_() != Level.f_46428_) return status;
        Entity roshi = roshiNear(level, player.m_20182_(), NEAR);
        boolean atRoshi = roshi != null && roshi.m_20270_(player) <= ARRIVE;

        boolean accepted = pqd.isQuestAccepted(questKey);
        int phase = ClassicScenes.phase(player, SCENE);
        int to = beat(phase, questKey, accepted, atRoshi);
        // The new phase is stored before the scene plays, so the next tick sees it and the scene
        // starts only once per transition.
        if (to != phase) {
            ClassicScenes.setPhase(player, SCENE, to);
            switch (to) {
                case R_MET -> meet(level, player, roshi);
                case R_MILK -> milk(level, player, roshi);
                case R_SPAR -> spar(level, player, roshi);
                default -> {}
            }
            phase = to;
        }

        // Before the first meeting, Goku already waits beside Roshi when the island comes into sight.
        Entity seen = null;
        // Only checked when the phase is still below R_MET after the beat above. If the player is
        // already within ARRIVE, the phase has just become R_MET and this stays null. SEEN is
        // wider than NEAR, so Roshi can be seen here while roshi above is null.
        if (Q6.equals(questKey) && phase < R_MET) seen = roshiNear(level, player.m_20182_(), SEEN);
        if (seen != null && seen.m_20270_(player) > ARRIVE) {
            goku(level, player, seen);
            ClassicScenes.staysHere(level, gokuKey(player), player.m_20148_());
        }
        // Respawns or keeps the figure every tick the phase allows; roshi must be within NEAR to
        // place it.
        if (roshi != null && gokuStands(phase, questKey, accepted)) {
            goku(level, player, roshi);
        }
        // Only an active Q6 before the meeting is turned into a travel hint; every other status is
        // returned as it came.
        if (Q6.equals(questKey) && phase < R_MET && status != null
                && status.reason() == StoryStatus.Reason.ACTIVE) {
            return travel(player, status);
        }
        return status;
    }

    static StoryStatus.Status travel(ServerPlayer player, StoryStatus.Status status) {
        // Falls back to the given status when the house hint is missing, has no coordinates, or
        // lies in another dimension.
        QuestPrerequisites.StructureHint hint = QuestStructureHints.getCached(HOUSE);
        if (hint == null || !hint.hasCoordinates()
                || !Level.f_46428_.m_135782_().toString().equals(hint.dimensionId())) {
            return status;
        }
        BlockPos house = new BlockPos(hint.x(), hint.y(), hint.z());
        // Horizontal distance only, to the block centre. Example: player at x 110.5, z 0.5 and
        // house at 100, 0 gives 10.
        double d = Math.sqrt(Math.pow(player.m_20185_() - house.m_123341_() - 0.5, 2)
                + Math.pow(player.m_20189_() - house.m_123343_() - 0.5, 2));
        // add returns false once the UUID is in the set, so the diagnostic is logged at most once
        // per player while it stays there.
        if (WAY_LOGGED.add(player.m_20148_())) {
            DMZSparking.LOGGER.info("[Story] Tor-3 Kame House on the way for {}: DragonMineZ' hint {},"
                            + " player at {} ({} blocks), on ground {}, vehicle {}.",
                    player.m_36316_().getName(), house.m_123344_(),
                    player.m_20183_().m_123344_(), Math.round(d),
                    player.m_20096_(),
                    player.m_20202_() == null ? "none" : player.m_20202_().m_6095_().m_20675_());
        }
        // Builds the TRAVEL status text from the rounded distance and the compass direction to the
        // house.
        return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                Stages.roundedDistance(d) + " blocks to the "
                        + StoryController.compass(player.m_20182_(), house)
                        + " - Kame House, alone on an island out at sea: cross by boat or by flying");
    }

    /**
     * A concurrent set, so adds from different threads don't need outside locking.
     */
    private static final Set<UUID> WAY_LOGGED = ConcurrentHashMap.newKeySet();

    private static void meet(ServerLevel level, ServerPlayer player, Entity roshi) {
        BlockPos feet = player.m_20183_();
        QuestPrerequisites.StructureHint hint = QuestStructureHints.getCached(HOUSE);
        // Diagnostic log of the arrival: positions, the blocks around the feet, the ground and
        // vehicle state, and the ARRIVE rule that held.
        DMZSparking.LOGGER.info("[Story] Tor-3 Kame House arrival for {}: Roshi at {}, DragonMineZ' hint {},"
                        + " player at {} - below {}, at feet {}, above head {}; on ground {}, vehicle {},"
                        + " flying {}; rule 'at Roshi' (<= {}) = true at {} blocks.",
                player.m_36316_().getName(), roshi.m_20183_().m_123344_(),
                hint == null || !hint.hasCoordinates() ? "none" : hint.x() + ", " + hint.y() + ", " + hint.z(),
                feet.m_123344_(), level.m_8055_(feet.m_7495_()).m_60734_(),
                level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_6630_(2)).m_60734_(),
                player.m_20096_(),
                player.m_20202_() == null ? "none" : player.m_20202_().m_6095_().m_20675_(),
                player.m_150110_().f_35935_ || player.m_21255_(),
                (int) ARRIVE, Math.round(roshi.m_20270_(player)));
        Entity goku = goku(level, player, roshi);
        Vec3 at = roshi.m_20182_();
        String show = show(player);
        // The returned time t is where following lines would start. The branch without Goku uses
        // it to keep the same 60-tick pacing.
        long t = ClassicScenes.lines(show, level, at, player, level.m_46467_() + 10, 60,
                ClassicScenes.line("roshi.meet.1", null,
                        "An old man with a turtle shell on his back waves from the porch of a small pink house."),
                ClassicScenes.line("roshi.meet.2", "Master Roshi",
                        "Hohoho! So you're the one I've heard about. I am Master Roshi, the Turtle Hermit."));
        if (goku != null) {
            Vec3 home = goku.m_20182_();
            // With a figure, Goku first walks up to the player. His lines start 5 ticks after that
            // callback runs, are placed at the player, and then he walks back to the spot he was
            // spawned at.
            ClassicScenes.walkUp(level, gokuKey(player), player, false, () -> {
                long g = ClassicScenes.lines(show, level, player.m_20182_(), player, level.m_46467_() + 5, 60,
                        ClassicScenes.line("roshi.meet.3", "Goku",
                                "Hey, you made it across! The old man says he'll train me - you too!"),
                        ClassicScenes.line("roshi.meet.4", "Krillin",
                                "I'm Krillin. I'm new here too... don't think you're better just because you got here first!"),
                        ClassicScenes.line("roshi.meet.5", "Master Roshi", "Well? Come and talk to me, youngster."));
                ClassicScenes.beat(show, g, () ->
                        ClassicScenes.walk(level, gokuKey(player), home, false, null));
            });
        } else {
            ClassicScenes.lines(show, level, at, player, t, 60,
                    ClassicScenes.line("roshi.meet.3", "Goku",
                            "Hey, you made it across! The old man says he'll train me - you too!"),
                    ClassicScenes.line("roshi.meet.4", "Krillin",
                            "I'm Krillin. I'm new here too... don't think you're better just because you got here first!"),
                    ClassicScenes.line("roshi.meet.5", "Master Roshi", "Well? Come and talk to me, youngster."));
        }
    }

    private static void milk(ServerLevel level, ServerPlayer player, Entity roshi) {
        ClassicScenes.lines(show(player), level, roshi.m_20182_(), player, level.m_46467_() + 10, 60,
                ClassicScenes.line("roshi.milk.1", "Master Roshi",
                        "Training doesn't begin with fighting. It begins with milk!"),
                ClassicScenes.line("roshi.milk.2", "Master Roshi",
                        "Bring me three buckets of milk. A strong body is built one chore at a time."),
                ClassicScenes.line("roshi.milk.3", "Krillin",
                        "Every single morning... you'll get used to it. Probably."));
        // Only an existing figure races; none is spawned here.
        Entity goku = ClassicScenes.figure(level, gokuKey(player));
        if (goku != null) {
            Vec3 home = goku.m_20182_();
            // Runs 140 ticks from now on the same show key. Goku runs to a point 14.0 away,
            // computed by away from his spot and Roshi's position, and then back.
            ClassicScenes.beat(show(player), level.m_46467_() + 140, () -> {
                ClassicScenes.say(level, home, player,
                        ClassicScenes.line("roshi.milk.4", "Goku", "Race you! Last one back drinks the sour milk!"));
                ClassicScenes.walk(level, gokuKey(player), ClassicScenes.away(home, roshi.m_20182_(), 14.0), false, () ->
                        ClassicScenes.walk(level, gokuKey(player), home, false, null));
            });
        }
    }

    private static void spar(ServerLevel level, ServerPlayer player, Entity roshi) {
        ClassicScenes.lines(show(player), level, roshi.m_20182_(), player, level.m_46467_() + 10, 60,
                ClassicScenes.line("roshi.spar.1b", "Master Roshi",
                        "Good, good. Now let's see what you've learned - a sparring match! Goku and Krillin,"
                                + " the two of you against our guest."),
                ClassicScenes.line("roshi.spar.2", "Goku", "Yeah! Both of us against you!"),
                ClassicScenes.line("roshi.spar.3", "Master Roshi",
                        "Sparring, not a brawl. Whoever can't go on gives up - nobody gets hurt."),
                ClassicScenes.line("roshi.spar.click", null,
                        "Right-click Goku when you are ready - here on the island."));
    }

    static void onJoin(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey) {
        // Only the Kid Goku joining the Q8 spar is handled; Krillin and other quests return at
        // once.
        if (!Q8.equals(questKey) || !KID_GOKU.equals(typeId(enemy))) return;
        // The sparring Goku takes the place of the standing figure, which then goes away.
        String key = gokuKey(owner);
        Entity figure = ClassicScenes.figure(level, key);
        if (figure != null) {
            // The fighter takes the figure's position and rotation, with the last angle set to 0,
            // before the figure is removed, so he appears where the figure stood.
            enemy.m_7678_(figure.m_20185_(), figure.m_20186_(), figure.m_20189_(), figure.m_146908_(), 0f);
            ClassicScenes.removeFigure(level, key, false);
        }
        Entity roshi = roshiNear(level, owner.m_20182_(), NEAR);
        // Roshi speaks from his own spot, or from the owner's if no Roshi is within NEAR.
        ClassicScenes.say(level, roshi == null ? owner.m_20182_() : roshi.m_20182_(), owner,
                ClassicScenes.line("roshi.spar.begin2", "Master Roshi", "Krillin, in you go too! Ready? Begin!"));
    }

    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (owner == null || !Q8.equals(questKey)) return;
        boolean goku = KID_GOKU.equals(typeId(enemy));
        // Uses a separate ".down" show key so these short lines stay apart from the main show.
        // Whoever goes down gets the matching concession line.
        ClassicScenes.lines(show(owner) + ".down", level, enemy.m_20182_(), owner,
                level.m_46467_() + 5, 30,
                goku ? ClassicScenes.line("roshi.down.goku", "Goku",
                        "Whoa - okay, okay, you win this one! That was fun!")
                     : ClassicScenes.line("roshi.down.krillin", "Krillin",
                        "I give up, I give up! Sheesh, you're strong..."));
    }

    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (!Q8.equals(questKey)) return;
        // After the spar, Goku is put back as a standing figure where the fighter stood, and the
        // end sequence is started with the "foe" role.
        if (KID_GOKU.equals(typeId(enemy))) {
            ClassicScenes.spawnFigure(level, KID_GOKU, enemy.m_20182_(), owner.m_20182_(), 1, gokuKey(owner), false);
            ClassicScenes.regieEnd(level, Q8, "foe", gokuKey(owner), owner.m_20182_());
        } else {
            ClassicScenes.lines(show(owner) + ".down", level, enemy.m_20182_(), owner,
                    level.m_46467_() + 40, 0,
                    ClassicScenes.line("roshi.end.krillin.stays", null, "Krillin dusts himself off and grins."));
        }
    }

    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // The phase check makes repeated completions do nothing, so the closing scene plays once
        // per player.
        if (!Q8.equals(questKey) || ClassicScenes.phase(member, SCENE) >= R_DONE) return;
        ClassicScenes.setPhase(member, SCENE, R_DONE);
        // Every member is marked done, but only the leading member sees Roshi's closing lines.
        if (!leads) return;
        Entity roshi = roshiNear(level, member.m_20182_(), NEAR);
        Vec3 at = roshi == null ? member.m_20182_() : roshi.m_20182_();
        long t = ClassicScenes.lines(show(member), level, at, member, level.m_46467_() + 40, 70,
                ClassicScenes.line("roshi.done.1", "Master Roshi", "Not bad at all! Now listen, all three of you."),
                ClassicScenes.line("roshi.done.2", "Master Roshi",
                        "The 21st World Martial Arts Tournament is coming. The strongest fighters on Earth meet there - and you'll enter."),
                ClassicScenes.line("roshi.done.3", "Goku", "A tournament?! I can't wait!"),
                ClassicScenes.line("roshi.done.4", null,
                        "Goku is already running for the shore. The tournament is held at the Budokai - NOW shows the way."));
        // Scheduled 70 ticks before the returned time t, which matches the 70-tick spacing given
        // to lines, so the "goku" end starts with the last line.
        ClassicScenes.beat(show(member), t - 70,
                () -> ClassicScenes.regieEnd(level, Q8, "goku", gokuKey(member), at));
    }

    // ---------------------------------------------------------------- Helfer

    static Entity roshiNear(ServerLevel level, Vec3 at, double reach) {
        // The box query is a cube, so the distance check below drops corner hits beyond reach.
        // Among the living Roshis left, the nearest by squared distance wins; null if none.
        Entity best = null;
        for (Entity e : level.m_6249_((Entity) null, new AABB(at, at).m_82400_(reach),
                x -> ROSHI.equals(typeId(x)) && x.m_6084_())) {
            if (e.m_20182_().m_82554_(at) > reach) continue;
            if (best == null || e.m_20238_(at) < best.m_20238_(at)) best = e;
        }
        return best;
    }

    private static Entity goku(ServerLevel level, ServerPlayer player, Entity roshi) {
        // A spot 2 blocks to the side of Roshi, at 90 degrees from his facing and level with him.
        Vec3 side = roshi.m_20182_().m_82549_(Vec3.m_82498_(0.0F, roshi.m_146908_() + 90.0F).m_82490_(2.0));
        return ClassicScenes.spawnFigure(level, KID_GOKU, side, player.m_20182_(), 1, gokuKey(player), false);
    }

    static String gokuKey(ServerPlayer owner) {
        // Per-player key for the Goku figure, so each player's figure is found and removed on its
        // own.
        return owner.m_20148_() + ":roshi.goku";
    }

    static String show(ServerPlayer owner) {
        // Per-player show key; the hooks append ".down" for the side lines.
        return owner.m_20148_() + ":roshi";
    }

    static String typeId(Entity e) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // An unregistered type gives an empty string, so the equals checks simply fail.
        return id == null ? "" : id.toString();
    }

    // ------------------------------------------------------------ Selbstprüfung

    static List<String> selfTest() {
        // Each failed expectation adds one complaint; an empty list means endFor, beat and
        // gokuStands behave as the cases below state.
        List<String> complaints = new ArrayList<>();
        if (endFor(Q8) != ClassicEnds.End.CONCEDES || endFor(Q6) != null || endFor(Q7) != null
                || endFor("classic_saga:9") != null) {
            complaints.add("roshi: the sparring does not end by conceding, or another quest of the island gets an ending");
        }
        // Covers first meeting only at Roshi, no repeat, the need for acceptance on Q7 and for no
        // acceptance on Q8, no step back from R_DONE, and an unknown quest.
        if (beat(R_NONE, Q6, false, true) != R_MET || beat(R_NONE, Q6, true, false) != R_NONE
                || beat(R_MET, Q6, true, true) != R_MET || beat(R_MET, Q7, false, true) != R_MET
                || beat(R_MET, Q7, true, true) != R_MILK || beat(R_MILK, Q7, true, true) != R_MILK
                || beat(R_MILK, Q8, false, true) != R_SPAR || beat(R_MILK, Q8, true, true) != R_MILK
                || beat(R_SPAR, Q8, false, true) != R_SPAR || beat(R_DONE, Q6, false, true) != R_DONE
                || beat(R_NONE, "classic_saga:9", false, true) != R_NONE) {
            complaints.add("roshi: a beat of the island comes away from Roshi, twice, or for another quest");
        }
        // The figure must stand after the meeting and before an accepted spar, and never before
        // the meeting, during an accepted spar, or after done.
        if (!gokuStands(R_MET, Q6, true) || !gokuStands(R_SPAR, Q8, false)
                || gokuStands(R_SPAR, Q8, true)
                || gokuStands(R_NONE, Q6, false) || gokuStands(R_DONE, Q8, false)) {
            complaints.add("roshi: the Goku figure would stand beside DragonMineZ' sparring Goku, before the meeting or after the island");
        }
        return complaints;
    }
}
