package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.story.classic.ClassicRegie;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

/**
 * The "THIS NOW:" box - a single line of what to do next. A note set through {@link #set} wins;
 * otherwise {@link #line} quotes the player-language detail of the live status, and says nothing
 * when no status fits rather than inventing one.
 * <p>
 * {@link #clickStarts} tells whether right-clicking a target would start the quest, so the line
 * can name the figure to click.
 */
public final class TaskNow {

    private TaskNow() {}

    /**
     * Per-player note keyed by UUID. It is a concurrent map, so set and clear may come from
     * different threads.
     */
    private static final Map<UUID, String> NOTE = new ConcurrentHashMap<>();

    public static void set(ServerPlayer player, String task) {
        // A null or blank task is ignored and leaves any earlier note in place. Use clear() to
        // drop it.
        if (player != null && task != null && !task.isBlank()) {
            NOTE.put(player.m_20148_(), task);
        }
    }

    public static void clear(ServerPlayer player) {
        if (player != null) {
            NOTE.remove(player.m_20148_());
        }
    }

    /**
     * One-shot: the note is removed as it is read. It returns null when there was none.
     */
    static String take(UUID player) {
        return NOTE.remove(player);
    }

    static void forget(UUID player) {
        NOTE.remove(player);
    }

    static void forgetAll() {
        NOTE.clear();
    }

    /**
     * Whether right-clicking {@code target} would start the quest: a quest whose site is the place
     * the target names, a ring quest, or a click on Goku for a quest that starts from him.
     */
    static boolean clickStarts(String questKey, StoryTracker.Target target) {
        if (questKey == null || questKey.isEmpty() || target == null) {
            return false;
        }
        Encounters.Site site = Encounters.siteOf(questKey);
        // The match is exact and case-sensitive between the site's place text and the target's
        // place text.
        if (site != null && site.place().equals(target.place().getString())) {
            return true;
        }
        if (ring(questKey)) {
            return true;
        }
        // Goku is recognised by his shown name alone, then asked about under the id "x:goku".
        return "Goku".equals(target.name().getString())
                && ClassicRegie.startsOnClick("x:goku", questKey);
    }

    /** Does the quest start by stepping into the ring? */
    static boolean ring(String questKey) {
        return ClassicRegie.begin(questKey) == ClassicRegie.Begin.RING;
    }

    /** Reasons that never show a line in the box. */
    static final Set<StoryStatus.Reason> QUIET = EnumSet.of(
            StoryStatus.Reason.ACTIVE, StoryStatus.Reason.NOT_DRIVEN,
            StoryStatus.Reason.STORY_OVER, StoryStatus.Reason.CLASSIC_MODE,
            StoryStatus.Reason.NO_CHARACTER, StoryStatus.Reason.PROLOGUE_PENDING,
            StoryStatus.Reason.NOT_TAKEN_OVER, StoryStatus.Reason.PREREQUISITE,
            StoryStatus.Reason.ERA);

    /**
     * The line for the box, or null when none fits (the caller shows nothing). A note always wins;
     * then the player-language detail of the live status.
     * @param goalFigure figure of the quest goal (nullable)
     * @param interception whether a click on the figure starts the quest
     * @param onFigure whether the quest starts by stepping into the ring
     */
    static String line(String override, StoryStatus.Status status, String goalFigure,
                       boolean interception, boolean onFigure) {
        if (override != null && !override.isBlank()) {
            return override;
        }
        // A quiet reason yields nothing, even with a detail.
        if (status == null || QUIET.contains(status.reason())) {
            return null;
        }
        boolean named = goalFigure != null && !goalFigure.isBlank();

        // The ring line wins over the name. The name branch is only reached when named is true, so
        // goalFigure is never null there. "The enemy" becomes "the enemy" mid-sentence.
        if (status.reason() == StoryStatus.Reason.MANUAL_START && interception && (named || onFigure)) {
            return onFigure
                    ? "Right-click your opponent at the ring's edge to step into the bout."
                    : "Right-click " + (goalFigure.startsWith("The ")
                    ? "t" + goalFigure.substring(1) : goalFigure)
                    + " to begin - or press START under NOW.";
        }
        // Reasons whose bare label holds a '?' need a detail to say anything concrete.
        boolean needsDetail = status.reason().line(null).contains("?");
        if (needsDetail && (status.detail() == null || status.detail().isBlank())) {
            return null;
        }
        String shown = status.forPlayer();
        // A blank player line counts as no line.
        return shown != null && !shown.isBlank() ? shown : null;
    }

    // Lines that only say someone is waiting for the player.
    private static final Pattern FIGURE_SIDE =
            Pattern.compile("(?i)\\b(?:is waiting|waits) for you\\b");

    /** Words that tell the player what to do. */
    private static final Pattern ACTION =
            Pattern.compile("(?i)right-click|press |under NOW"
                                                             + "|\\bwait (?:here|nearby|until|for)\\b"
                                                + "|\\bgo (?:to|there|up|back)\\b|\\bstep |\\btravel\\b"
                                           + "|\\bstay\\b|keep playing|choose");

    /**
     * A complaint when {@code shown} says who waits but not what to do, else null.
     */
    static String figureSide(String shown) {
        // Case-insensitive. "Pilaf is waiting for you - face him." is flagged. The same words next
        // to "Right-click" pass, because any action word clears the line.
        return shown != null && FIGURE_SIDE.matcher(shown).find() && !ACTION.matcher(shown).find()
                ? "'" + shown + "' says who waits, not what to do" : null;
    }

    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        // Every reason's player line, filled with a sample name, must say what to do whenever it
        // says who waits.
        for (StoryStatus.Reason reason : StoryStatus.Reason.values()) {
            String told = figureSide(reason.forPlayer("Vegeta"));
            if (told != null) {
                complaints.add("task: " + reason + " " + told);
            }
        }
        // This tests the check itself in both directions before its verdicts are trusted.
        if (figureSide("Pilaf is waiting for you - face him.") == null
                || figureSide("Right-click Pilaf to fight - he is waiting for you.") != null) {
            complaints.add("task: the figure-side check passes a bare 'waiting for you' or blocks a line with a click");
        }
        StoryStatus.Status reserved = new StoryStatus.Status(
                StoryStatus.Reason.RESERVED_SCENE, "Nappa");
        StoryStatus.Status open = new StoryStatus.Status(
                StoryStatus.Reason.MANUAL_START, null);
        // Each row holds the line that was produced, then the expected line.
        String[][] expect = {
                {line("Wait here until the full moon rises.", reserved, "Nappa", true, false),
                        "Wait here until the full moon rises."},
                {line(null, reserved, "Nappa", false, false),
                        "Right-click Nappa to fight - or press FACE under NOW."},
                {line(null, open, "Oolong", true, false),
                        "Right-click Oolong to begin - or press START under NOW."},
                {line(null, open, "Jackie Chun", true, true),
                        "Right-click your opponent at the ring's edge to step into the bout."},
                {line(null, open, "The enemy", true, false),
                        "Right-click the enemy to begin - or press START under NOW."},
                // Without a clickable or named figure the status line is shown as it is.
                {line(null, open, "Goku", false, false), StoryStatus.Reason.MANUAL_START.forPlayer(null)},
                {line(null, open, "", true, false), StoryStatus.Reason.MANUAL_START.forPlayer(null)},
                {line(null, new StoryStatus.Status(StoryStatus.Reason.QUEUED, "you are next"),
                        null, false, false), "Someone else is fighting here - wait nearby; you are next."},
                {line(null, new StoryStatus.Status(StoryStatus.Reason.SCENE,
                                "Night has fallen - Pilaf's castle lies 120 blocks to the north."),
                        "Pilaf", false, false),
                        "Night has fallen - Pilaf's castle lies 120 blocks to the north."},
        };
        for (String[] e : expect) {
            // The expected value is the receiver, so a null from line() is reported, not thrown.
            if (!e[1].equals(e[0])) {
                complaints.add("task: expected '" + e[1] + "', got '" + e[0] + "'");
            }
        }
        // Each of these must give no line: quiet reasons, details that are blank or empty, and a
        // blank note with no status.
        if (line(null, new StoryStatus.Status(StoryStatus.Reason.ACTIVE, "classic_saga:5"),
                "Pilaf", true, false) != null
                || line(null, new StoryStatus.Status(StoryStatus.Reason.PREREQUISITE, "x"),
                null, false, false) != null
                || line(null, new StoryStatus.Status(StoryStatus.Reason.TRAVEL, " "),
                null, false, false) != null
                || line(null, new StoryStatus.Status(StoryStatus.Reason.SCENE, ""),
                null, false, false) != null
                || line(" ", null, null, false, false) != null) {
            complaints.add("task: a fight, a 'keep playing', an empty detail or no status still shows a task");
        }
        return complaints;
    }
}
