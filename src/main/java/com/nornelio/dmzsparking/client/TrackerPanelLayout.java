package com.nornelio.dmzsparking.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Where the story tracker panel sits on this screen and how it draws there.

    A screen corner plus a pixel offset from it, a size in percent and the opacity of its
    background. The corner and offset are the settings; the position is always computed from them
    and the GUI size.

    Only the bottom corners ever read the hotbar and the radar.

    Everything here reads a GUI size; nothing reads live client state, so the whole set of rules is
    driven headlessly. Depends on: nothing - plain records and maths. */
public final class TrackerPanelLayout {

    /** Gap kept to the screen's edge. */
    public static final int MARGIN = 6;
    /** Heights kept clear above the radar and the hotbar, and the hotbar's half width. */
    public static final int ABOVE_RADAR = 154;
    /**
     * place() and board() treat the hotbar as spanning guiW / 2 ± 122 GUI pixels.
     */
    public static final int HOTBAR_HALF = 122;
    public static final int ABOVE_HOTBAR = 60;
    /**
     * This is the upper bound for both offsets, in clamped() and in the config spec alike.
     */
    public static final int MAX_OFFSET = 400;

    /** The steps the offset, size and opacity move by. */
    public static final int OFFSET_STEP = 4;
    public static final int MIN_SIZE = 50, MAX_SIZE = 200, SIZE_STEP = 10;
    public static final int OPACITY_STEP = 10;
    /** The default background opacity. */
    public static final int DEFAULT_OPACITY = 85;

    /** How long after a hit taken or dealt the player still counts as fighting: five seconds. */
    public static final long COMBAT_TICKS = 100L;

    /** Screen corners in the order they cycle. */
    public enum Corner {
        /**
         * The declaration order is the cycle order for next(). There is no top-left corner, so
         * "TOP_LEFT" parses to BOTTOM_RIGHT.
         */
        BOTTOM_RIGHT, BOTTOM_LEFT, TOP_RIGHT;

        /**
         * Only BOTTOM_LEFT sits on the left, and only TOP_RIGHT sits at the top.
         */
        public boolean right() { return this != BOTTOM_LEFT; }
        public boolean bottom() { return this != TOP_RIGHT; }
        /**
         * The cycle wraps: TOP_RIGHT.next() is BOTTOM_RIGHT.
         */
        public Corner next() { return values()[(ordinal() + 1) % values().length]; }

        /** Parses a config value; anything else is the default corner. */
        public static Corner named(String name) {
            // The match is exact and case-sensitive. A null or unknown name falls through to the
            // default.
            for (Corner c : values()) if (c.name().equals(name)) return c;
            return BOTTOM_RIGHT;
        }
    }

    /** The panel's settings. Position never lives here - place() computes it from the corner, the
        offset and the GUI size. */
    public record Settings(Corner corner, int offsetX, int offsetY, int size, int opacity, boolean hideInCombat) {

        /** The default: bottom-right, size 100, 85 % background, never hidden. */
        public static final Settings DEFAULT =
                new Settings(Corner.BOTTOM_RIGHT, 0, 0, 100, DEFAULT_OPACITY, false);

        /** The same settings with every value held in its range. */
        public Settings clamped() {
            // A null corner becomes BOTTOM_RIGHT, so later calls to right() and bottom() never see
            // null.
            return new Settings(corner == null ? Corner.BOTTOM_RIGHT : corner,
                    TrackerPanelLayout.clamp(offsetX, 0, MAX_OFFSET),
                    TrackerPanelLayout.clamp(offsetY, 0, MAX_OFFSET),
                    TrackerPanelLayout.clamp(size, MIN_SIZE, MAX_SIZE),
                    TrackerPanelLayout.clamp(opacity, 0, 100),
                    hideInCombat);
        }

        /**
         * Each with* clamps the whole record, so it also pulls any other out-of-range field into
         * its range.
         */
        public Settings withCorner(Corner c) { return new Settings(c, offsetX, offsetY, size, opacity, hideInCombat).clamped(); }
        public Settings withOffsetX(int v) { return new Settings(corner, v, offsetY, size, opacity, hideInCombat).clamped(); }
        public Settings withOffsetY(int v) { return new Settings(corner, offsetX, v, size, opacity, hideInCombat).clamped(); }
        public Settings withSize(int v) { return new Settings(corner, offsetX, offsetY, v, opacity, hideInCombat).clamped(); }
        public Settings withOpacity(int v) { return new Settings(corner, offsetX, offsetY, size, v, hideInCombat).clamped(); }
        /**
         * A boolean has no range, so there is nothing to clamp.
         */
        public Settings withHideInCombat(boolean v) { return new Settings(corner, offsetX, offsetY, size, opacity, v); }

        /** The panel's drawing scale. At 100 the panel is the original size. */
        public float scale() { return clamp(size, MIN_SIZE, MAX_SIZE) / 100f; }

        /** The background's alpha. */
        public float groundAlpha() { return clamp(opacity, 0, 100) / 100f; }
    }

    private TrackerPanelLayout() {}

    /**
     * For example, clamp(450, 0, 400) is 400. If lo > hi, the result is lo.
     */
    static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Where the panel stands: its top-left corner in GUI pixels, on screen. {@code w}/{@code h} are
        given at scale 1. {@code radarHeld} is whether the radar is out on screen: in the bottom-right
        corner a held radar lifts the panel above it. */
    public static int[] place(Settings s, int w, int h, int guiW, int guiH, boolean radarHeld) {
        // A null corner counts as the default, so place() also works on unclamped settings.
        Corner c = s.corner() == null ? Corner.BOTTOM_RIGHT : s.corner();
        // Default settings, guiW 960, w 100: x = 960 - 6 - 0 - 100 = 854.
        int x = c.right() ? guiW - MARGIN - s.offsetX() - w : MARGIN + s.offsetX();
        int y;
        if (c.bottom()) {
            int bottom = guiH - MARGIN - s.offsetY();
            // Only a right-hand bottom corner makes room for the radar. With guiH 540 the bottom
            // is at most 386.
            if (radarHeld && c.right()) bottom = Math.min(bottom, guiH - ABOVE_RADAR);
            // keeps clear of the hotbar
            if (x < guiW / 2 + HOTBAR_HALF && x + w > guiW / 2 - HOTBAR_HALF)
                bottom = Math.min(bottom, guiH - ABOVE_HOTBAR);
            // Example: guiW 320, x 224. The condition 224 < 160 + 122 holds, so the bottom is at
            // most guiH - 60.
            y = bottom - h;
        } else {
            y = MARGIN + s.offsetY();
        }
        // This final clamp keeps the panel on screen. A panel wider than the screen gets x = 0, so
        // its left edge stays visible.
        x = Math.max(0, Math.min(guiW - w, x));
        y = Math.max(0, Math.min(guiH - h, y));
        return new int[]{x, y};
    }

    /** The status board's size relative to the tracker. */
    public static final float BOARD_SIZE = 0.65f;

    /** The status board's drawing scale: BOARD_SIZE of the tracker's, but never so small that a font
        pixel falls under one screen pixel. */
    public static float boardScale(float trackerScale, double guiScale) {
        // At GUI scale 2 the floor is 0.5, so 0.65 wins. At GUI scale 1 the floor is 1, so the
        // board never shrinks there. Math.max(1, guiScale) keeps a scale below 1 from raising the
        // floor above 1.
        return Math.max(BOARD_SIZE * trackerScale, 1f / (float) Math.max(1, guiScale));
    }

    /** Gap between the status board and what it stands next to. */
    public static final int BOARD_GAP = 3;

    /** The status board next to the story tracker's plate (x, y, w, h): above it in a bottom corner,
        below it in a top corner, flush with the corner's side and clear of the hotbar. Without a
        plate it stands where the plate would stand. */
    public static int[] board(Settings s, int[] plate, int w, int h, int guiW, int guiH, boolean radarHeld) {
        // With no plate, the board takes the panel's own rule, radar lift included.
        if (plate == null) return place(s, w, h, guiW, guiH, radarHeld);
        Corner c = s.corner() == null ? Corner.BOTTOM_RIGHT : s.corner();
        // In a right corner the board's right edge lines up with the plate's. In the left corner
        // the left edges line up.
        int x = c.right() ? plate[0] + plate[2] - w : plate[0];
        int y;
        if (c.bottom()) {
            // There is no radar check here: the plate it sits above has already been lifted by
            // place().
            int bottom = plate[1] - BOARD_GAP;
            // keeps clear of the hotbar
            if (x < guiW / 2 + HOTBAR_HALF && x + w > guiW / 2 - HOTBAR_HALF) {
                bottom = Math.min(bottom, guiH - ABOVE_HOTBAR);
            }
            y = bottom - h;
        } else {
            y = plate[1] + plate[3] + BOARD_GAP;
        }
        // On a short screen this clamp can push the board onto the plate. selfTest allows that
        // only where the board, the plate and the gap do not fit together.
        return new int[]{Math.max(0, Math.min(guiW - w, x)), Math.max(0, Math.min(guiH - h, y))};
    }

    /** The status board with no tracker: centred, its bottom at {@code bottom}, stepping left of each
        box in {@code avoid} it would cover, or above it where there is no room on the left. */
    public static int[] urgent(int w, int h, int guiW, int guiH, int bottom, java.util.List<int[]> avoid) {
        int x = (guiW - w) / 2;
        int y = bottom - h;
        // Each box is checked once, in list order, against the position left by the boxes before
        // it.
        for (int[] a : avoid) {
            if (x < a[0] + a[2] && x + w > a[0] && y < a[1] + a[3] && y + h > a[1]) {
                // With w 142 and a box at x 271: left = 271 - 3 - 142 = 126. That is at least
                // MARGIN, so the board steps left.
                int left = a[0] - BOARD_GAP - w;
                if (left >= MARGIN) {
                    x = left;
                } else {
                    // Math.min means the board only ever moves up, never down.
                    y = Math.min(y, a[1] - BOARD_GAP - h);
                }
            }
        }
        return new int[]{Math.max(0, Math.min(guiW - w, x)), Math.max(0, Math.min(guiH - h, y))};
    }

    /** Whether the player is in a fight: locked on, or hit or hitting in the last five seconds. */
    public static boolean inCombat(boolean lockedOn, long ticksSinceHurt, long ticksSinceAttack) {
        // A negative count means no hit is recorded. With COMBAT_TICKS 100, counts 0 to 99 are a
        // fight and 100 is not.
        return lockedOn
                || (ticksSinceHurt >= 0 && ticksSinceHurt < COMBAT_TICKS)
                || (ticksSinceAttack >= 0 && ticksSinceAttack < COMBAT_TICKS);
    }

    /** Whether the panel is left out this frame. */
    public static boolean hidden(Settings s, boolean inCombat) {
        return s.hideInCombat() && inCombat;
    }

    /** An empty list when the layout holds together; otherwise one line per failure. */
    public static List<String> selfTest() {
        // Runs without a client: place(), board() and urgent() read only the numbers they are
        // given.
        List<String> wrong = new ArrayList<>();
        // at the default settings the panel stands where the old fixed rule put it
        for (int[] screen : new int[][]{{320, 240}, {427, 240}, {640, 360}, {960, 540}}) {
            int gw = screen[0], gh = screen[1];
            for (boolean radar : new boolean[]{false, true}) {
                for (int panelW : new int[]{90, 180}) {
                    int oldX = gw - MARGIN - panelW;
                    int oldY = gh - MARGIN;
                    if (radar) oldY = Math.min(oldY, gh - ABOVE_RADAR);
                    if (oldX < gw / 2 + HOTBAR_HALF) oldY = Math.min(oldY, gh - ABOVE_HOTBAR);
                    int[] at = place(Settings.DEFAULT, panelW, 26, gw, gh, radar);
                    // The expected x is clamped at 0, as place() clamps it.
                    if (at[0] != Math.max(0, oldX) || at[1] != Math.max(0, oldY - 26))
                        wrong.add(String.format(Locale.ROOT,
                                "default panel %dx26 on %dx%d (radar %b) at %d,%d - before %d,%d",
                                panelW, gw, gh, radar, at[0], at[1], oldX, oldY - 26));
                }
            }
        }
        // a corner and an offset are other places, on the screen every time
        int[] left = place(Settings.DEFAULT.withCorner(Corner.BOTTOM_LEFT), 100, 26, 960, 540, true);
        int[] top = place(Settings.DEFAULT.withCorner(Corner.TOP_RIGHT).withOffsetY(20), 100, 26, 960, 540, true);
        int[] moved = place(Settings.DEFAULT.withOffsetX(40).withOffsetY(12), 100, 26, 960, 540, false);
        if (left[0] != MARGIN || left[1] != 540 - MARGIN - 26
                || top[0] != 960 - MARGIN - 100 || top[1] != MARGIN + 20
                || moved[0] != 960 - MARGIN - 40 - 100 || moved[1] != 540 - MARGIN - 12 - 26)
            wrong.add("a corner or offset is not where it is set: left " + left[0] + "," + left[1]
                    + ", top " + top[0] + "," + top[1] + ", moved " + moved[0] + "," + moved[1]);
        // however far the values are pushed it never leaves the screen, on any corner
        Settings far = new Settings(Corner.BOTTOM_LEFT, 99999, 99999, 999, 300, true).clamped();
        // far has every field at its maximum after clamped(): offset 400, size 200, opacity 100.
        for (Corner c : Corner.values()) {
            int[] at = place(far.withCorner(c), 400, 52, 427, 240, true);
            if (at[0] < 0 || at[1] < 0 || at[0] + 400 > 427 || at[1] + 52 > 240)
                wrong.add("at the largest size and offset the panel leaves a narrow screen in " + c
                        + ": " + at[0] + "," + at[1]);
        }
        // a hand-edited value is held in its range instead of taking effect unchecked
        if (far.offsetX() != MAX_OFFSET || far.size() != MAX_SIZE || far.opacity() != 100
                || Settings.DEFAULT.withSize(1).size() != MIN_SIZE
                || Corner.named("TOP_LEFT") != Corner.BOTTOM_RIGHT
                || Corner.TOP_RIGHT.next() != Corner.BOTTOM_RIGHT
                || Settings.DEFAULT.scale() != 1f
                || Math.abs(Settings.DEFAULT.groundAlpha() - 0.85f) > 1e-6f)
            wrong.add("a hand-edited value is not held in its range, or the defaults are not the old look");
        // the fight rule: five seconds, and only the chosen option hides the panel
        if (!inCombat(true, -1, -1) || !inCombat(false, 0, -1) || !inCombat(false, -1, 99)
                || inCombat(false, 100, 100) || inCombat(false, -1, -1)
                || hidden(Settings.DEFAULT, true) || !hidden(Settings.DEFAULT.withHideInCombat(true), true)
                || hidden(Settings.DEFAULT.withHideInCombat(true), false))
            wrong.add("the fight rule: locked on, hit or hitting in five seconds hides the panel only when chosen");
        // the status board keeps to the screen, hangs flush with the plate's side and stays off the
        // plate wherever the plate sits, where there is room for both
        for (int[] screen : new int[][]{{320, 240}, {427, 240}, {640, 360}, {960, 540}}) {
            for (Corner c : Corner.values()) {
                for (boolean radar : new boolean[]{false, true}) {
                    Settings s = Settings.DEFAULT.withCorner(c);
                    int[] p = place(s, 120, 26, screen[0], screen[1], radar);
                    int[] under = {p[0], p[1], 120, 26};
                    for (int[] size : new int[][]{{142, 41}, {117, 31}, {300, 41}}) {
                        int[] b = board(s, under, size[0], size[1], screen[0], screen[1], radar);
                        boolean overlaps = b[0] < under[0] + 120 && b[0] + size[0] > under[0]
                                && b[1] < under[1] + 26 && b[1] + size[1] > under[1];
                        // at the edge of the corner it hangs with its rim, except where it could not fit
                        boolean flush = c.right()
                                ? b[0] + size[0] == under[0] + 120 || b[0] == 0
                                : b[0] == under[0];
                        if (b[0] < 0 || b[1] < 0 || b[0] + size[0] > screen[0] || b[1] + size[1] > screen[1]
                                || (overlaps && size[1] + 26 + BOARD_GAP <= screen[1] - MARGIN)
                                || (!flush && size[0] < screen[0]))
                            wrong.add(String.format(Locale.ROOT,
                                    "status board %dx%d over the plate at %d,%d in %s on %dx%d stands at %d,%d",
                                    size[0], size[1], under[0], under[1], c, screen[0], screen[1], b[0], b[1]));
                    }
                }
            }
        }
        // without a tracker the board stands where the tracker would be
        int[] alone = board(Settings.DEFAULT, null, 142, 41, 960, 540, false);
        int[] plate = place(Settings.DEFAULT, 142, 41, 960, 540, false);
        if (alone[0] != plate[0] || alone[1] != plate[1])
            wrong.add("without a tracker the status board does not take the tracker's place");
        // the urgent board stands centred over the line, and steps aside, or up, off a box it would cover
        int[] mid = urgent(142, 31, 960, 540, 466, java.util.List.of());
        int[] stack = {271, 110, 150, 70};
        int[] narrow = urgent(142, 31, 427, 240, 166, java.util.List.of(stack));
        // Screen 300 wide, box at x 100: left = 100 - 3 - 142 = -45, which is below MARGIN. So the
        // board goes up, with y at most 120 - 3 - 31 = 86.
        int[] tiny = urgent(142, 31, 300, 240, 166, java.util.List.of(new int[]{100, 120, 194, 70}));
        if (mid[0] != (960 - 142) / 2 || mid[1] != 466 - 31
                || narrow[0] + 142 > stack[0] || narrow[1] != 166 - 31
                || tiny[1] + 31 > 120 || tiny[1] < 0)
            wrong.add("the urgent board is not centred over the line, or covers the tracker: "
                    + mid[0] + "," + mid[1] + " / " + narrow[0] + "," + narrow[1] + " / " + tiny[0] + "," + tiny[1]);
        // the board's scale follows its tracker and never drops its text below a screen pixel
        if (boardScale(1f, 1.0) != 1f || boardScale(1f, 2.0) != BOARD_SIZE
                || boardScale(1f, 3.0) != BOARD_SIZE
                || boardScale(0.5f, 2.0) != 0.5f || boardScale(2f, 3.0) != BOARD_SIZE * 2f)
            wrong.add("the board's scale is not 78 % of the tracker's, or drops under one screen pixel per font pixel");
        // An empty result means every check held.
        return wrong;
    }
}
