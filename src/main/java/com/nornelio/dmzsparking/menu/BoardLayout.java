package com.nornelio.dmzsparking.menu;

/**
 * Where the board page's list, panel and the panel's parts stand for a given
 * GUI size, kept free of the client classes so {@link #probe} can check the
 * layout at every size in its range.
 */
public final class BoardLayout {

    /** The roster's left margin and its top. */
    public static final float LIST_X = 14f;
    public static final float LIST_TOP = 46f;
    /** The panel's top margin. */
    public static final float PANEL_Y = 12f;
    /** The panel's right margin. */
    public static final float MARGIN = 12f;
    /** The room left between the column and the panel. */
    public static final float GAP = 10f;
    /** Room kept free above the bar. */
    public static final float CLEAR_OF_BAR = 56f;

    /** The band's height across the panel's top. */
    public static final float BAND_H = 22f;

    /** Height of the foot the action button sits in. */
    public static final float FOOT_H = 32f;
    public static final float ACTION_H = 20f;
    /** The widest the action button gets. */
    public static final float ACTION_MAX_W = 150f;

    // -------------------------------------------------- the panel's share

    /** The panel's widest. */
    public static final float PANEL_MAX_W = 335f;
    /** The panel's narrowest. */
    public static final float PANEL_MIN_W = 150f;
    /** How much of the frame the panel takes when the frame has room for it. */
    public static final float PANEL_SHARE = 0.54f;

    // -------------------------------------------------- the list's width

    /** The least the list keeps before the panel gives up width for it. */
    public static final float LIST_MIN_W = 110f;
    /** The list's widest. */
    public static final float LIST_MAX_W = 290f;

    // -------------------------------------------------- the wide mode

    /** From this panel width the panel is laid out wide. */
    public static final float WIDE_FROM = 300f;
    /** The figure's size. */
    public static final float FIGURE_W = 64f;
    public static final float FIGURE_H = 84f;

    /** A rectangle in GUI pixels. */
    public record Box(float x, float y, float w, float h) {
        public float right() {
            return x + w;
        }

        public float bottom() {
            return y + h;
        }

        /** Whether the box stands entirely inside another. */
        public boolean inside(Box outer) {
            // A 0.01 tolerance absorbs float rounding from the share and margin arithmetic.
            return x >= outer.x - 1e-2f && y >= outer.y - 1e-2f
                    && right() <= outer.right() + 1e-2f
                    && bottom() <= outer.bottom() + 1e-2f;
        }

        /** Whether two boxes share any area. */
        public boolean overlaps(Box other) {
            // The comparisons are strict, so boxes that only touch at an edge do not overlap.
            return x < other.right() && other.x < right()
                    && y < other.bottom() && other.y < bottom();
        }
    }

    /**
     * One size's boxes. The body is what a page draws into; the action is the
     * button under it. On a wide panel a renderer may use {@code figure} with
     * {@code beside}, or the {@code left} and {@code right} columns; otherwise
     * {@code single} is the full row. {@code headerW} is the width the page
     * header may run to.
     */
    public record Layout(Box list, Box panel, Box band, Box body, Box action, boolean wide,
                         Box figure, Box beside, Box left, Box right, Box single, float headerW) {
    }

    private BoardLayout() {
    }

    public static Layout of(int uiW, int uiH) {
        float bottom = uiH - CLEAR_OF_BAR;

        // The panel takes a share; the list keeps what is left.
        float room = uiW - LIST_X - GAP - MARGIN;
        // Example at 619x331: room is 583 and the 54% share gives 334.26, leaving 248.74 for the
        // list. The panel then starts at 272.74 and is wide. At 320x240 the share is 172.8 and the
        // list keeps 111.2.
        float panelW = Math.min(PANEL_MAX_W, Math.max(PANEL_MIN_W, uiW * PANEL_SHARE));
        if (room - panelW < LIST_MIN_W) {
            // The panel gives up width for the list, down to its own floor.
            panelW = Math.max(PANEL_MIN_W, room - LIST_MIN_W);
        }
        float listW = Math.max(40f, Math.min(LIST_MAX_W, room - panelW));
        float panelX = uiW - MARGIN - panelW;

        Box panel = new Box(panelX, PANEL_Y, panelW, bottom - PANEL_Y);
        Box list = new Box(LIST_X, LIST_TOP, listW, bottom - LIST_TOP);
        // The band across the panel's top.
        Box band = new Box(panelX, PANEL_Y, panelW, BAND_H);

        // The body starts 5 pixels below the band and stops FOOT_H above the panel's bottom, so
        // the action row never meets it.
        float bodyTop = PANEL_Y + BAND_H + 5f;
        float bodyBottom = panel.bottom() - FOOT_H;
        Box body = new Box(panelX + 1, bodyTop, panelW - 2, bodyBottom - bodyTop);

        float actionW = Math.min(ACTION_MAX_W, panelW - 24f);
        // The button sits 6 pixels into the foot, so a 20-high button leaves 6 below it.
        Box action = new Box(panelX + 12f, panel.bottom() - FOOT_H + 6f, actionW, ACTION_H);

        // Every box is computed whatever the width; wide only tells a renderer which ones to use.
        boolean wide = panelW >= WIDE_FROM;
        // Narrow offers a single full row; wide also offers a figure-plus-aside
        // row and two columns, all inset 8 pixels from the panel's sides.
        float inner = panelW - 8f * 2;
        Box single = new Box(panelX + 8f, bodyTop, inner, body.h());
        Box figure = new Box(panelX + 8f, bodyTop, FIGURE_W, FIGURE_H);
        // beside is panelW less 86: 8 and 8 of inset, 64 of figure and 6 of gap. At WIDE_FROM that
        // is 214, above the 150 that check() demands.
        float beside = panel.right() - 8f - figure.right() - 6f;
        Box besideBox = new Box(figure.right() + 6f, bodyTop, beside, FIGURE_H);
        float column = (inner - 10f) / 2f;
        Box left = new Box(panelX + 8f, bodyTop, column, body.h());
        Box right = new Box(left.right() + 10f, bodyTop, column, body.h());
        // The page header runs up to the panel, less a margin.
        float headerW = Math.max(60f, Math.min(300f, panelX - 8f));
        return new Layout(list, panel, band, body, action, wide,
                figure, besideBox, left, right, single, headerW);
    }

    /**
     * Checks the layout at widths 320 to 1600 and heights 240 to 400.
     *
     * @return what went wrong, empty when nothing does
     */
    public static String probe() {
        StringBuilder out = new StringBuilder();
        // Widths step by 13, so the last one tried is 1594. Heights run from 240 to 400 in steps
        // of 20.
        for (int w = 320; w <= 1600; w += 13) {
            for (int h = 240; h <= 400; h += 20) {
                String why = check(of(w, h), w, h);
                if (!why.isEmpty()) {
                    out.append(out.isEmpty() ? "" : "; ")
                            .append(w).append('x').append(h).append(": ").append(why);
                    // Past 600 characters the report stops early, and the two fixed sizes below
                    // are then not checked.
                    if (out.length() > 600) {
                        return out.toString();
                    }
                }
            }
        }
        // 619x331 must stay the approved wide board.
        Layout yami = of(619, 331);
        if (!yami.wide() || yami.panel().w() < 330 || yami.list().w() < 240) {
            out.append(out.isEmpty() ? "" : "; ")
                    .append("619x331 is not the approved board")
                    .append(" (panel ").append(yami.panel().w())
                    .append(", list ").append(yami.list().w()).append(')');
        }
        // The smallest menu must not be laid out wide.
        if (of(320, 240).wide()) {
            out.append(out.isEmpty() ? "" : "; ")
                    .append("the smallest menu is given two columns");
        }
        return out.toString();
    }

    private static String check(Layout l, int uiW, int uiH) {
        // The frame ends above the bar, matching the bottom that of() uses.
        Box frame = new Box(0, 0, uiW, uiH - CLEAR_OF_BAR);
        // The list and the panel must stand on the page.
        if (!l.list().inside(frame) || !l.panel().inside(frame)) {
            return "a part leaves the page";
        }
        if (l.list().overlaps(l.panel())) {
            return "the list runs under the panel";
        }
        if (l.list().w() < 100f || l.panel().w() < 150f) {
            return "too narrow (list " + l.list().w() + ", panel " + l.panel().w() + ")";
        }
        if (!l.action().inside(l.panel()) || l.action().overlaps(l.body()) || l.body().h() < 60f) {
            return "the panel's body or action does not fit (body " + l.body().h() + " high)";
        }
        if (l.headerW() > l.panel().x()) {
            return "the page header runs under the panel";
        }
        // On a wide panel every part must stand inside the panel's width.
        if (l.wide()) {
            // The height is very large, so only the right column's horizontal fit is tested, not
            // its height.
            Box columns = new Box(l.panel().x(), l.panel().y(), l.panel().w(),
                    1e4f);
            if (!l.figure().inside(l.panel())
                    || !l.beside().inside(l.panel()) || l.beside().w() < 150f
                    || !l.right().inside(columns) || l.left().overlaps(l.right())) {
                return "the wide panel's parts do not fit";
            }
        }
        return "";
    }
}
