// Stand-in for DragonMineZ's com.dragonminez.client.gui.tutorial.TutorialManager (DragonMineZ can't be had here).
package com.dragonminez.client.gui.tutorial;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;

/** Runs one tutorial at a time over a screen and remembers which tutorials were seen. */
public class TutorialManager {
    private static boolean enabled = true;
    private static final Set<String> SEEN = new HashSet<>();
    private static Screen host;
    private static String activeId;
    private static List<TutorialStep> steps = List.of();
    private static int step;
    private static Runnable onFinish;

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) stop();
    }

    public static boolean isEnabled() { return enabled; }

    public static void resetSeen() {
        SEEN.clear();
    }

    /** A tutorial runs when tutorials are on, it was not seen yet and none is running. */
    public static boolean shouldRun(String id) {
        return enabled && !SEEN.contains(id) && activeId == null;
    }

    public static void request(Screen screen, String id, List<TutorialStep> tutorialSteps) {
        request(screen, id, tutorialSteps, null);
    }

    /** Starts the tutorial over the screen, unless it should not run. */
    public static void request(Screen screen, String id, List<TutorialStep> tutorialSteps, Runnable finished) {
        if (!shouldRun(id) || tutorialSteps == null || tutorialSteps.isEmpty()) return;
        host = screen;
        activeId = id;
        steps = List.copyOf(tutorialSteps);
        step = -1;
        onFinish = finished;
        next();
    }

    public static boolean isActive() {
        return activeId != null;
    }

    public static boolean isActive(String id) {
        return id != null && id.equals(activeId);
    }

    public static boolean isActive(Screen screen) {
        return activeId != null && screen != null && screen == host;
    }

    public static TutorialStep currentStep() {
        return activeId == null ? null : steps.get(step);
    }

    /** Goes to the next step that applies; past the last one the tutorial ends and counts as seen. */
    public static void next() {
        if (activeId == null) return;
        do {
            step++;
        } while (step < steps.size() && !steps.get(step).applies());
        if (step >= steps.size()) {
            finish();
            return;
        }
        TutorialStep now = steps.get(step);
        System.out.println("[Tutorial] " + activeId + ": " + now.title().getString());
        now.enter();
    }

    public static void finish() {
        if (activeId == null) return;
        SEEN.add(activeId);
        Runnable done = onFinish;
        stop();
        if (done != null) done.run();
    }

    private static void stop() {
        host = null;
        activeId = null;
        steps = List.of();
        step = 0;
        onFinish = null;
    }
}
