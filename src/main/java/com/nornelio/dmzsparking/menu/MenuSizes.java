package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The sizes the menu must survive, and the arithmetic it must satisfy at
 * each of them. Every window below is taken at each GUI scale up to its
 * auto scale, and each of those at every Menu Panel Scale step.
 *
 * The slider is DragonMineZ' Menu Panel Scale: the multiplier applies on
 * top of the GUI-scaled screen, is clamped to 0.5 - 2.5, and the result
 * never drops below DragonMineZ' own 420x240 floor.
 */
public final class MenuSizes {

    static final float REFERENCE_HEIGHT = 270f;
    static final float MIN_MULTIPLIER = 0.5f;
    static final float MAX_MULTIPLIER = 2.5f;
    static final float MIN_SCALE = 0.25f;
    static final int MIN_GUI_W = 420;
    static final int MIN_GUI_H = 240;

    private static final int[][] WINDOWS = {
            {420, 240}, {640, 360}, {640, 480}, {800, 600}, {854, 480},
            {1024, 768}, {1280, 720}, {1280, 1024}, {1366, 768}, {1440, 900},
            {1600, 900}, {1920, 1080}, {1920, 1200}, {2560, 1080},
            {2560, 1440}, {1080, 1080}
    };

    private MenuSizes() {}

    /**
     * Largest integer scale that still leaves at least 320x240. For 1920x1080, scale 4 gives
     * 480x270, and scale 5 would give 384x216, so the result is 4.
     */
    static int autoGuiScale(int screenW, int screenH) {
        int scale = 1;
        while (screenW / (scale + 1) >= 320 && screenH / (scale + 1) >= 240) scale++;
        return scale;
    }

    /**
     * Divides and rounds up. 1366 at scale 4 is 341 remainder 2, so the result is 342.
     */
    static int scaled(int pixels, int guiScale) {
        int gui = pixels / guiScale;
        return pixels % guiScale == 0 ? gui : gui + 1;
    }

    /** The menu's own size for a GUI-scaled screen and a Menu Panel Scale. */
    public static int[] ui(int guiW, int guiH, float multiplier) {
        float m = Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, multiplier));
        // A scale never above fit keeps the result at or above 420x240, unless the MIN_SCALE floor
        // wins on a very small screen.
        float fit = Math.max(MIN_SCALE, Math.min(guiW / (float) MIN_GUI_W, guiH / (float) MIN_GUI_H));
        // At 480x270, a multiplier of 0.5 gives scale 0.5 and a 960x540 menu. A multiplier of 2.5
        // is capped by fit, 270/240 = 1.125, giving 427x240.
        float scale = Math.max(MIN_SCALE, Math.min(fit, guiH / REFERENCE_HEIGHT * m));
        return new int[]{Math.max(1, Math.round(guiW / scale)), Math.max(1, Math.round(guiH / scale))};
    }

    /** Every screen size the menu can see, deduplicated. */
    public static List<int[]> all() {
        Set<Long> seen = new LinkedHashSet<>();
        List<int[]> out = new ArrayList<>();
        for (int[] window : WINDOWS) {
            int auto = autoGuiScale(window[0], window[1]);
            for (int guiScale = 1; guiScale <= auto; guiScale++) {
                int guiW = scaled(window[0], guiScale);
                int guiH = scaled(window[1], guiScale);
                // 41 steps from 0.5 to 2.5 in 0.05 increments. The clamp in ui absorbs any float
                // drift at the ends.
                for (int step = 0; step <= 40; step++) {
                    int[] ui = ui(guiW, guiH, 0.5f + step * 0.05f);
                    // Width goes in the high 32 bits and height in the low 32. Both are at least
                    // 1, so the OR never sign-extends.
                    if (seen.add(((long) ui[0] << 32) | ui[1])) out.add(ui);
                }
            }
        }
        return out;
    }

    /**
     * The distinct plate splits {@link FrameRules#plates} produces, deduplicated
     * by plate sizes, each with the first screen size that produced it.
     */
    public static List<Object[]> plates() {
        Set<FrameRules.Plates> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (int[] s : all()) {
            FrameRules.Plates p = FrameRules.plates(s[0], s[1]);
            // Positions are zeroed so that only the three plate sizes decide whether a split is
            // new.
            FrameRules.Plates key = new FrameRules.Plates(
                    new FrameRules.Box(0, 0, p.left().w(), p.left().h()),
                    new FrameRules.Box(0, 0, p.top().w(), p.top().h()),
                    new FrameRules.Box(0, 0, p.right().w(), p.right().h()));
            if (seen.add(key)) out.add(new Object[]{p, s});
        }
        return out;
    }

    /** Violations found by running everything; empty means green. */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        List<int[]> all = all();
        boolean smallest = false;
        for (int[] s : all) {
            // 420x240 has to be produced by the table itself; its absence is reported below.
            smallest |= s[0] == MIN_GUI_W && s[1] == MIN_GUI_H;
            if (s[0] < MIN_GUI_W || s[1] < MIN_GUI_H) {
                wrong.add(s[0] + "x" + s[1] + " is below DragonMineZ' smallest menu");
                // Plate checks are skipped for a size already reported as too small.
                continue;
            }
            FrameRules.Plates p = FrameRules.plates(s[0], s[1]);
            String at = s[0] + "x" + s[1] + ": ";
            if (p.left().overlaps(p.right()) || p.left().overlaps(p.top()) || p.right().overlaps(p.top()))
                wrong.add(at + "plates overlap");
            if (p.left().x() < 0 || p.right().right() > s[0] || p.left().y() < 0)
                wrong.add(at + "a plate leaves the screen");
            // The page row takes the bottom 50 pixels, plus a 4-pixel gap.
            if (p.left().bottom() > s[1] - 50 - 4)
                wrong.add(at + "plates reach the page row");
            if (p.left().w() < 128 || p.left().h() < 160)
                wrong.add(at + "side plate below 128 x 160: " + p.left());
        }
        if (!smallest) wrong.add("420x240 is not among the sizes");
        // This pins the slider to the 480x270 numbers worked out in ui.
        int[] most = ui(480, 270, MIN_MULTIPLIER);
        int[] least = ui(480, 270, MAX_MULTIPLIER);
        if (most[0] != 960 || most[1] != 540 || least[0] != 427 || least[1] != 240)
            wrong.add("Menu Panel Scale is not ScaledScreen's: 0.5 gives " + most[0] + "x" + most[1]
                    + ", 2.5 gives " + least[0] + "x" + least[1]);
        // At most eight violations are returned.
        return wrong.size() > 8 ? wrong.subList(0, 8) : wrong;
    }
}
