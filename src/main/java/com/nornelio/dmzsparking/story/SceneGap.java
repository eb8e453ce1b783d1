package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * <h2>A quiet between scenes</h2>
 * <p>One rule: the next quest of a player does not begin before the scene behind it has fallen
 * quiet and a short pause has passed. Per player, because everybody walks the story alone.</p>
 *
 * <p>What counts as still running is not only the scene's figures: lines being read and
 * {@link SuperTakes} hold the next quest back too.</p>
 */
public final class SceneGap {
    private SceneGap() {}

    /** Two minutes: the longest a quest is held back behind a scene that never falls quiet. */
    static final long MAX_HELD = 2 * 60 * 20;

    private record Gap(String quest, long since, long quietAt) {}

    /** The quest each player read last. */
    private static final Map<UUID, String> LAST = new ConcurrentHashMap<>();
    /** The quest held back per player, since when, and when the scene before it fell quiet. */
    private static final Map<UUID, Gap> HELD = new ConcurrentHashMap<>();

    /**
     * Held back: the scene behind still runs, or the pause after it has not passed. {@code quietAt}
     * is when the scene fell quiet, or {@code -1} while it still speaks - the pause is measured from
     * then, not from when it was noticed.
     */
    public static boolean waits(boolean sceneGoesOn, long quietAt, long now, long pause) {
        // A quietAt of -1 always waits. Example: quietAt 1000 with pause 80 holds through tick
        // 1079 and lets go at 1080.
        return sceneGoesOn || quietAt < 0 || now < quietAt + pause;
    }

    /**
     * Was another quest read before this one? A first read is not a movement, and the first read
     * of a run is the one that happens again on every login.
     */
    public static boolean movedOn(String last, String now) {
        // A null or empty last counts as a first read, never as moving on. A null now is compared
        // as "".
        return last != null && !last.isEmpty() && !last.equals(now == null ? "" : now);
    }

    /**
     * <h2>Hold this quest back?</h2>
     * Runs every tick. A quest is held while the scene before it or its {@link SuperTakes} still run,
     * and for the configured pause after.
     */
    static boolean held(ServerPlayer player, String quest, long now) {
        UUID id = player.m_20148_();
        String q = quest == null ? "" : quest;

        // put returns the quest read before. A change starts a new gap with since = now and
        // quietAt -1, replacing any gap still held for an earlier quest.
        if (movedOn(LAST.put(id, q), q)) HELD.put(id, new Gap(q, now, -1));

        Gap gap = HELD.get(id);
        if (gap == null) return false;

        boolean goesOn = goesOn(ClassicScenes.sceneGoesOn(id, now), SuperTakes.running(id));
        // The pause starts when the scene has fallen quiet - not when the guard first looked.
        // Measured from when it was held, every minute of it under a scene that kept speaking
        // would count against the quiet behind it.
        long quietAt = goesOn ? -1 : gap.quietAt() < 0 ? now : gap.quietAt();
        if (quietAt != gap.quietAt()) HELD.put(id, new Gap(q, gap.since(), quietAt));

        if (Present.paused(id)) {
            // While Present holds the player back, the time held starts anew.
            HELD.put(id, new Gap(q, now, quietAt));
        } else if (stuck(gap.since(), now)) {
            // A scene that never falls quiet does not hold the story for good.
            HELD.remove(id);
            DMZSparking.LOGGER.warn("[Story] {}: the scene before {} still counts as running after {} s"
                            + " - {} begins anyway (shows {}, takes {}).",
                    player.m_36316_().getName(), q, MAX_HELD / 20, q.isEmpty() ? "nothing" : q,
                    ClassicScenes.sceneGoesOn(id, now), SuperTakes.running(id));
            return false;
        }
        if (waits(goesOn, quietAt, now, pauseTicks())) return true;

        HELD.remove(id);
        DMZSparking.LOGGER.info("[Story] {}: the scene before {} has ended and {} s of quiet passed"
                        + " - {} begins.",
             player.m_36316_().getName(), q, pauseTicks() / 20, q.isEmpty() ? "nothing" : q);
        return false;
    }

    /** The scene goes on while it shows or reads, or while a take still runs. */
    static boolean goesOn(boolean showsOrReads, boolean takes) {
        return showsOrReads || takes;
    }

    /** Held for {@link #MAX_HELD} or longer: let the quest through anyway. */
    static boolean stuck(long since, long now) {
        return now - since >= MAX_HELD;
    }

    /**
     * Whether the player is between one quest leaving and the one behind it taking.
     * {@code quest} is what is ready now.
     */
    public static boolean heldNow(UUID player, String quest) {
        // This is also true when the ready quest differs from the last one read, before held() has
        // seen it on its next tick.
        return player != null && (HELD.containsKey(player) || movedOn(LAST.get(player), quest == null ? "" : quest));
    }

    /**
     * <h2>How much of the quiet is still missing</h2>
     * In whole seconds plus one; the full pause while the scene still speaks, and 0 when nothing is
     * held.
     */
    static long secondsLeft(UUID player, long now) {
        Gap gap = HELD.get(player);
        long pause = pauseTicks();
        // Example: pause 100, quietAt 1000, now 1050 gives 50 / 20 = 2, plus one = 3. While the
        // scene speaks it gives pause / 20 + 1.
        return gap == null ? 0 : ((gap.quietAt() < 0 ? pause : Math.max(0, gap.quietAt() + pause - now)) / 20) + 1;
    }

    /** Forgets what was read and held for the player. */
    static void forget(UUID player) {
        LAST.remove(player);
        HELD.remove(player);
    }

    /** The configured pause in ticks, read fresh on every use. */
    static long pauseTicks() {
        return SparkingServerConfig.scenePauseSeconds() * 20L;
    }

    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        if (!waits(true, 100, 10_000, 80)) {
            wrong.add("mutant: the next quest begins while the scene before it still speaks");
        }
        if (!waits(false, 1000, 1079, 80) || waits(false, 1000, 1080, 80)) {
            wrong.add("mutant: the next quest begins before the quiet after the scene, or is held past it");
        }
        // A scene that never fell quiet never counts as quiet, pause or not.
        if (!waits(false, -1, 5, 0)) wrong.add("mutant: a scene that never fell quiet lets the next quest through");

        if (movedOn(null, "a:2") || movedOn("", "a:2") || movedOn("a:1", "a:1") || !movedOn("a:1", "a:2")) {
            wrong.add("the step after a login holds a quest, or a quest that moved on is not seen");
        }
        // SuperTakes is a second reason to hold - not a replacement for the scene's own read.
        if (!goesOn(false, true) || !goesOn(true, false) || goesOn(false, false)) {
            wrong.add("mutant: the next quest begins between two takes of the last scene's ending"
                    + " (SuperTakes not asked)");
        }
        // A guard without a release valve would hold the story for good.
        if (stuck(100, 100 + MAX_HELD - 1) || !stuck(100, 100 + MAX_HELD)) {
            wrong.add("mutant: a scene that never falls quiet holds the story for good, or a short one is let go");
        }
        return wrong;
    }
}
