package com.nornelio.dmzsparking.story;

import net.minecraft.world.entity.Entity;

/**
 * Decides how far a story figure is sent to players.
 *
 * <p>The tracking mixin routes {@code ChunkMap$TrackedEntity}'s range through here. A figure counts
 * as ours when it carries a stage mark AND the story runs: an old world whose story was switched
 * off still holds its marks, and those figures keep vanilla's range.
 *
 * <p>{@link #hookApplied}, {@link #hookCheck} and {@link #rangeProbe} report whether the hook is
 * woven and whether the range rule holds.
 */
public final class StoryActors {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private StoryActors() {}

    /** The least range, in blocks, a story figure is sent to. */
    public static final int TRACKING_RANGE = 160;

    /** {@link #isStoryActor(Entity)}, in pure values: a stage mark while the story runs. */
    public static boolean isStoryActor(boolean stageMarked, boolean storyRuns) {
        return stageMarked && storyRuns;
    }

    /** Actor/player pairs already logged by {@link #sentTo}. Cleared wholesale once it reaches
     *  {@link #TOLD_CAP} entries, so it never grows without bound. */
    private static final int TOLD_CAP = 4096;
    private static final java.util.Set<String> TOLD =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The tracking range for story figures, never below vanilla's; everyone else keeps vanilla's. */
    public static int trackingRange(int vanilla, boolean storyActor) {
        // Raises only: vanilla 80 or 40 becomes 160, vanilla 240 stays 240. A figure that is not
        // ours keeps its value, even 0.
        return storyActor ? Math.max(vanilla, TRACKING_RANGE) : vanilla;
    }

    /** A stage-marked entity while the story runs. */
    public static boolean isStoryActor(Entity entity) {
        // The story state is read only for stage-marked entities, because the right side of &&
        // runs only when the mark holds.
        return WaitingActor.isStageActor(entity) && isStoryActor(true, StoryController.dynamic());
    }

    /** Logs, once per actor/player pair, that a story figure is now sent to the player, with the
     *  distance between them and the ranges in play. */
    public static void sentTo(net.minecraft.world.entity.Entity actor,
            net.minecraft.server.level.ServerPlayer player, int vanilla) {
        // Clearing happens before the add, so pairs logged before the cap was reached can each be
        // logged once more afterwards.
        if (TOLD.size() >= TOLD_CAP) TOLD.clear();
        // The key joins both ids with "|". add returns false for a key already present, so only
        // the first call per pair logs.
        if (!TOLD.add(actor.m_20148_() + "|" + player.m_20148_())) return;  // pair already logged
        // The logged distance is sqrt(dx² + dz²), rounded to a whole block. For example, dx 30 and
        // dz 40 log 50.
        double dx = player.m_20185_() - actor.m_20185_(), dz = player.m_20189_() - actor.m_20189_();
        // An empty label falls back to the m_7755_() text of the entity.
        String label = actor.getPersistentData().m_128461_("dmzsparking.actor");
        // The view distance prints "?" when m_20194_() returns null, so logging never needs a
        // server.
        com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                "[Story] {} of {} is now sent to {} at {} blocks (story range {}, vanilla {}, server view distance {} chunks).",
                label.isEmpty() ? actor.m_7755_().getString() : label,
                WaitingActor.stageOf(actor), player.m_36316_().getName(),
                Math.round(Math.sqrt(dx * dx + dz * dz)), trackingRange(vanilla, true), vanilla,
                player.m_20194_() == null ? "?"
                        : String.valueOf(player.m_20194_().m_6846_().m_11312_()));
    }

    /** Forgets every logged pairing. */
    static void forget() { TOLD.clear(); }

    // ---- whether the tracking hook is woven ----

    /** Marker interface the tracking mixin adds to {@code ChunkMap$TrackedEntity}. */
    public interface RangeHook {}

    /** {@code true}/{@code false}: woven or not. {@code null}: our mixin config is not loaded. */
    public static Boolean hookApplied() {
        // Only the config named dmzsparking.dmz.mixins.json counts. Any other loaded config leaves
        // the answer null.
        boolean ours = org.spongepowered.asm.mixin.Mixins.getConfigs().stream()
                .anyMatch(c -> "dmzsparking.dmz.mixins.json".equals(c.getName()));
        if (!ours) return null;
        try {
            // The mixin adds RangeHook to the target class, so assignability shows whether weaving
            // reached it. A class that cannot be found counts as not woven.
            return RangeHook.class.isAssignableFrom(Class.forName(
                    "net.minecraft.server.level.ChunkMap$TrackedEntity"));
        } catch (ClassNotFoundException missing) { return false; }
    }

    /** Why the weaving disagrees with the story's lock state, or "" when it agrees. */
    public static String hookRule(boolean storyLocked, Boolean applied) {
        // Null never yields a complaint, whatever the lock state.
        if (applied == null)
            // Our mixin config is not loaded: nothing to report.
            return "";
        // While the story is locked, the hook must not be woven. Being unwoven is the expected
        // state there.
        if (storyLocked) return applied
                ? "the tracking mixin is woven although the story is locked - it belongs to "
                        + "PackagePause.MIXINS_LEFT_OUT until T2-7"
                : "";
        // With the story running, the hook must be woven. Its absence leaves figures at vanilla
        // range.
        return applied ? ""
                : "the tracking mixin did not reach ChunkMap$TrackedEntity - story figures are "
                        + "sent to vanilla's 80 blocks only";
    }

    /** Checks {@link #hookRule} on every case, then reports the current weaving with the story
     *  running. Empty when all holds. */
    public static String hookCheck(Boolean applied) {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        // These five cases pin the whole rule. If any answer flips, the rule itself changed, apart
        // from how the hook is currently woven.
        if (!hookRule(true, false).isEmpty() || hookRule(true, true).isEmpty()
                || !hookRule(false, true).isEmpty() || hookRule(false, false).isEmpty()
                || !hookRule(false, null).isEmpty())
            wrong.add("the weaving check does not ask 'left out while locked, woven once the story runs'");
        // The current weaving is always judged as if the story runs (storyLocked = false).
        String now = hookRule(false, applied);
        if (!now.isEmpty()) wrong.add(now);
        return String.join("; ", wrong);
    }

    // ---- self-test ----

    /** {@code trackingRange} never lowers an entity the vanilla formula already let farther, never
     *  touches one that is not ours, and the gate is "both marks" — not one of them. */
    public static String rangeProbe() {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        // Six cases on each side of 160. Every vanilla value at or below 160 lifts to 160, and
        // anything above it is kept.
        if (trackingRange(80, true) != 160 || trackingRange(40, true) != 160
                || trackingRange(0, true) != 160 || trackingRange(160, true) != 160
                || trackingRange(240, true) != 240 || trackingRange(400, true) != 400)
            wrong.add("a story figure is not sent to 160 blocks, or less than vanilla gave it");
        // Without the story mark, every input comes back unchanged, 0 included.
        if (trackingRange(80, false) != 80 || trackingRange(40, false) != 40
                || trackingRange(400, false) != 400 || trackingRange(0, false) != 0)
            wrong.add("an entity that is not ours changed its range");

        // Stage-marked tags of every shape, and tags that are not ours.
        java.util.UUID session = java.util.UUID.randomUUID(), owner = java.util.UUID.randomUUID();
        net.minecraft.nbt.CompoundTag idle = new net.minecraft.nbt.CompoundTag();
        idle.m_128359_("dmzsparking.stageId", "raditz_arrives");
        idle.m_128379_("dmzsparking.waiting", true);
        net.minecraft.nbt.CompoundTag reserved = idle.m_6426_();
        reserved.m_128362_("dmzsparking.sessionId", session);
        net.minecraft.nbt.CompoundTag observer = new net.minecraft.nbt.CompoundTag();
        observer.m_128359_("dmzsparking.stageId", "saiyan_battlefield");
        observer.m_128379_("dmzsparking.waiting", true);
        observer.m_128379_("dmzsparking.observer", true);
        observer.m_128359_("dmzsparking.actor", "Vegeta");
        net.minecraft.nbt.CompoundTag departing = observer.m_6426_();
        departing.m_128379_("dmzsparking.departing", true);
        net.minecraft.nbt.CompoundTag retreat = new net.minecraft.nbt.CompoundTag();
        retreat.m_128359_("dmzsparking.stageId", "vegeta_duel");
        retreat.m_128379_("dmzsparking.retreat", true);
        retreat.m_128379_("dmzsparking.departing", true);
        retreat.m_128359_("dmzsparking.actor", "Vegeta (retreating)");
        net.minecraft.nbt.CompoundTag foreign = new net.minecraft.nbt.CompoundTag();
        foreign.m_128359_("dmz_quest_key", "saiyan_saga:1");
        foreign.m_128359_("dmz_quest_owner", owner.toString());
        net.minecraft.nbt.CompoundTag tagged = foreign.m_6426_();
        tagged.m_128359_("dmzsparking.stageId", "raditz_arrives");
        tagged.m_128362_("dmzsparking.sessionId", session);
        net.minecraft.nbt.CompoundTag waitingOnly = new net.minecraft.nbt.CompoundTag();
        waitingOnly.m_128379_("dmzsparking.waiting", true);
        // Every tag here carries dmzsparking.stageId, whatever else it holds: a session, observer,
        // departing, retreat or foreign quest keys. Each one must count as ours.
        for (net.minecraft.nbt.CompoundTag ours : java.util.List.of(idle, reserved, observer,
                departing, retreat, tagged))
            if (!WaitingActor.isStageActor(ours))
                wrong.add("a stage figure is not read as ours: " + ours);
        // All four combinations are tested, so a gate reduced to either input alone fails.
        if (!isStoryActor(true, true) || isStoryActor(true, false)
                || isStoryActor(false, true) || isStoryActor(false, false))
            wrong.add("the range is not 'a stage mark while the story runs' - an old mark with "
                    + "the story off would be sent farther");

        // None of these tags has a stageId. A waiting flag alone, foreign quest keys or an empty
        // tag must not count as a stage figure.
        for (net.minecraft.nbt.CompoundTag theirs : java.util.List.of(foreign, waitingOnly,
                new net.minecraft.nbt.CompoundTag()))
            if (WaitingActor.isStageActor(theirs))
                wrong.add("a figure that is not ours reads as a stage figure: " + theirs);
        return String.join("; ", wrong);
    }
}
