package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.SceneFx;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;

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
 * Fortuneteller Baba's palace: the talk with Baba, her five fighters, the unmasking of Grandpa Gohan
 * and Goku's friendly bout.
 *
 * Four fighters end in a knockout - the Vampire, the Invisible Man, the Mummy and Akkuman. The masked
 * fifth fighter turns out to be Grandpa Gohan, after which Goku asks for a bout of his own and concedes
 * it. Once that bout is completed the crystal ball shows the last Dragon Ball.
 *
 * This class announces the fighters, shows the invisible fighter's dust, and plays the lines when a
 * fighter goes down or the unmasking ends.
 */
public final class ClassicBaba {
    static final String Q23 = "classic_saga:23", Q24 = "classic_saga:24", Q25 = "classic_saga:25",
            Q26 = "classic_saga:26", Q27 = "classic_saga:27", Q28 = "classic_saga:28",
            Q29 = "classic_saga:29";
    static final String SCENE = "baba";
    /** Scene phases: not met, met Baba, Gohan unmasked, all bouts done. */
    static final int B_NONE = 0, B_MET = 1, B_UNMASKED = 2, B_DONE = 3;

    static final String BABA = "dragonminez:master_uranai_earth";
    static final String GOHAN = "dmzsparking:saga_cl_grandpa_gohan";

    /** Distances: arrival at Baba, the reach of the search for Baba, and "at the palace". */
    static final double ARRIVE = 24.0, NEAR = 64.0, AT_PALACE = 96.0;

    private ClassicBaba() {}

    /** How each fighter is set to end: Baba's fighters take the knockout, the masked one befriends. */
    static ClassicEnds.End endFor(String questKey) {
        if (questKey == null) return null;
        return switch (questKey) {
            case Q24, Q25, Q26, Q27 -> ClassicEnds.End.KNOCKOUT; // Vampiro, Uomo Invisibile, Mummia, Akkuman
            case Q28 -> ClassicEnds.End.FRIEND;                  // the masked fighter: Grandpa Gohan
            case Q29 -> ClassicEnds.End.CONCEDES;                 // Goku's bout
            default -> null;
        };
    }

    /**
     * This is true only for Q24 through Q29, the quests that endFor maps to an ending.
     */
    static boolean bout(String questKey) {
        return endFor(questKey) != null;
    }

    /** Arriving at Baba during the start quest ({@code Q23}) marks the meeting, once. */
    static int beat(int phase, String questKey, boolean atBaba) {
        // The phase < B_MET test makes the meeting play once and never lowers a later phase. For
        // example, beat(B_UNMASKED, Q23, true) stays B_UNMASKED.
        if (atBaba && Q23.equals(questKey) && phase < B_MET) return B_MET;
        return phase;
    }

    /** Baba's announcement of each fighter; none for the talk. */
    static String announce(String questKey) {
        // Unlike endFor, this does not catch a null key, and a switch on a null String throws a
        // NullPointerException, so callers must pass a non-null key.
        return switch (questKey) {
            case Q24 -> "My first fighter: Fangs the Vampire! Mind the teeth.";
            case Q25 -> "Second: the Invisible Man. You'll have to feel him coming.";
            case Q26 -> "Third: the Mummy! He's older than I am - and stronger than he looks.";
            case Q27 -> "Fourth: Akkuman, straight from the underworld. Don't look at his ears.";
            case Q28 -> "And my last fighter... he hides his face. Begin!";
            case Q29 -> "Well, well. The boy wants a turn as well - a friendly bout, nothing more.";
            default -> null;
        };
    }

    /** Arrival, the invisible fighter's footprints, and the travel line to the palace. */
    static StoryStatus.Status tick(ServerPlayer player, PlayerQuestData pqd, String questKey,
                                   StoryStatus.Status status) {
        ServerLevel level = player.m_284548_();
        // Outside the one dimension compared here, the status passes through untouched.
        if (level.m_46472_() != Level.f_46428_) return status;
        // The travel line and the arrival serve the start quest and the bouts.
        if (!(Q23.equals(questKey) || bout(questKey))) return status;

        Entity baba = babaNear(level, player.m_20182_(), NEAR);
        int phase = ClassicScenes.phase(player, SCENE);
        // The meeting plays once the player is within arrival distance of Baba.
        boolean seen = baba != null && baba.m_20270_(player) <= ARRIVE;
        int to = beat(phase, questKey, seen);
        if (to != phase) {
            ClassicScenes.setPhase(player, SCENE, to);
            // Baba is never null here, because the phase only changes when seen is true, and seen
            // requires a Baba within 24 blocks.
            meet(level, player, baba);
        }
        boolean accepted = pqd.isQuestAccepted(questKey);

        // The invisible fighter leaves footprints while he waits.
        if (Q25.equals(questKey)) footprints(level, player, pqd);

        BlockPos palace = ClassicPlaces.located(level, DMZStructures.BABA_PALACE, player.m_20183_());
        // The travel hint only applies when the palace is located, Baba is not within 64 blocks,
        // and the player is more than 96 blocks from the palace horizontally; otherwise the
        // incoming status is returned unchanged.
        if (palace == null || baba != null || ClassicPlaces.horizontal(player.m_20182_(), palace) <= AT_PALACE) return status;
        // Only an ACTIVE status is replaced by the travel line; any other reason is kept as it is.
        if (Q23.equals(questKey) && accepted && status != null && status.reason() == StoryStatus.Reason.ACTIVE) {
            ClassicScenes.aim(player, Vec3.m_82539_(palace), "Fortuneteller Baba's palace", "Fortuneteller Baba");
            double d = ClassicPlaces.horizontal(player.m_20182_(), palace);
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                    ClassicPlaces.way(Stages.roundedDistance(d), StoryController.compass(player.m_20182_(), palace),
                            "Fortuneteller Baba's palace, on an island out at sea: cross by boat or by flying"));
        }
        // A bout quest that is not yet accepted points the player to the palace instead.
        if (bout(questKey) && !accepted) {
            return ClassicPlaces.far(player, palace, "Fortuneteller Baba's palace - her fighters wait there",
                    "Fortuneteller Baba's palace", "Fortuneteller Baba");
        }
        return status;
    }

    /** First talk: Baba asks for payment or five won bouts. */
    private static void meet(ServerLevel level, ServerPlayer player, Entity baba) {
        BlockPos palace = ClassicPlaces.located(level, DMZStructures.BABA_PALACE, player.m_20183_());
        ClassicPlaces.logPlaceRule(level, player, "Baba's palace arrival (Baba at " + baba.m_20183_().m_123344_() + ")",
                palace, "at Baba (<= " + (int) ARRIVE + ")", true, baba.m_20270_(player));
        ClassicScenes.lines(show(player), level, baba.m_20182_(), player, level.m_46467_() + 10, 60,
                ClassicScenes.line("baba.meet.1", null,
                        "An old witch floats on a crystal ball above the palace steps."),
                ClassicScenes.line("baba.meet.2", "Fortuneteller Baba",
                        "You want me to find the last Dragon Ball? My fortunes are not cheap."),
                ClassicScenes.line("baba.meet.3", "Fortuneteller Baba",
                        "Pay me - or beat my five fighters. Nobody dies in my ring; I'm a fortuneteller, not a butcher."),
                ClassicScenes.line("baba.meet.4", "Fortuneteller Baba",
                        "Talk to me when you're ready, and we begin."));
    }

    static void onJoin(ServerLevel level, Entity enemy, ServerPlayer owner, String questKey) {
        String words = announce(questKey);
        if (words == null) return;
        Entity baba = babaNear(level, owner.m_20182_(), NEAR);
        BlockPos palace = ClassicPlaces.located(level, DMZStructures.BABA_PALACE, owner.m_20183_());
        ClassicPlaces.logPlaceRule(level, owner, "Baba bout " + questKey + " (enemy at " + enemy.m_20183_().m_123344_() + ")",
                palace, "Baba in sight (<= " + (int) NEAR + ")", baba != null, baba == null ? -1 : baba.m_20270_(enemy));

        // Goku's bout: the fighter takes the place of the scene's Goku figure.
        if (Q29.equals(questKey)) {
            // The key comes from gokuKey, like the spawn in onEnded, so this lookup finds the Goku
            // figure that the unmasking scene left behind.
            Entity goku = ClassicScenes.figure(level, gokuKey(owner));
            if (goku != null) {
                // The fighter takes the figure's position and facing with a level pitch, and the
                // figure is then removed so only one Goku stands there.
                enemy.m_7678_(goku.m_20185_(), goku.m_20186_(), goku.m_20189_(),
                        goku.m_146908_(), 0.0F);
                ClassicScenes.removeFigure(level, gokuKey(owner), false);
            }
        }

        // The announcement is said once per quest, from Baba if she is near.
        if (!Encounters.told(owner.m_20148_(), questKey)) {
            ClassicScenes.say(level, baba == null ? enemy.m_20182_() : baba.m_20182_(), owner,
                    announcement(questKey));
        }
    }

    /** Baba's announcement of a fighter as a spoken line. */
    private static net.minecraft.network.chat.Component announcement(String questKey) {
        // The line id uses the part after the colon, so "classic_saga:24" gives
        // "baba.announce.24". A key without a colon gives indexOf -1 and then +1, so the whole key
        // is used.
        return ClassicScenes.line("baba.announce." + questKey.substring(questKey.indexOf(':') + 1),
                "Fortuneteller Baba", announce(questKey));
    }

    /** Registers the intro of each of the six bouts: Baba's announcement. */
    public static void intros() {
        // Q23 is left out because announce gives no line for the talk.
        for (String q : java.util.List.of(Q24, Q25, Q26, Q27, Q28, Q29)) {
            Encounters.intro(q, (level, owner, spot) -> new net.minecraft.network.chat.Component[] {
                    announcement(q)});
        }
    }

    /** The waiting invisible fighter kicks up dust when the player is within 32 blocks. */
    private static void footprints(ServerLevel level, ServerPlayer player, PlayerQuestData pqd) {
        String key = Encounters.waiting(player.m_20148_(), Q25);
        // The dust stops once Q25 is accepted or when no fighter is waiting for this player.
        Entity unseen = key == null || pqd.isQuestAccepted(Q25) ? null : ClassicScenes.figure(level, key);
        if (unseen != null && unseen.m_20270_(player) <= 32.0) SceneFx.dust(level, unseen.m_20182_(), 6);
    }

    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (owner == null) return;
        net.minecraft.network.chat.Component line = switch (questKey) {
            case Q24, Q25, Q26, Q27 -> ClassicScenes.line("baba.down.knockout", "Fortuneteller Baba",
                    "Down and out! That one's yours.");
            case Q28 -> ClassicScenes.line("baba.down.masked", null,
                    "The masked fighter steps back and lowers his fists, smiling under the mask.");
            case Q29 -> ClassicScenes.line("baba.down.goku", "Goku",
                    "Hehe, okay - you got me! You're really strong!");
            default -> null;
        };
        // The ".down" suffix gives the knockout line its own show id, separate from the scene's
        // main show.
        if (line != null) ClassicScenes.lines(show(owner) + ".down", level, enemy.m_20182_(), owner,
                level.m_46467_() + 5L, 30, line);
    }

    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        Vec3 at = enemy.m_20182_();
        if (!Q28.equals(questKey)) return;
        // The mask falls: Grandpa Gohan appears where the masked fighter stood.
        String key = owner.m_20148_() + ":baba.gohan";
        Entity gohan = ClassicScenes.spawnFigure(level, GOHAN, at, owner.m_20182_(), -1, key, false);
        // Math.max keeps a repeated unmasking from pulling a finished scene back from B_DONE to
        // B_UNMASKED.
        ClassicScenes.setPhase(owner, SCENE, Math.max(B_UNMASKED, ClassicScenes.phase(owner, SCENE)));
        String show = show(owner);
        // The time returned here is when the unmasking line ends, and Goku's walk is scheduled
        // from it.
        long t = ClassicScenes.lines(show, level, at, owner,
                level.m_46467_() + 10L, 70,
                ClassicScenes.line("baba.gohan.1", null,
                        "The mask falls away. Beneath it: a kind old face with a halo above it."));
        // Goku appears away from the player and walks up to Gohan.
        String goku = gokuKey(owner);
        ClassicScenes.spawnFigure(level, "dragonminez:saga_kid_goku", ClassicScenes.away(owner.m_20182_(), at, 12), at, 0, goku, false);
        ClassicScenes.beat(show, t, () -> ClassicScenes.walk(level, goku,
                gohan == null ? at : ClassicScenes.away(at, owner.m_20182_(), -2), false, () -> {
            long r = ClassicScenes.lines(show, level, at, owner,
                    level.m_46467_() + 5L, 70,
                    ClassicScenes.line("baba.gohan.goku", "Goku", "Grandpa?! Grandpa Gohan - it's really you!"),
                    ClassicScenes.line("baba.gohan.2", "Grandpa Gohan",
                            "Baba lets me visit this world for a single day. I wanted to see how strong the young ones have become."),
                    ClassicScenes.line("baba.gohan.3", "Grandpa Gohan", "Strong - and kind. Look after Goku for me."),
                    ClassicScenes.line("baba.gohan.4", "Goku",
                            "Baba! I want a turn too - fight me, then you'll see how strong I got!"));
            // After the last line both figures are handed over, using the same keys they were
            // spawned with.
            ClassicScenes.beat(show, r, () -> {
                ClassicScenes.regieEnd(level, Q28, "gohan", key, owner.m_20182_());
                ClassicScenes.regieEnd(level, Q28, "goku", goku, owner.m_20182_());
            });
        }));
    }

    static String gokuKey(ServerPlayer owner) {
        return Stages.controllerOf(owner).m_20148_() + ":baba.goku";
    }

    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // Every member is moved to B_DONE before the leads test, so each member's phase advances,
        // but only a leading member plays the crystal-ball lines. The phase check keeps those
        // lines to once per member.
        if (!Q29.equals(questKey) || ClassicScenes.phase(member, SCENE) >= B_DONE) return;
        ClassicScenes.setPhase(member, SCENE, B_DONE);
        if (!leads) return;
        // The crystal ball shows the last Dragon Ball.
        Entity baba = babaNear(level, member.m_20182_(), NEAR);
        ClassicScenes.lines(show(member), level, baba == null ? member.m_20182_() : baba.m_20182_(), member,
                level.m_46467_() + 40L, 70,
                ClassicScenes.line("baba.done.1", "Fortuneteller Baba",
                        "A deal is a deal. The crystal ball shows the last ball... there, you see it?"),
                ClassicScenes.line("baba.done.2", "Goku",
                        "Then that's all of them! And then - back to Master Roshi. The next tournament is in three years!"),
                ClassicScenes.line("baba.done.3", null,
                        "Three years of training on Roshi's island begin - NOW shows the way."));
    }

    static Entity babaNear(ServerLevel level, Vec3 at, double reach) {
        Entity best = null;
        // The search box is a cube reaching 64 blocks each way, so this filter trims it to a
        // sphere and keeps the closest match. For example, a Baba offset by (60, 0, 60) lies
        // inside the box but is 84.9 blocks away and is skipped.
        for (Entity e : level.m_6249_((Entity) null, new AABB(at, at).m_82400_(reach),
                x -> BABA.equals(ClassicRoshi.typeId(x)) && x.m_6084_())) {
            if (e.m_20182_().m_82554_(at) <= reach && (best == null || e.m_20238_(at) < best.m_20238_(at))) best = e;
        }
        return best;
    }

    static String show(ServerPlayer owner) {
        return owner.m_20148_() + ":" + SCENE;
    }

    /** Self-test: the four knockouts, the two other endings, the meeting gate and the announcements. */
    static List<String> selfTest() {
        // An empty list means every check passed.
        List<String> complaints = new ArrayList<>();
        for (String q : java.util.List.of(Q24, Q25, Q26, Q27))
            if (endFor(q) != ClassicEnds.End.KNOCKOUT) complaints.add("baba: " + q + " would not end in a knockout");
        if (endFor(Q28) != ClassicEnds.End.FRIEND || endFor(Q29) != ClassicEnds.End.CONCEDES
                || endFor(Q23) != null || endFor("classic_saga:30") != null)
            complaints.add("baba: the masked fighter is not Grandpa Gohan, Goku's bout does not end by conceding, or the talk gets an ending");
        // This checks that the meeting happens only at Baba, only once, and only for Q23.
        if (beat(B_NONE, Q23, true) != B_MET || beat(B_NONE, Q23, false) != B_NONE
                || beat(B_MET, Q23, true) != B_MET || beat(B_NONE, Q24, true) != B_NONE)
            complaints.add("baba: the meeting comes away from Baba, twice, or for another quest");
        for (String q : java.util.List.of(Q24, Q25, Q26, Q27, Q28, Q29))
            if (announce(q) == null) complaints.add("baba: Baba does not announce " + q);
        if (announce(Q23) != null) complaints.add("baba: Baba announces a fight for the talk");
        return complaints;
    }
}
