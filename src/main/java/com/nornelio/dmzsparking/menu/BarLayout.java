package com.nornelio.dmzsparking.menu;

import java.util.Arrays;

/**
 * Where the menu's area bar and page bar stand, kept free of the client
 * classes: every area of the tab row is drawn and clicked at the rectangles
 * this returns.
 */
public final class BarLayout {

    private BarLayout() {
    }

    /** Height of the area bar in scaled GUI pixels. */
    public static final int HEIGHT = 20;
    /** Where its bottom sits, counted up from the bottom of the panel. */
    public static final int FROM_BOTTOM = 30;

    /** Height of the page bar. */
    public static final int PAGE_HEIGHT = 15;
    /** Where the page bar's bottom sits, counted up from the bottom of the panel. */
    public static final int PAGE_FROM_BOTTOM = 50;

    /** Room between every two areas so no two read as one button. */
    public static final int GAP = 4;
    /** The settings button's width. */
    public static final int GEAR = 22;
    /** Room between the last area and settings. */
    public static final int GEAR_GAP = 8;

    /** An area shown as its icon alone. */
    public static final int ICON_ONLY = 28;
    /** Room an area adds around its word. */
    public static final int LABEL_PAD = 34;

    /** Room kept free at the panel's edges. */
    public static final int SIDE_MARGIN = 16;
    /** Room a page button adds around its word. */
    public static final int PAGE_PAD = 14;
    /** Least distance between the page bar and the panel's edges. */
    public static final int PAGE_EDGE = 8;

    /**
     * @param wordWidths every area's word width
     * @param chosen     the area the buttons are working on, shown with its word
     * @param uiWidth    the panel's width on screen
     * @return where every area stands, and whether any of them has shrunk
     */
    public static Row areas(int[] wordWidths, int chosen, int uiWidth) {
        // The full row is judged only by whether it fits.
        int[] full = new int[wordWidths.length];
        // Three tiers are tried in order: every area with its word, then only the chosen area with
        // its word, then icons only. A chosen index out of range leaves no word in the second
        // tier.
        for (int i = 0; i < full.length; i++) {
            full[i] = LABEL_PAD + wordWidths[i];
        }
        Row labelled = row(full, false, uiWidth);
        if (labelled.total() <= uiWidth - SIDE_MARGIN) {
            return labelled;
        }
        // Otherwise only the chosen area keeps its word.
        int[] labels = new int[wordWidths.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = i == chosen ? full[i] : ICON_ONLY;
        }
        Row compact = row(labels, true, uiWidth);
        if (compact.total() <= uiWidth - SIDE_MARGIN) {
            return compact;
        }
        // Failing that, every area is its icon.
        int[] floor = new int[wordWidths.length];
        Arrays.fill(floor, ICON_ONLY);
        // This tier is returned whether or not it fits, so left can go negative.
        return row(floor, true, uiWidth);
    }

    private static Row row(int[] widths, boolean shrunk, int uiWidth) {
        int areas = 0;
        for (int w : widths) {
            areas += w;
        }
        // Example: areas 74, 84 and 64 wide make 222. Two gaps of 4 and 30 for settings bring it
        // to 260, so on a 300 panel left is 20.
        int total = areas + GAP * Math.max(0, widths.length - 1) + GEAR_GAP + GEAR;
        return new Row(widths, shrunk, total, (uiWidth - total) / 2);
    }

    /** Whether every page button fits with its word. */
    public static boolean pagesFit(int[] wordWidths, int uiWidth) {
        // This sums the same widths as pages(), so the two agree on what fits.
        int total = GAP * Math.max(0, wordWidths.length - 1);
        for (int w : wordWidths) {
            total += w + PAGE_PAD;
        }
        return total <= uiWidth - SIDE_MARGIN;
    }

    /**
     * Where the page bar stands: every page its own width, the whole centred
     * on {@code centre} and held inside the panel's edges.
     */
    public static Pages pages(int[] wordWidths, float centre, int uiWidth) {
        int[] widths = new int[wordWidths.length];
        int total = GAP * Math.max(0, wordWidths.length - 1);
        for (int i = 0; i < widths.length; i++) {
            widths[i] = wordWidths[i] + PAGE_PAD;
            total += widths[i];
        }
        int left = Math.round(centre - total / 2f);
        // The min is applied before the max, so a bar wider than the panel sticks to PAGE_EDGE.
        // Example: two 44-wide pages, 92 in all, centred at 50 would start at 4 and are pushed to
        // 8.
        return new Pages(widths, Math.max(PAGE_EDGE, Math.min(uiWidth - PAGE_EDGE - total, left)), total);
    }

    /**
     * @param compact whether any area shrank to its icon
     * @param total   the row's width, settings button included
     * @param left    where the first area begins, already centred
     */
    public record Row(int[] widths, boolean compact, int total, int left) {
    }

    /** @param left where the first page's button begins, already held on screen */
    public record Pages(int[] widths, int left, int total) {
    }
}
