// Stand-in for DragonMineZ's com.dragonminez.client.gui.tutorial.TutorialManager (DragonMineZ can't be had here).
package com.dragonminez.client.gui.tutorial;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs one tutorial at a time over a screen and remembers which tutorials were seen. The running
 * step's card (its title, text and Next) is drawn over the screen, at its bottom left; a click on
 * Next goes to the next step. A tutorial whose screen closes ends unseen.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public class TutorialManager {
    private static final Component NEXT = Component.m_237113_("Next");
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

    /** The running step's card, drawn after its screen. */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        TutorialStep now = isActive(event.getScreen()) ? currentStep() : null;
        if (now == null) return;
        var font = Minecraft.m_91087_().f_91062_;
        int y = event.getScreen().f_96544_ - 90;
        event.getGuiGraphics().m_280614_(font, now.title(), 8, y, 0xFFFF55, false);
        event.getGuiGraphics().m_280614_(font, now.text(), 8, y + 12, 0xFFFFFF, false);
        event.getGuiGraphics().m_280614_(font, NEXT, 8, y + 24, 0x55FF55, false);
    }

    /** A click on the card's Next goes to the next step; the screen does not take it. */
    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!isActive(event.getScreen())) return;
        int y = event.getScreen().f_96544_ - 90 + 24;
        double x = event.getMouseX(), my = event.getMouseY();
        if (x < 8 || x >= 8 + Minecraft.m_91087_().f_91062_.m_92852_(NEXT) || my < y || my >= y + 9) return;
        next();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        if (isActive(event.getScreen())) stop();
    }

    private static void stop() {
        host = null;
        activeId = null;
        steps = List.of();
        step = 0;
        onFinish = null;
    }
}
