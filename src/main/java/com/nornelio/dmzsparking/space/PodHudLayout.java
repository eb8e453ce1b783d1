package com.nornelio.dmzsparking.space;

/**
 * The pod panel's place on the screen, kept clear of the bars HUD.
 */
public final class PodHudLayout {

    private PodHudLayout() {}

    /** The bar block's size at scale 1. */
    public static final float BARS_WIDTH = 184;
    public static final float BARS_HEIGHT = 38;

    /** The bars' default scale, before the user's own scale is applied. */
    public static final float BARS_SCALE = 2.25f;

    /** Height kept free at the bottom of the screen. */
    public static final int BOTTOM_FREE = 64;

    /**
     * The bar block's rectangle {x0, y0, x1, y1} on the current screen, or {@code null} when the
     * alternative layout is on. The scale is capped so the bars never exceed half the width.
     */
    public static int[] bars(boolean alternative, Float userScale, Integer posX, Integer posY, int width) {
        if (alternative) return null;
        // A null, NaN, infinite, zero or negative user scale falls back to 1.
        float user = userScale != null && Float.isFinite(userScale) && userScale > 0 ? userScale : 1;
        // For example, a 640-pixel-wide screen caps the scale at 320 / 184 = 1.74, below the
        // default 2.25.
        float scale = Math.min(BARS_SCALE * user, width * 0.5f / BARS_WIDTH);
        int x = posX == null ? 5 : posX;
        int y = posY == null ? 5 : posY;
        return new int[]{
                x,
                y,
                x + (int) Math.ceil(BARS_WIDTH * scale),
                y + (int) Math.ceil(BARS_HEIGHT * scale),
        };
    }

    /**
     * The corner a {@code w}×{@code h} plate draws in: the top-left corner, or, if that would
     * cover the bars, below them — or above them when below would run into the free bottom band.
     */
    public static int[] plateAt(int w, int h, int width, int height, int[] bars) {
        int x = 8;
        int y = 8;
        // This is the overlap() test applied inline to the plate at (8, 8, 8 + w, 8 + h).
        if (bars != null && x < bars[2] && bars[0] < x + w && y < bars[3] && bars[1] < y + h) {
            // The plate lines up with the bars' left edge but stays 4 pixels inside the right edge
            // of the screen.
            x = Math.max(4, Math.min(bars[0], width - w - 4));
            y = bars[3] + 6;
            if (y + h > height - BOTTOM_FREE) {
                // Above the bars, the plate never goes higher than y = 4.
                y = Math.max(4, bars[1] - h - 6);
            }
        }
        return new int[]{x, y};
    }

    public static boolean overlap(int[] a, int[] b) {
        // Edges are exclusive, so rectangles that only touch do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }
}
