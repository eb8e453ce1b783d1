/*
 * Keeps each player's origin-prologue progress in a compound stored under ROOT in the player's
 * persistent data. A record moves through stages: WAITING_FOR_CONTENT, then ACTIVE via `activate`
 * or `begin`, then DONE via `finish`. LEGACY marks characters given no prologue. A "storyStart"
 * key makes `beginInterim` and `beginStoryOff` take effect only once per record. The other helpers
 * read and write nested compounds ("choices", "relations", "joined", "scheduled", "arrival") and
 * string lists ("resolved", "staged"). Nested compounds are read, changed and then put back, so a
 * freshly created one is actually stored.
 */
package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.story.StoryProgress;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class PrologueState {
    static final String ROOT = "dmzsparking_prologue";

    public enum Variant {
        NATIVE,
        SURVIVOR,
        COLONIST,
        ESCAPE_POD,

        NONE
    }

    public enum Stage {
        WAITING_FOR_CONTENT,
        ACTIVE,
        DONE,

        LEGACY
    }

    private PrologueState() {}

    /**
     * Only checks for the key, so unlike `tag` it never creates a record.
     */
    public static boolean present(ServerPlayer player) {
        return player.getPersistentData().m_128441_(ROOT);
    }

    @org.jetbrains.annotations.Nullable
    public static net.minecraft.nbt.CompoundTag record(ServerPlayer player) {
        // Gives null instead of creating an empty record for a player who has none.
        return present(player) ? tag(player) : null;
    }

    /**
     * Creates and attaches an empty record when missing, so calling this makes `present` true from
     * then on.
     */
    public static CompoundTag tag(ServerPlayer player) {
        final var forge = player.getPersistentData();
        if (!forge.m_128441_(ROOT)) {
            forge.m_128365_(ROOT, new CompoundTag());
        }
        return forge.m_128469_(ROOT);
    }

    /**
     * Overwrites the record as a finished legacy one, with an arrival of kind "born here" but no
     * position or time.
     */
    public static void beginLegacy(CompoundTag data, String race) {
        data.m_128359_("race", race == null ? "" : race);
        data.m_128359_("origin", ORIGIN_LEGACY);
        data.m_128359_("variant", Variant.NONE.name());
        data.m_128359_("step", STEP_NONE);
        data.m_128359_("stage", Stage.LEGACY.name());
        data.m_128379_("done", true);
        final var arrival = new CompoundTag();
        arrival.m_128359_("kind", ARRIVAL_BORN_HERE);
        data.m_128365_("arrival", arrival);
    }

    public enum Repair { REPAIRED, ALREADY_DONE, NO_RACE }

    /**
     * The done check comes first, so a finished or legacy record is never rewritten, even when the
     * race is blank.
     */
    public static Repair repairLegacy(CompoundTag data, String race) {
        if (done(data)) {
            return Repair.ALREADY_DONE;
        }
        if (race == null || race.isBlank()) {
            return Repair.NO_RACE;
        }
        beginLegacy(data, race);
        return Repair.REPAIRED;
    }

    public static String describe(CompoundTag data) {
        // A one-line diagnostic. Missing values print as empty strings or an empty compound.
        return "stage=" + stage(data) + " done=" + data.m_128471_("done")
                + " race=" + race(data) + " arrival=" + arrivalKind(data)
                + " era=" + data.m_128461_("era") + " resolved=" + resolved(data)
                + " staged=" + staged(data) + " scheduled=" + data.m_128469_("scheduled");
    }

    public static void waitForContent(CompoundTag data, String race, String origin) {
        data.m_128359_("race", race == null ? "" : race);
        data.m_128359_("origin", origin == null ? "" : origin);
        data.m_128359_("step", STEP_NONE);
        data.m_128359_("stage", Stage.WAITING_FOR_CONTENT.name());
        data.m_128379_("done", false);
    }

    /**
     * Uses the default INTERIM_WHY as the reason.
     */
    public static boolean beginInterim(CompoundTag data, String race, String origin, long now, String jar) {
        return beginInterim(data, race, origin, now, jar, INTERIM_WHY);
    }

    public static boolean beginInterim(CompoundTag data, String race, String origin,
                                       long now, String jar, String why) {
        // An existing story-start decision wins, and the record is left as it is.
        if (data.m_128441_("storyStart")) {
            return false;
        }
        waitForContent(data, race, origin);
        final var mark = new CompoundTag();
        mark.m_128356_("seit", now);
        mark.m_128359_("jar", jar == null ? "" : jar);
        data.m_128365_("interim", mark);
        data.m_128359_("storyStart", StoryProgress.Start.NEW.name());
        // A null or empty reason falls back to INTERIM_WHY.
        data.m_128359_("storyStartWhy", why == null || why.isEmpty() ? INTERIM_WHY : why);
        return true;
    }

    /**
     * Like `beginInterim`, this refuses once a story start exists. Otherwise it writes a legacy
     * record with the BESTAND start.
     */
    public static boolean beginStoryOff(CompoundTag data, String race) {
        if (data.m_128441_("storyStart")) {
            return false;
        }
        beginLegacy(data, race);
        data.m_128359_("storyStart", StoryProgress.Start.BESTAND.name());
        data.m_128359_("storyStartWhy", STORY_OFF_WHY);
        return true;
    }

    /**
     * True only when "interim" exists as a compound, so a key of another type does not count.
     */
    public static boolean interim(CompoundTag data) {
        // 10 is the compound tag type
        return data != null && data.m_128425_("interim", 10);
    }

    public static boolean storyOpen(@Nullable CompoundTag data) {
        // The story counts as open once the prologue is finished or legacy, or while the interim
        // marker is set.
        return data != null && (done(data) || interim(data));
    }

    public static boolean storyOpen(ServerPlayer player) {
        return present(player) && storyOpen(tag(player));
    }

    /**
     * Waking needs a waiting record that has no interim marker and no story decision yet.
     */
    public static boolean mayWake(CompoundTag data) {
        return data != null
                && stage(data) == Stage.WAITING_FOR_CONTENT
                && !interim(data)
                && !StoryProgress.decided(data);
    }

    /**
     * Unlike `activate`, this writes an ACTIVE record whatever stage it had before.
     */
    public static void begin(CompoundTag data, String race, String origin, Variant variant, String firstStep) {
        data.m_128359_("race", race == null ? "" : race);
        data.m_128359_("origin", origin == null ? "" : origin);
        data.m_128359_("variant", variant.name());
        data.m_128359_("step", firstStep == null ? "" : firstStep);
        data.m_128359_("stage", Stage.ACTIVE.name());
        data.m_128379_("done", false);
    }

    /**
     * Only a waiting record can be activated. Any other stage leaves the data unchanged and
     * returns false.
     */
    public static boolean activate(CompoundTag data, Variant variant, String firstStep) {
        if (stage(data) != Stage.WAITING_FOR_CONTENT) {
            return false;
        }
        data.m_128359_("variant", variant.name());
        data.m_128359_("step", firstStep == null ? "" : firstStep);
        data.m_128359_("stage", Stage.ACTIVE.name());
        data.m_128379_("done", false);
        return true;
    }

    @Nullable
    public static Variant variantFor(GalaxyState.PlanetState home) {
        // An unknown or missing home state gives null so the caller can decide later. DESTROYED
        // maps to ESCAPE_POD, and every other state maps to NATIVE.
        if (home == null || home == GalaxyState.PlanetState.UNKNOWN) {
            return null;
        }
        return home == GalaxyState.PlanetState.DESTROYED ? Variant.ESCAPE_POD : Variant.NATIVE;
    }

    public static boolean switchToEscape(CompoundTag data) {
        // Only a running NATIVE prologue can switch. The "homeLost" flag records why.
        if (stage(data) != Stage.ACTIVE || variant(data) != Variant.NATIVE) {
            return false;
        }
        data.m_128359_("variant", Variant.ESCAPE_POD.name());
        data.m_128379_("homeLost", true);
        return true;
    }

    public static boolean broken(CompoundTag data) {
        // A record that is marked done but has no race.
        return data.m_128471_("done") && data.m_128461_("race").isEmpty();
    }

    public static String race(CompoundTag data) {
        return data.m_128461_("race");
    }

    public static String origin(CompoundTag data) {
        return data.m_128461_("origin");
    }

    /**
     * A missing or unrecognised name reads as NATIVE rather than throwing.
     */
    public static Variant variant(CompoundTag data) {
        try {
            return data.m_128441_("variant") ? Variant.valueOf(data.m_128461_("variant")) : Variant.NATIVE;
        } catch (IllegalArgumentException unknown) {
            return Variant.NATIVE;
        }
    }

    /**
     * This needs an explicit "stage" key. An empty tag would read as ACTIVE through `stage`'s
     * fallback, but it is not counted as running.
     */
    public static boolean running(@Nullable CompoundTag data) {
        return data != null && data.m_128441_("stage") && stage(data) == Stage.ACTIVE;
    }

    /**
     * Self-test returning failure messages. Only the tag with stage ACTIVE may count as running:
     * null, a tag with an unrelated key, LEGACY, and an old record holding only done=true must
     * not.
     */
    public static List<String> runningCheck() {
        final List<String> wrong = new ArrayList<>();
        final var empty = new CompoundTag();
        empty.m_128365_("godki_ausbildung", new CompoundTag());
        final var active = new CompoundTag();
        active.m_128359_("stage", Stage.ACTIVE.name());
        final var legacy = new CompoundTag();
        legacy.m_128359_("stage", Stage.LEGACY.name());
        final var oldDone = new CompoundTag();
        oldDone.m_128379_("done", true);
        if (running(null) || running(empty) || !running(active)
                || running(legacy) || running(oldDone)) {
            wrong.add("running prologue: null " + running(null) + ", empty " + running(empty)
                    + ", active " + running(active) + ", legacy " + running(legacy)
                    + ", old done " + running(oldDone));
        }
        return wrong;
    }

    public static Stage stage(CompoundTag data) {
        // An unknown stage name falls through to the fallback instead of throwing.
        if (data.m_128441_("stage")) {
            try {
                return Stage.valueOf(data.m_128461_("stage"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Records without a usable stage use the done flag: done=true reads as LEGACY, and
        // anything else, including an empty tag, reads as ACTIVE.
        return data.m_128471_("done") ? Stage.LEGACY : Stage.ACTIVE;
    }

    public static String step(CompoundTag data) {
        return data.m_128461_("step");
    }

    public static void setVariant(CompoundTag data, Variant variant) {
        data.m_128359_("variant", variant.name());
    }

    public static void setStep(CompoundTag data, String step) {
        data.m_128359_("step", step);
    }

    public static boolean done(CompoundTag data) {
        final var stage = stage(data);
        // LEGACY counts as done as well, so legacy characters are treated as past the prologue.
        return stage == Stage.DONE || stage == Stage.LEGACY;
    }

    public static boolean done(ServerPlayer player) {
        return present(player) && done(tag(player));
    }

    /**
     * Sets both the stage and the done flag, so records read by stage and by flag agree.
     */
    public static void finish(CompoundTag data) {
        data.m_128359_("stage", Stage.DONE.name());
        data.m_128379_("done", true);
    }

    public static boolean arrived(CompoundTag data) {
        // Only checks presence, so the bare arrival written by `beginLegacy` also counts.
        return data.m_128441_("arrival");
    }

    public static void setArrival(CompoundTag data, String kind, String dimension,
                                  double x, double y, double z, long at) {
        final var arrival = new CompoundTag();
        arrival.m_128359_("kind", kind);
        arrival.m_128359_("dimension", dimension);
        arrival.m_128347_("x", x);
        arrival.m_128347_("y", y);
        arrival.m_128347_("z", z);
        arrival.m_128356_("at", at);
        data.m_128365_("arrival", arrival);
    }

    public static String arrivalKind(CompoundTag data) {
        // Gives an empty string when there is no arrival.
        return data.m_128469_("arrival").m_128461_("kind");
    }

    public static void choose(CompoundTag data, String decision, String option) {
        final var choices = data.m_128469_("choices");
        choices.m_128359_(decision, option);
        data.m_128365_("choices", choices);
    }

    public static String choice(CompoundTag data, String decision) {
        return data.m_128469_("choices").m_128461_(decision);
    }

    public static int relation(CompoundTag data, String who) {
        return data.m_128469_("relations").m_128451_(who);
    }

    public static void relate(CompoundTag data, String who, int delta) {
        final var relations = data.m_128469_("relations");
        // Clamped to -100..100. For example, 95 plus 10 stores 100, and -98 minus 5 stores -100. A
        // missing entry starts at 0.
        final int value = Math.max(-100, Math.min(100, relations.m_128451_(who) + delta));
        relations.m_128405_(who, value);
        data.m_128365_("relations", relations);
    }

    public static void joined(CompoundTag data, String event, String outcome) {
        final var joined = data.m_128469_("joined");
        joined.m_128359_(event, outcome);
        data.m_128365_("joined", joined);
    }

    public static String joinedOutcome(CompoundTag data, String event) {
        return data.m_128469_("joined").m_128461_(event);
    }

    public static boolean hasJoined(CompoundTag data, String event) {
        return data.m_128469_("joined").m_128441_(event);
    }

    public static ListTag staged(CompoundTag data) {
        // 8 is the string tag type
        return data.m_128437_("staged", 8);
    }

    public static long activeTicks(CompoundTag data) {
        return data.m_128454_("activeTicks");
    }

    public static void tickActive(CompoundTag data, long ticks) {
        // Adds to the running total, with a missing value counting as 0.
        data.m_128356_("activeTicks", activeTicks(data) + ticks);
    }

    public static Set<String> resolved(CompoundTag data) {
        // A LinkedHashSet keeps the stored order and drops any repeated tokens.
        final Set<String> out = new LinkedHashSet<>();
        for (Tag entry : data.m_128437_("resolved", 8)) {
            out.add(entry.m_7916_());
        }
        return out;
    }

    /**
     * A linear scan makes this first-wins: an existing token returns false and adds nothing. The
     * list is put back so a newly created one gets stored.
     */
    public static boolean resolve(CompoundTag data, String token) {
        final var list = data.m_128437_("resolved", 8);
        boolean exists = false;
        for (Tag entry : list) {
            if (entry.m_7916_().equals(token)) {
                exists = true;
                break;
            }
        }
        if (exists) {
            return false;
        }
        list.add(StringTag.m_129297_(token));
        data.m_128365_("resolved", list);
        return true;
    }

    /**
     * Null when the event was never scheduled. Boxing lets 0 remain a real time.
     */
    public static Long scheduledAt(CompoundTag data, String event) {
        final var scheduled = data.m_128469_("scheduled");
        return scheduled.m_128441_(event) ? scheduled.m_128454_(event) : null;
    }

    /**
     * Keeps the first time set for an event. `reschedule` overwrites it instead.
     */
    public static boolean schedule(CompoundTag data, String event, long at) {
        final var scheduled = data.m_128469_("scheduled");
        if (scheduled.m_128441_(event)) {
            return false;
        }
        scheduled.m_128356_(event, at);
        data.m_128365_("scheduled", scheduled);
        return true;
    }

    public static void reschedule(CompoundTag data, String event, long at) {
        final var scheduled = data.m_128469_("scheduled");
        scheduled.m_128356_(event, at);
        data.m_128365_("scheduled", scheduled);
    }

    public static final String ORIGIN_LEGACY = "legacy";

    public static final String ARRIVAL_BORN_HERE = "born_here";
    public static final String ARRIVAL_POD_CRASH = "pod_crash";
    public static final String ARRIVAL_SHIP = "ship";
    public static final String ARRIVAL_RITUAL = "ritual";

    public static final String STEP_NONE = "none";

    /**
     * Each "why" text ends in this marker.
     */
    public static final String INTERIM = "interim";
    public static final String INTERIM_WHY = "a new character without its origin prologue (" + INTERIM + ")";
    public static final String INTERIM_PROLOGUES_OFF_WHY =
            "a new character while origin prologues are off (" + INTERIM + ")";
    /**
     * The reason that `beginStoryOff` stores.
     */
    public static final String STORY_OFF_WHY =
            "a new character while the story module was off - DragonMineZ' quest tree (E-2)";
}
