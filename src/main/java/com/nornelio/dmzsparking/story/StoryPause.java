package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;
import com.nornelio.dmzsparking.galaxy.Classification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * The pause of the old DragonMineZ story: the legacy quest installer stays off, the origin
 * prologues run only through their own switches, and the self-test in {@link #check()} pins the
 * gates to that rule.
 */
public final class StoryPause {

    /** The story modules pause switch. */
    public static final boolean MODULES = false;

    /** The origin prologues pause switch. */
    public static final boolean PROLOGUES = false;

    /** Whether the character classification is built; prerequisite of {@link #CLASSIFIES}. */
    public static final boolean PROLOGUE_CLASSIFICATION_READY = true;

    public static final boolean INTERIM_START = true;

    /** Whether the prologue switches are open. */
    public static final boolean PROLOGUES_OPEN = true;

    /** Whether the classification is recorded on today's flags. */
    public static final boolean CLASSIFIES = classifies(MODULES, PROLOGUES, PROLOGUE_CLASSIFICATION_READY);

    public static final boolean LEGACY_INSTALLER = true;

    public static final boolean ACTIVE = true;

    /** The first DragonMineZ version on which the old installer never runs. */
    static final String LEGACY_INSTALLER_NEVER_FROM = "2.2-alpha";

    /** The classification records only once it is built and not both the story and the prologues stay paused. */
    public static boolean classifies(boolean modulesLocked, boolean prologuesLocked, boolean classificationReady) {
        // On today's flags (false, false, true) this gives true: the classification records as
        // soon as it is built, unless both the story and the prologues are paused.
        return classificationReady && !(modulesLocked && prologuesLocked);
    }

    public static boolean mayTouchPrologue(ServerPlayer player) {
        return prologuesOn() && player != null && Classification.mayTouchPrologue(player);
    }

    /** A prologue runs only with its switches open, the story module on and the prologues module on. */
    public static boolean prologuesOn() {
        // Reads the live story and prologues modules on every call, so the answer can change at
        // runtime even though PROLOGUES_OPEN is constant.
        return prologueRuns(PROLOGUES_OPEN, StoryModules.story()) && StoryModules.prologues();
    }

    /** A prologue runs only when both the switches and the story module are on. */
    public static boolean prologueRuns(boolean switchesOpen, boolean storyModule) {
        return switchesOpen && storyModule;
    }

    private static final ArtifactVersion NEVER_FROM = new DefaultArtifactVersion(LEGACY_INSTALLER_NEVER_FROM);

    private StoryPause() {
    }

    /** Startup line naming the state of the pause. */
    public static void announce() {
        DMZSparking.LOGGER.warn(
                "[Story] DragonMineZ 2.2 build: the old quest installer stays off for good; story modules {}, origin prologues {}. Not a game mode - the world-mode setting is left as it is.",
                "on", "on (each origin by its own switch)");
    }

    /** The version rule of the old installer: null, empty, non-numeric or "NONE" versions are unknown
     *  and never allowed; a known version is allowed only below {@link #LEGACY_INSTALLER_NEVER_FROM}. */
    public static boolean legacyInstallerAllowed(boolean paused, String dmzVersion) {
        // The null test comes before trim(), and trim() comes before the empty and digit tests, so
        // " " is refused as unknown and never parsed.
        if (paused || dmzVersion == null) return false;
        String v = dmzVersion.trim();
        // The leading-digit test keeps words like "unknown" out of the version parser, which would
        // otherwise still return some ordering for them.
        if (v.isEmpty() || !Character.isDigit(v.charAt(0))) return false;
        // Locale.ROOT keeps the upper-casing independent of the server locale. This catches values
        // such as "0.0NONE" that pass the digit test.
        if (v.toUpperCase(Locale.ROOT).contains("NONE")) return false;
        // In Maven ordering, pre-release qualifiers sort below the release: "2.2-alpha" <
        // "2.2-beta" < "2.2" < "2.2.1". So "2.1.3" is allowed and any 2.2 pre-release is not.
        return new DefaultArtifactVersion(v).compareTo(NEVER_FROM) < 0;
    }

    /** The version of the loaded DragonMineZ, or null when it is not known. */
    public static String loadedDmzVersion() {
        // Throwable is caught because the mod list may not be ready this early. A null result
        // counts as unknown, and legacyInstallerAllowed refuses unknown versions.
        try {
            return ModList.get().getModContainerById("dragonminez")
                    .map(c -> c.getModInfo().getVersion().toString()).orElse(null);
        } catch (Throwable notReady) {
            return null;   // mod list not ready yet - version unknown
        }
    }

    /** The old installer is closed for good, whoever asks. */
    public static boolean legacyInstallerMayRun(String askedBy) {
        return false;
    }

    /** Prologue paths run only with the pause lifted and the classification built. */
    public static boolean prologuesAllowed(boolean paused, boolean classificationReady) {
        return !paused && classificationReady;
    }

    /** Logs once per player and path why a prologue path was skipped. */
    public static void prologueRefused(String player, String path) {
        // The key joins path and player, so each pair is logged at most once and a repeated
        // refusal adds no log lines.
        if (ReportOnce.first("prologue-refused:" + path + ":" + player)) {
            // The reason is chosen from the module state at the moment of refusal, not the state
            // when the path started.
            String why = !prologuesOn()
                    ? "the story or the prologues module is off ([modules] story / prologues, or [world] mode 'classic')"
                    : "the character is not NEW in its running generation, still loading, or its story has begun";
            DMZSparking.LOGGER.info(
                    "[Prologue] {}: {} skipped - {} (prologue pause {}, classification {}); the prologue record is kept as it is.",
                    player, path, why, "off", "released");
        }
    }

    /** Self-test of the pause rules; returns the complaints, empty when every gate is wired as meant. */
    public static List<String> check() {
        List<String> c = new ArrayList<>();
        // every story module forced on: the modules switch must still keep them off
        StoryModules.State forced = StoryModules.resolve(true, "dynamic", true, true, true);
        if (forced.story() || forced.arrivals() || forced.films())
            c.add("the modules switch does not keep every story module off");

        // Runs the judge against the real gate; any complaint it returns is a complaint about the
        // real rule.
        c.addAll(judgeLegacyGate(StoryPause::legacyInstallerAllowed));

        String live = loadedDmzVersion();
        // Asks the live version with the pause treated as lifted, so a loaded version below
        // 2.2-alpha is reported even while the installer stays paused.
        if (live != null && legacyInstallerAllowed(false, live))
            c.add("on the DragonMineZ loaded now (" + live + ") the old installer would run once its pause is lifted");

        // the judge itself must catch wrongly wired installer gates
        BiPredicate<Boolean, String> pauseOnly = (paused, version) -> !paused;
        // This wrong gate lets null or blank versions through, so the judge's unknown-version
        // cases must catch it.
        BiPredicate<Boolean, String> unknownPasses = (paused, version) -> !paused
                && (version == null || version.isBlank() || legacyInstallerAllowed(false, version));
        // Each wrong gate must draw at least one complaint; an empty list means the judge is too
        // weak to trust.
        if (judgeLegacyGate(pauseOnly).isEmpty() || judgeLegacyGate(unknownPasses).isEmpty())
            c.add("the check does not catch a wrongly wired installer gate (pause only, or unknown version let through)");

        // With PROLOGUES false and the classification ready, the rule must open the gate.
        if (true != prologuesAllowed(PROLOGUES, PROLOGUE_CLASSIFICATION_READY))
            c.add("the prologue gate is not the rule on today's flags");
        c.addAll(judgePrologueGate(StoryPause::prologuesAllowed));

        // the judge itself must catch wrongly wired prologue gates
        BiPredicate<Boolean, Boolean> prologuePauseOnly = (paused, classified) -> !paused;
        BiPredicate<Boolean, Boolean> prologueClassifiedOnly = (paused, classified) -> classified;
        if (judgePrologueGate(prologuePauseOnly).isEmpty() || judgePrologueGate(prologueClassifiedOnly).isEmpty())
            c.add("the check does not catch a wrongly wired prologue gate (pause only, or classification only)");

        // prologueRuns must be exactly AND: only (true, true) passes.
        if (!prologueRuns(true, true) || prologueRuns(true, false)
                || prologueRuns(false, true) || prologueRuns(false, false))
            c.add("a prologue runs without the story module, or not with switches and module both on (E-2)");
        if (prologuesOn() && !StoryModules.story())
            c.add("the prologue gate is open while the story module is off (E-2)");

        // Full truth table of classifies: false when not ready, false when both are locked, true
        // otherwise.
        if (CLASSIFIES != classifies(MODULES, PROLOGUES, PROLOGUE_CLASSIFICATION_READY)
                || classifies(true, true, true) || classifies(false, true, false) || classifies(true, false, false)
                || !classifies(false, true, true) || !classifies(true, false, true) || !classifies(false, false, true))
            c.add("the classification does not record exactly with its release and the story or the prologues lifted");
        return c;
    }

    static List<String> judgePrologueGate(BiPredicate<Boolean, Boolean> gate) {
        List<String> c = new ArrayList<>();
        // the pause wins, classified or not
        if (gate.test(true, false) || gate.test(true, true))
            c.add("a prologue path runs while prologues are paused");
        if (gate.test(false, false))
            c.add("lifting the prologue pause lets old records take over characters before they are classified");
        if (!gate.test(false, true))
            c.add("the gate stays shut with the pause lifted and the classification built - it is not reading the two");
        return c;
    }

    static List<String> judgeLegacyGate(BiPredicate<Boolean, String> gate) {
        List<String> c = new ArrayList<>();
        // Every version from 2.2-alpha upward, pre-releases included, must be refused.
        for (String old : new String[]{"2.2-alpha", "2.2-alpha.3", "2.2-beta", "2.2", "2.2.1", "2.3.0"}) {
            if (gate.test(false, old))
                c.add("the old installer runs on DragonMineZ " + old + " once its pause is lifted");
        }
        // unknown versions must fail closed
        for (String unread : new String[]{null, "", " ", "0.0NONE", "unknown"}) {
            if (gate.test(false, unread))
                c.add("the old installer runs on an unknown DragonMineZ version '" + unread + "'");
        }
        if (gate.test(true, "2.1.3"))
            c.add("the old installer runs while paused");
        // 2.1.3 sits below the threshold, so a gate that reads the version must allow it; this
        // rules out a gate that always refuses.
        if (!gate.test(false, "2.1.3"))
            c.add("the gate does not tell 2.1.3 from 2.2 - it is not reading the version");
        return c;
    }
}
