package com.nornelio.dmzsparking.story;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Where a scene picks up after a restart, and how the tries at a scene's quest are counted. */
public final class SceneResume {
    /** Where to continue: the last seen beat itself, or after the step that already completed. */
    public static int resume(int start, int recordedBeat, int stagesWon) {
        // Take the furthest of three points: the scene's start, the last beat seen, and the beat
        // after the last completed step. With 3 steps won and no beat seen this gives 2, and with
        // 0 steps won stagesWon - 1 is -1, so start wins.
        return Math.max(Math.max(start, recordedBeat), stagesWon - 1);
    }

    /** A moment is finished when one more pass no longer changes it (at most 32 passes). */
    public static int settle(int beat, IntUnaryOperator pass) {
        // The 32-pass guard stops a pass that never settles; the beat after the last pass is
        // returned as is. From 0 with "add one below 3" the passes give 1, 2, 3, and the fourth
        // pass leaves 3 unchanged.
        for (int guard = 0; guard < 32; guard++) {
            int next = pass.applyAsInt(beat);
            if (next == beat) break;
            beat = next;
        }
        return beat;
    }

    public static int saved(ServerPlayer player, String key, String moment, String encounter) {
        CompoundTag memory = ClassicScenes.classic(player);
        // The stored beat counts only if both the stored quest and the stored encounter match.
        // With an empty encounter this is always 0, so nothing is resumed outside an encounter.
        return !encounter.isEmpty()
                && moment.equals(memory.m_128461_(key + "Quest"))
                && encounter.equals(memory.m_128461_(key + "Encounter"))
                ? memory.m_128451_(key) : 0;
    }

    /**
     * Writes the three entries that saved() reads back under the same key prefix. The names must
     * stay in step with saved().
     */
    public static void save(ServerPlayer player, String key, String moment, String encounter, int beat) {
        CompoundTag memory = ClassicScenes.classic(player);
        memory.m_128359_(key + "Quest", moment);
        memory.m_128359_(key + "Encounter", encounter);
        memory.m_128405_(key, beat);
    }

    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();

        IntUnaryOperator thirds = beat -> beat < 3 ? beat + 1 : beat;
        if (settle(0, thirds) != 3 || settle(3, thirds) != 3 || settle(0, x -> x) != 0
                || resume(0, 3, 3) != 3
                || resume(0, 0, 3) != 2
                || resume(1, 1, 3) != 2
                || resume(0, 3, 1) != 3
                || resume(1, 0, 1) != 1
                || resume(0, 0, 0) != 0
                // a resumed pass goes on to the following moment
                || thirds.applyAsInt(resume(0, 0, settle(0, thirds))) != 3
                || thirds.applyAsInt(resume(0, 3, settle(0, thirds))) != 3) {
            complaints.add("scenes: after a restart a scene tells told beats again, several missed beats"
                    + " one after another, or a healed enemy restarts the scene");
        }

        // the try of the scene
        if (!"".equals(tryOf(-1, 0, 0))
                || !"500".equals(tryOf(500, 0, 0))
                || !"500/1".equals(tryOf(500, 500, 1))
                || !"900".equals(tryOf(900, 500, 3))
                || nextCount(0, 0, "", 500, "a") != 1
                || nextCount(500, 1, "a", 500, "a") != 1      // same session
                || nextCount(500, 1, "a", 500, "b") != 2      // another session
                || nextCount(500, 4, "b", 900, "c") != 1      // new pursuit
                || nextCount(500, 2, "a", -1, "c") != 2) {    // no pursuit
            complaints.add("scenes: a group defeat does not end the try (beat, owner, rescues carry on),"
                    + " or one defeat ends it twice");
        }
        return complaints;
    }

    /** Empty without an accepted quest, else its acceptance time, followed by the count of ended tries once one ended. */
    static String tryOf(long accepted, long endedAccepted, int count) {
        if (accepted < 0) return "";
        // For example, (500, 500, 1) gives "500/1". A newer acceptance such as (900, 500, 3) gives
        // plain "900", because the ended count belongs to an older try.
        return endedAccepted == accepted && count > 0 ? accepted + "/" + count : Long.toString(accepted);
    }

    /** Either a new pursuit begins, or the current one gives another move - never twice in one move. */
    static int nextCount(long endedAccepted, int endedCount, String endedSession,
            long accepted, String session) {
        if (accepted < 0) return endedCount;          // nothing in pursuit - nothing new
        if (endedAccepted != accepted) return 1;      // a new pursuit begins
        // A defeat in the same session keeps the count, and only a new session adds one. Ended at
        // (500, 1, "a"): session "a" gives 1, session "b" gives 2.
        return session.equals(endedSession) ? endedCount : endedCount + 1;
    }

    /** The try as seen by the player's scene controller. */
    public static String attempt(ServerPlayer player, String quest) {
        return ownAttempt(Stages.controllerOf(player), quest);
    }

    /** The pursuit honours the own progress of whoever is in it, not the host's. */
    public static String ownAttempt(ServerPlayer player, String quest) {
        // With no player or no stats the try is empty, the same as when no quest is accepted.
        StatsData data = player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return "";
        long accepted = data.getPlayerQuestData().getQuestAcceptedGameTime(quest);
        CompoundTag ended = StoryState.tag(player).m_128469_("classic")
                .m_128469_(ENDED).m_128469_(quest);
        return tryOf(accepted, ended.m_128454_("angenommen"), ended.m_128451_("zahl"));
    }

    static void endAttempt(ServerPlayer player, String quest, UUID session) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Without stats the acceptance time is -1, and the method returns before writing anything.
        long accepted = data == null ? -1 : data.getPlayerQuestData().getQuestAcceptedGameTime(quest);
        CompoundTag ended = ClassicScenes.classic(player).m_128469_(ENDED);
        CompoundTag mine = ended.m_128469_(quest);
        int count = nextCount(mine.m_128454_("angenommen"), mine.m_128451_("zahl"),
                mine.m_128461_("sitzung"), accepted, session.toString());
        // Nothing is written when there is no accepted quest, or when neither count nor acceptance
        // time changed (the same session reporting again). So the scene owner below is released
        // once per ended try.
        if (accepted < 0 || (count == mine.m_128451_("zahl")
                && mine.m_128454_("angenommen") == accepted)) return;   // nothing to count
        mine.m_128356_("angenommen", accepted);
        mine.m_128405_("zahl", count);
        mine.m_128359_("sitzung", session.toString());
        // Both tags are put back so the entry is stored even when this quest had none before.
        ended.m_128365_(quest, mine);
        ClassicScenes.classic(player).m_128365_(ENDED, ended);
        // the ended try releases the quest's scene owner
        ClassicScenes.classic(player).m_128469_("szenenbesitzer").m_128473_(quest);
    }

    private SceneResume() {}

    static final String ENDED = "versuchsende";
}
