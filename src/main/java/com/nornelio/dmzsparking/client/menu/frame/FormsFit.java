package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.menu.MenuSizes;

import java.util.ArrayList;
import java.util.List;

/** The fitting of the forms tree, separated from the drawing so it can be
 *  self-tested. */
public final class FormsFit {

    /** The node in points, before zoom. */
    public static final float NODE = 32;

    /** The gap between nodes, in points, before zoom. */
    public static final int STEP = 80;

    public static final float MIN_ZOOM = 0.25f;
    public static final float MAX_ZOOM = 2.0f;
    public static final float ZOOM_STEP = 0.1f;

    /** An unscaled Minecraft line, as the drawer works in. */
    public static final float LINE = 9;

    /** The least size a form name may print at, so a name that no longer fits
     *  its node is hidden rather than printed over the next line. */
    public static final float MIN_NAME_SCALE = 0.45f;

    private FormsFit() {}

    /** The zoom the camera starts at: the largest that fits both the widest
     *  line and all the lines, kept between the least zoom and 1. */
    public static float startZoom(int uiW, int uiH, int widestLine, int lines) {
        // 60 points of width and 108 of height are kept free; max(1, ...) keeps an empty tree from
        // dividing by zero. At 420 wide with 6 nodes in a line, 360 / 480 = 0.75.
        float byWidth = (uiW - 60f) / (Math.max(1, widestLine) * STEP);
        float byHeight = (uiH - 108f) / (Math.max(1, lines) * STEP);
        return Math.max(MIN_ZOOM, Math.min(1.0f, Math.min(byWidth, byHeight)));
    }

    /** A node's X, with its line centred on zero. */
    public static int treeX(int column, int inLine) {
        // inLine * STEP is always a multiple of 80, so halving it is exact.
        return -(inLine * STEP) / 2 + column * STEP;
    }

    /** A line's Y, with the lines centred on zero. */
    public static int treeY(int line, int lines) {
        return -(lines * STEP) / 2 + line * STEP;
    }

    /** A name's scale: 75% unscaled, but never more than 75% of a zoomed node.
     *  Returns 0 when the name would be smaller than is still readable. */
    public static float nameScale(float zoom) {
        // At zoom 0.5 the scale would be 0.375, under 0.45, so names are hidden; from zoom 0.6
        // they print at 0.45 and up.
        float scale = Math.min(0.75f, 0.75f * zoom);
        return scale < MIN_NAME_SCALE ? 0 : scale;
    }

    /** The scale the tree's own labels print at, following the zoom within
     *  fixed bounds. */
    public static float labelScale(float zoom) {
        // Kept between 0.45 and 0.9; the upper bound is reached at zoom 1.2.
        return Math.max(MIN_NAME_SCALE, Math.min(0.9f, 0.75f * zoom));
    }

    public static List<String> customFormsSelfTest() {
        return SkillsForms.selfTest();
    }

    /** Checks the tree's fitting; returns what is wrong, empty when all holds. */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        // A row of three is 240 wide and starts at -120.
        if (treeX(0, 3) != -120 || treeX(2, 3) != 40 || treeX(0, 6) != -240
                || treeX(0, 1) != -40) {
            wrong.add("a line is not centred as DragonMineZ centres it");
        }
        if (treeY(0, 7) != -280 || treeY(6, 7) != 200 || treeY(0, 1) != -40) {
            wrong.add("the lines are not centred as DragonMineZ centres them");
        }
        if (startZoom(420, 2000, 6, 1) != 0.75f || startZoom(1000, 2000, 1, 1) != 1.0f
                || startZoom(100, 2000, 12, 1) != 0.25f) {
            wrong.add("the start zoom is not DragonMineZ' resetFormsCamera where the height has room");
        }
        // A tall tree must not start under the page bar, unless the zoom is
        // already at its least.
        for (int[] s : MenuSizes.all()) {
            float z = startZoom(s[0], s[1], 6, 8);
            float half = 8 * STEP * z / 2;
            // 0.2501 lets float rounding of the least zoom through; a tree already at that zoom is
            // exempt.
            if (z > 0.2501f && s[1] / 2f + half > s[1] - 50) {
                wrong.add(s[0] + "x" + s[1] + ": a tall tree starts under the page bar");
                break;
            }
        }
        // The name follows the zoom rather than sitting at one size.
        for (float z = MIN_ZOOM; z <= 2.0001f; z += ZOOM_STEP) {
            // At zoom 1 a name is 0.75 * 9 = 6.75 high, well inside 48.
            if (nameScale(z) * LINE > 48.0f * z) {
                wrong.add("form names reach the next line at zoom " + z);
                break;
            }
        }
        return wrong;
    }
}
