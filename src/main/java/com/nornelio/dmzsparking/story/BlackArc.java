package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.quest.TimeMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Goku Black arc (Super saga 4, "dmzsparking_s4_black:"): most of its fights happen in Future
 * Trunks' ruined time. While such a quest is up and the player is still in his own time, the way
 * there is the time machine on the lawn of Capsule Corporation - the status says so and the
 * tracker points at it. Whis' lifts (the Sacred World of Universe 10) are WhisLift's.
 */
public final class BlackArc {
    private BlackArc() {}

    /** Prefix of every quest id here; it must equal the saga's entry in SuperScenes.SAGAS. */
    static final String SAGA = SuperScenes.S4;
    /** The arc's quests in the Super engine. */
    static final int QUESTS = 12;
    /** The quests met in Future Trunks' time; 8 is the delivery to the resistance's base. */
    static final Set<Integer> FUTURE = Set.of(4, 5, 6, 8, 9, 10, 11, 12);
    /** The quest that opens the arc on the lawn of Capsule Corporation, where the machine lands. */
    static final int LAWN = 1;

    /** The way to the future, as the status gives it. */
    static final String WAY = "Black: this fight is in Future Trunks' time - the time machine waits on the lawn"
            + " of Capsule Corporation. Talk to Trunks there to ride it.";

    /**
     * The arc's scenes. Only the fights the code names get a waiting foe and an ending: Black at 1,
     * Rosé at 5, Zamasu ended by Beerus at 7 and the fused Zamasu ended by Trunks at 12; the
     * supplies (8) stay a talk. No line is set - the language file holds none of this arc's lines.
     */
    static void table(java.util.function.BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        Regie.Arrival present = Regie.Arrival.PRESENT;
        Regie.Exit stays = Regie.Exit.STAYS;
        int black = index();
        for (int n = 1; n <= QUESTS; n++) {
            SuperScenes.Scene s = at.apply(black, n);
            String foe = switch (n) {
                case 1 -> "foe:saga_goku_black";
                case 5 -> "foe:saga_goku_black_rose";
                case 7 -> "foe:saga_zamasu";
                case 12 -> "foe:saga_zamasu_fused";
                default -> null;
            };
            if (foe == null) continue;
            s.waits().cast(foe, present, stays).opening(SuperScenes.sevenTakes(SuperTakes.set(foe, 0, 0)));
            if (n == 7) s.end(ClassicEnds.End.FELLED_BY_OTHER).finisher("beerus").cast("beerus", present, stays);
            if (n == 12) s.end(ClassicEnds.End.FELLED_BY_OTHER).finisher("ftrunks_ssj").cast("ftrunks_ssj", present, stays);
        }
    }

    static int index() { return SuperScenes.SAGAS.indexOf(SAGA); }

    /** Whether the quest is one of this arc's met in the future. */
    static boolean future(String quest) {
        int n = SuperScenes.saga(quest) == index() ? SuperScenes.number(quest) : 0;
        return FUTURE.contains(n);
    }

    /** Pure: the way is shown over a guiding status, for a future quest, to a player still in his own time. */
    static boolean showsWay(boolean futureQuest, boolean inFuture, StoryStatus.Reason reason) {
        return futureQuest && !inFuture && reason != null
                && (reason == StoryStatus.Reason.TRAVEL || GtScenes.GUIDES.contains(reason));
    }

    /**
     * The way for the player's quest: over a guiding status, a future quest seen from the present
     * leads to the time machine; everything else passes unchanged.
     */
    static StoryStatus.Status way(ServerPlayer player, String quest, StoryStatus.Status base) {
        if (base == null || !showsWay(future(quest), player.m_9236_().m_46472_() == TimeMachine.FUTURE,
                base.reason())) {
            return base;
        }
        Encounters.Site lawn = Encounters.siteOf(SAGA + LAWN);
        if (lawn != null && player.m_9236_().m_46472_() == lawn.dimension()) {
            ServerLevel level = player.m_284548_();
            Vec3 spot = lawn.spot(level, player);
            if (spot != null) {
                StoryTracker.aimPlace(player, new StoryTracker.Target(Level.f_46428_.m_135782_(), spot,
                        Component.m_237113_(lawn.place()), Component.m_237113_("Trunks' time machine"), 0.0D));
            }
        }
        return new StoryStatus.Status(StoryStatus.Reason.SCENE, WAY);
    }

    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        if (index() < 0 || SuperScenes.SIZES[index()] != QUESTS || !SuperScenes.DIRECTED.contains(index())) {
            out.add("black: the Goku Black arc is not " + QUESTS + " directed quests in the Super engine");
        }
        if (!future(SAGA + 4) || !future(SAGA + 12) || future(SAGA + 2) || future(SAGA + 7)
                || future(SAGA + 1) || future("dmzsparking_s5_top:4")) {
            out.add("black: the quests in Future Trunks' time are not 4 to 6 and 8 to 12");
        }
        if (!showsWay(true, false, StoryStatus.Reason.TRAVEL) || showsWay(true, true, StoryStatus.Reason.TRAVEL)
                || showsWay(false, false, StoryStatus.Reason.TRAVEL) || showsWay(true, false, StoryStatus.Reason.ACTIVE)) {
            out.add("black: the way to the time machine is shown in the future, for a quest at home, or over a running fight");
        }
        // The sites in the future must lie in the future, the others at home.
        for (int n = 1; n <= QUESTS; n++) {
            Encounters.Site site = Encounters.siteOf(SAGA + n);
            if (site == null) continue;
            if ((site.dimension() == TimeMachine.FUTURE) != FUTURE.contains(n)) {
                out.add("black: " + SAGA + n + " is met in " + site.dimension().m_135782_()
                        + (FUTURE.contains(n) ? ", not in the future" : " - in the future, not at home"));
            }
        }
        // The two finishes: Beerus ends Zamasu at 7, Trunks the fused one at 12.
        for (int n : new int[] {7, 12}) {
            SuperScenes.Scene s = table.get(SAGA + n);
            if (!table.isEmpty() && s == null) out.add("black: " + SAGA + n + " has no scene for its finish");
        }
        return out;
    }
}
