package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The story modules and what they depend on — the whole decision, as values.
 *
 * <p>The decision which story module runs is made by {@link #resolve}, and the self-test asks
 * {@code resolve} as well instead of copying the rule.
 */
public final class StoryModules {

    private StoryModules() {}

    /** The resolved configuration — decided once, read everywhere. */
    public record State(boolean story, boolean arrivals, boolean films, String legacyMode) {}

    /**
     * The ONE decision: modules and the dependency between them, and the legacy key. The three
     * modules are independent of each other; what depends is each one on the story.
     *
     * <p>{@code legacyMode} is the raw [world] mode: kept for old worlds, not a second decision.
     * {@code "classic"} still stops the story and says so; {@code "dynamic"} changes nothing -
     * the modules are the one decision that is left.
     */
    public static State resolve(boolean paused, String legacyMode,
                                boolean storyOn, boolean arrivalsOn, boolean filmsOn) {
        // Null reads as "". Case and surrounding spaces are dropped, so " Classic " reads as
        // classic.
        String legacy = legacyMode == null ? "" : legacyMode.trim().toLowerCase(Locale.ROOT);
        // The story needs three things: no pause, its switch on, and a legacy mode other than
        // "classic". "dynamic" or any other value does not block it.
        boolean story = !paused && storyOn && !"classic".equals(legacy);
        // Arrivals and films each depend only on the story and their own switch, never on each
        // other.
        boolean arrivals = story && arrivalsOn;
        boolean films = story && filmsOn;
        return new State(story, arrivals, films, legacy);
    }

    /** The live state, read off the server config; logs the legacy key and the effective mix once
     *  per distinct mix. */
    public static State current() {
        boolean storyOn = SparkingServerConfig.moduleStory();
        boolean arrivalsOn = SparkingServerConfig.moduleArrivals();
        boolean filmsOn = SparkingServerConfig.moduleFilms();
        String legacy = SparkingServerConfig.legacyWorldMode();

        // current() always passes paused = false.
        State state = resolve(false, legacy, storyOn, arrivalsOn, filmsOn);
        // Runs on every call. The config is re-read each time, and logging is held back only by
        // the key in announce().
        announce(state, storyOn, arrivalsOn, filmsOn);
        return state;
    }

    /** Convenience accessors for the gates. */
    public static boolean story() { return current().story(); }
    public static boolean arrivals() { return current().arrivals(); }
    public static boolean films() { return current().films(); }
    /** The prologues module on top of a running story. */
    public static boolean prologues() { return prologuesRun(story(), SparkingServerConfig.modulePrologues()); }

    /** The prologue decision on TWO inputs: the story the prologues hang on, and their own switch -
     *  both must be on. Pure, so the self-test proves it. */
    public static boolean prologuesRun(boolean story, boolean prologuesOn) {
        return story && prologuesOn;
    }

    /** Remembered so the log speaks once per distinct mix. */
    private static volatile String announced = "";

    private static void announce(State state, boolean storyOn, boolean arrivalsOn, boolean filmsOn) {
        boolean prologuesOn = SparkingServerConfig.modulePrologues();
        // The key holds the resolved state plus the raw switches, prologues included. Changing a
        // switch that has no effect, such as arrivals with the story off, still logs again.
        String key = state + "|" + storyOn + arrivalsOn + filmsOn + prologuesOn;
        if (key.equals(announced)) return;
        announced = key;
        for (String line : lines(state, storyOn, arrivalsOn, filmsOn))
            DMZSparking.LOGGER.warn("[Config] {}", line);
        // The effective mix, the prologue module with it.
        DMZSparking.LOGGER.info(
                "[Config] Dynamic World modules in effect: story {}, arrivals {}, films {}, prologues {}.",
                onOff(state.story()), onOff(state.arrivals()), onOff(state.films()),
                onOff(prologuesRun(state.story(), prologuesOn)));
    }

    /** What the owner is told about his own settings. Pure, so every configuration is proven. */
    static List<String> lines(State state, boolean storyOn, boolean arrivalsOn, boolean filmsOn) {
        List<String> out = new ArrayList<>();
        // Lines are judged on the raw switches. Classic with story on gives only the classic line,
        // while classic with story off and arrivals on gives two.
        if ("classic".equals(state.legacyMode()))
            out.add("[world] mode = \"classic\" is deprecated but kept as your decision: the "
                    + "Dynamic World stays off although [modules] says story = " + storyOn
                    + ". Empty [world] mode to let [modules] decide.");
        else if ("dynamic".equals(state.legacyMode()))
            out.add("[world] mode = \"dynamic\" is deprecated and no longer needed - [modules] "
                    + "decides now. You can empty it.");
        // Uses the raw story switch, not the resolved story, so classic or a pause alone never
        // adds this line.
        if (!storyOn && (arrivalsOn || filmsOn))
            out.add("[modules] arrivals and films need story = true; with the story off they do "
                    + "nothing.");
        return out;
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /** Proves the defaults, the legacy key, the story pause, each module's independence and its
     *  dependency on the story, and what the owner is told. Empty when all holds. */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();

        // everything on by default: a fresh config runs the whole Dynamic World.
        State fresh = resolve(false, "", true, true, true);
        if (!fresh.story() || !fresh.arrivals() || !fresh.films())
            complaints.add("a fresh config (no world mode, modules at their default) does not run every module");
        // Record equality covers all four fields, and legacyMode is kept as the normalized
        // "dynamic".
        if (!resolve(false, "dynamic", true, true, true).equals(new State(true, true, true, "dynamic")))
            complaints.add("an old world mode 'dynamic' does not read as the modules' default");

        // classic decides OFF over the default, and the other two modules cannot run without the story.
        State classic = resolve(false, "classic", true, true, true);
        if (classic.story() || classic.arrivals() || classic.films())
            complaints.add("an old world mode 'classic' - the operator's decision - is overruled by the new default 'on'");
        if (resolve(false, " Classic ", true, true, true).story())
            complaints.add("'classic' written with spaces or capitals is not read as classic");
        State paused = resolve(true, "dynamic", true, true, true);
        if (paused.story() || paused.arrivals() || paused.films())
            complaints.add("the 2.2 story pause does not switch every module off");

        // Independence and the dependency on the story.
        State orphan = resolve(false, "", false, true, true);
        if (orphan.story() || orphan.arrivals() || orphan.films())
            complaints.add("arrivals or films run without the story they hang on");
        State noArrivals = resolve(false, "", true, false, true);
        if (!noArrivals.story() || noArrivals.arrivals() || !noArrivals.films())
            complaints.add("switching arrivals off touches another module");
        // Null is passed as the legacy mode here, which also proves it reads as empty.
        State noFilms = resolve(false, null, true, true, false);
        if (!noFilms.story() || !noFilms.arrivals() || noFilms.films())
            complaints.add("switching films off touches another module, or a missing world mode is not read as empty");

        // Prologues depend on the story in turn.
        if (!prologuesRun(true, true) || prologuesRun(true, false)
                || prologuesRun(false, true) || prologuesRun(false, false))
            complaints.add("the prologues module runs without the story it hangs on, or not with both on");

        // A fresh config gets no line; classic, dynamic and orphaned modules get exactly one each.
        if (!lines(fresh, true, true, true).isEmpty() || lines(classic, true, true, true).size() != 1
                || lines(resolve(false, "dynamic", true, true, true), true, true, true).size() != 1
                || lines(orphan, false, true, true).size() != 1)
            complaints.add("the owner is not told exactly what his setting does (classic kept, dynamic not needed, orphaned modules)");
        // Empty when every case holds.
        return complaints;
    }
}
