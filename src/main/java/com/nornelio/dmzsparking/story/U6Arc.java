package com.nornelio.dmzsparking.story;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.BeerusLand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Universe 6 arc: at login, a record that stands in the old chain is led onto the new one, and
 * the arc's scene table is checked by a self-test.
 *
 * <p>A record that finished every quest of the arc is kept as done. A record that stands in it
 * unfinished has both sagas reset and begins again at quest 1 of the new chain.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class U6Arc {

    /** The saga id of the new arc. */
    static final String SAGA = "dmzsparking_s3_u7vsu6";
    /** The saga id of the old arc. */
    static final String OLD_SAGA = "u7vsu6_saga";
    /** The last quest of the arc. */
    static final int MAIN_END = 8;
    /** Tag key holding which chain a record has been led onto. */
    static final String CHAIN = "superU6Kette";
    /** The chain value of the new arc, also its index in the size table. */
    static final int NEW_CHAIN = 2;
    /** Radius of the tournament ring's border. */
    static final double RING_BORDER = 27.5;

    private U6Arc() {}

    enum Redirect {
        /** Nothing to do: already led over, or never in the arc. */
        NONE,
        /** Every quest finished - kept as done. */
        KEEP,
        /** Stood in it unfinished - begins again at quest 1. */
        RESTART
    }

    /**
     * Decides what becomes of a record: one not yet looked at that holds quests of the arc is kept
     * when every quest up to the last is completed, and restarted otherwise.
     */
    static Redirect redirect(boolean looked, IntPredicate done, boolean any) {
        // Each record is judged only once, and a record with no quest of either saga is never
        // touched. Only quests 1 to MAIN_END are read, so a record that also finished a quest
        // beyond 8 is still kept.
        if (looked || !any) return Redirect.NONE;
        for (int n = 1; n <= MAIN_END; n++) {
            if (!done.test(n)) return Redirect.RESTART;
        }
        return Redirect.KEEP;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are led over; any other entity in the event is ignored.
        if (event.getEntity() instanceof ServerPlayer player) lead(player);
    }

    /** Leads a record onto the new chain once: marks it as looked at, then resets it if it must restart. */
    static void lead(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        PlayerQuestData quests = data.getPlayerQuestData();
        CompoundTag classic = ClassicScenes.classic(player);
        // Matching on the saga id plus ":" keeps out other sagas whose ids merely begin with the
        // same text.
        boolean any = quests.getKnownQuestIds().stream()
                .anyMatch(id -> id.startsWith(SAGA + ":") || id.startsWith(OLD_SAGA + ":"));
        // A quest counts as done in either saga. A record that finished some quests under the old
        // id and the rest under the new one is kept.
        Redirect action = redirect(classic.m_128451_(CHAIN) >= NEW_CHAIN,
                number -> quests.isQuestCompleted(SAGA + ":" + number)
                        || quests.isQuestCompleted(OLD_SAGA + ":" + number), any);
        // The mark is written whatever the action is, and before any reset. A later login then
        // sees the record as looked at and gets NONE, so a restart happens at most once.
        if (classic.m_128451_(CHAIN) < NEW_CHAIN) classic.m_128405_(CHAIN, NEW_CHAIN);
        if (action != Redirect.RESTART) {
            if (action == Redirect.KEEP) {
                DMZSparking.LOGGER.info("[Story] {} finished the 1.5.0 Universe 6 chain - kept as done, Black stays open.",
                        player.m_36316_().getName());
            }
            return;
        }
        // The quest ids are copied and sorted before the reset, because the log line needs them
        // after both sagas are cleared.
        List<String> before = new ArrayList<>(quests.getKnownQuestIds().stream()
                .filter(id -> id.startsWith(SAGA + ":") || id.startsWith(OLD_SAGA + ":")).sorted().toList());
        quests.resetSaga(SAGA);
        quests.resetSaga(OLD_SAGA);
        classic.m_128473_("superTold.u6");
        CompoundTag credited = classic.m_128469_("credited");
        // The keys are copied first so that entries can be removed while looping without changing
        // the set being walked.
        for (String key : new ArrayList<>(credited.m_128431_())) {
            if (key.startsWith(SAGA + ":") || key.startsWith(OLD_SAGA + ":")) credited.m_128473_(key);
        }
        // An active quest of the reset arc is dropped as well.
        String held = StoryState.activeQuest(player);
        if (held.startsWith(SAGA + ":") || held.startsWith(OLD_SAGA + ":")) StoryState.clear(player);
        // Send the reset records to the client and those tracking the player.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        DMZSparking.LOGGER.info("[Story] {} stood in the 1.5.0 Universe 6 chain ({}) - the arc begins again at quest 1 of the new one.",
                player.m_36316_().getName(), before);
    }

    /**
     * Returns one message per failed check; an empty list means the table and the migration rules
     * passed.
     */
    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        // SIZES is indexed by the chain value, so NEW_CHAIN picks the size of the new arc.
        if (SuperScenes.SIZES[NEW_CHAIN] != MAIN_END) {
            out.add("u6: " + SuperScenes.SIZES[NEW_CHAIN] + " quests, expected " + MAIN_END + " (U1-U8, U9 struck)");
        }
        // How each quest ends, which foe it concerns and how that foe leaves the scene.
        ClassicEnds.End ko = ClassicEnds.End.KNOCKOUT;
        Object[][] ends = {
            {1, ClassicEnds.End.CONCEDES, "foe:saga_super_champa", Regie.Exit.FLIES_OFF},
            {2, ko, "foe:saga_u6_geppuman", Regie.Exit.STAYS_DOWN},
            {3, ClassicEnds.End.FRIEND, "foe:saga_super_vegeta", Regie.Exit.STAYS},
            {4, ko, "foe:saga_u6_botamo", Regie.Exit.STAYS},
            {5, ko, "foe:saga_u6_frost_final", Regie.Exit.RETREATS_HURT},
            {6, ko, "foe:saga_u6_magetta", Regie.Exit.STAYS},
            {7, ClassicEnds.End.GIVES_UP, "foe:saga_u6_cabba_ssj", Regie.Exit.STAYS},
            {8, ClassicEnds.End.CONCEDES, "foe:saga_hit", Regie.Exit.STAYS}};
        for (Object[] row : ends) {
            SuperScenes.Scene scene = table.get(SAGA + ":" + row[0]);
            // A missing or mismatching scene is reported once and its row skipped, because the
            // checks below read the scene.
            if (scene == null || scene.end != row[1] || scene.exit((String) row[2]) != row[3]) {
                out.add("u6: quest " + row[0] + " does not end as the direction table says (" + row[1] + ", "
                        + row[2] + " " + row[3] + ")");
                continue;
            }
            // A quest plays its scene on arrival and then waits for the click on its enemy.
            if (!scene.waits || !SuperTakes.standIns(scene) || !SuperTakes.foe(String.valueOf(SuperTakes.firstFoe(scene)))) {
                out.add("u6: quest " + row[0] + " does not play its scene on arrival and then wait for the click on its enemy");
            }
            out.addAll(SuperScenes.castRules(scene, "Universe 6 " + row[0]));
            // The opening scene takes 20 to 60 seconds.
            long ticks = SuperTakes.estimate(scene.opening);
            // At 20 ticks per second, 400 to 1200 ticks is 20 to 60 s. The message divides with
            // integers, so 1219 ticks shows as 60 s.
            if (ticks < 400 || ticks > 1200) {
                out.add("u6: quest " + row[0] + "'s scene takes " + (ticks / 20) + " s - not about 20-60 s");
            }
            // Apart from Champa, the foe is still shown at the end of the closing scene.
            if (!"foe:saga_super_champa".equals(row[2])
                    && (SuperTakes.standing(scene.closing, scene.closing.size()).get((String) row[2]) == null
                    || !SuperTakes.standing(scene.closing, scene.closing.size()).get((String) row[2]).shown())) {
                out.add("u6: quest " + row[0] + "'s " + row[2] + " is not seen after the fight");
            }
        }
        // Bouts 4-8 are tournament bouts in the ring, one against one.
        for (int n = 4; n <= 8; n++) {
            SuperScenes.Scene scene = table.get(SAGA + ":" + n);
            if (scene == null || !scene.ring || !scene.allies.isEmpty() || !scene.rivals.isEmpty()) {
                out.add("u6: bout " + n + " is not a tournament bout one against one");
            }
        }
        // In bouts 4-6 the losing fighter walks out over the ring's border.
        for (int n : new int[]{4, 5, 6}) {
            SuperScenes.Scene scene = table.get(SAGA + ":" + n);
            // In bout 5 the fighter who walks off is Frost's final form, not the first foe.
            String foe = scene == null ? "" : n == 5 ? "foe:saga_u6_frost_final" : SuperTakes.firstFoe(scene);
            SuperTakes.Step go = scene == null ? null : scene.closing.stream()
                    .flatMap(track -> track.steps().stream())
                    .filter(step -> step.who().equals(foe) && step.what() == SuperTakes.Do.GO)
                    .findFirst().orElse(null);
            // The distance is measured in the horizontal plane from x = 0, z = 0. For example,
            // (20, 20) gives about 28.28 and counts as out, while exactly 27.5 still counts as
            // inside.
            if (go == null || Math.hypot(go.x(), go.z()) <= RING_BORDER) {
                out.add("u6: bout " + n + "'s fighter does not go out over the border of the ring");
            }
        }
        // Frost and Cabba are ended only in the forms DragonMineZ turns them into.
        if (SuperScenes.ends(SAGA + ":5", "dmzsparking:saga_u6_frost")
                || !SuperScenes.ends(SAGA + ":5", "dmzsparking:saga_u6_frost_final")
                || SuperScenes.ends(SAGA + ":7", "dmzsparking:saga_u6_cabba")
                || !SuperScenes.ends(SAGA + ":7", "dmzsparking:saga_u6_cabba_ssj")) {
            out.add("u6: Frost's or Cabba's first form would be ended before DragonMineZ turns them");
        }
        // The finale: after Hit's bout Zeno is set into the scene and teleports off again.
        SuperScenes.Scene hit = table.get(SAGA + ":8");
        if (hit != null) {
            Map<String, SuperTakes.State> after = SuperTakes.standing(hit.closing, hit.closing.size());
            boolean came = hit.closing.stream().anyMatch(track -> track.steps().stream()
                    .anyMatch(step -> "zeno".equals(step.who()) && step.what() == SuperTakes.Do.SET));
            if (!came || after.get("zeno") == null || after.get("zeno").shown()
                    || hit.exit("zeno") != Regie.Exit.TELEPORTS_OFF) {
                out.add("u6: Zeno does not come after Hit's bout, or stays");
            }
            // Super Shenron is shown at some point and gone at the end, with a cosmic cue and
            // Champa's wish to bring Earth back.
            int shown = -1;
            // This finds the first step count, from 1 upward, after which Super Shenron is shown;
            // the loop stops as soon as one is found.
            for (int i = 1; i <= hit.closing.size() && shown < 0; i++) {
                shown = SuperTakes.standing(hit.closing, i).get("shenron_super") != null
                        && SuperTakes.standing(hit.closing, i).get("shenron_super").shown() ? i : -1;
            }
            if (shown < 0 || after.get("shenron_super").shown()
                    || hit.closing.stream().noneMatch(track -> track.cues().stream()
                    .anyMatch(cue -> cue.fx() == SuperTakes.Fx.COSMIC))
                    || hit.ends.stream().noneMatch(line -> "Champa".equals(line.speaker())
                    && line.text().contains("Earth back"))) {
                out.add("u6: U8 does not end with the Super Dragon Balls, Super Shenron and Champa's wish");
            }
        }
        // The migration: unfinished records restart, finished ones (also with the old ninth quest)
        // are kept, and records already looked at are left alone.
        IntPredicate none = q -> false;
        // Each predicate stands for a completion pattern. oldNine also marks quest 9 as done,
        // which redirect never reads.
        IntPredicate all = q -> q <= MAIN_END;
        IntPredicate oldNine = q -> q <= 9;
        IntPredicate half = q -> q <= 2;
        // The seven cases cover no quests at all, partly done, none done, all done, done with the
        // old ninth, and already looked at.
        if (redirect(false, none, false) != Redirect.NONE
                || redirect(false, half, true) != Redirect.RESTART
                || redirect(false, none, true) != Redirect.RESTART
                || redirect(false, all, true) != Redirect.KEEP
                || redirect(false, oldNine, true) != Redirect.KEEP
                || redirect(true, half, true) != Redirect.NONE
                || redirect(true, none, true) != Redirect.NONE) {
            out.add("u6: an old record is not led onto the new chain (begun again, kept when finished), or a looked-at one is moved twice");
        }
        // Beerus' training ground lies at its fixed coordinates.
        double[] ground = BeerusLand.trainingGround();
        // The exact comparison holds for these literals, since -177.5, 115 and 430.5 are exact in
        // binary floating point.
        if (ground[0] != -177.5 || ground[1] != 115 || ground[2] != 430.5) {
            out.add("u6: Beerus' training ground is not at -177.5 / 115 / 430.5 - " + Arrays.toString(ground));
        }
        return out;
    }
}
