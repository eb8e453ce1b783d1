/*
 * Computes unit layouts for the allies menu from the UI width and height, starting from the plate
 * boxes FrameRules supplies: a centred name plate with two columns beneath it, a widened detail
 * plate, equal button cells, list rows, foot buttons and a figure's label. The helpers are pure
 * arithmetic over the constants below and share no other state. now() assembles the main page from
 * them. selfTest runs the same helpers over every size MenuSizes lists and reports, in at most
 * eight messages, where a word, row or plate would not fit, and whether 480x270 still yields one
 * fixed layout.
 */
package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.List;

public final class AlliesFit {

    public static final int ROW_PITCH = 14;
    public static final int ROW_H = 13;
    public static final int CONTENT = 26;
    public static final int DETAIL_WIDEN = 20;
    public static final int FOOT = 18;
    public static final int FOOT_H = 12;

    static final int HEAD_W = 170;
    static final int HEAD_H = 34;
    static final int LEAD_WIDEN = 20;
    static final int RIGHT_WIDEN = 10;
    static final int LABEL_H = 10;
    private static final int ORDER_WORD = 46;
    private static final int FOCUS_WORD = 30;
    private static final int MENTORING_WORD = 74;
    private static final int WAIT_FAR = 144;
    private static final int HOME = 102;
    private static final int DISMISS_W = 56;
    private static final int FILTER = 78;
    private static final int STRONGER_CELL = 57;

    private static final int FIGHTERS_HALF_PAD = 20;

    private AlliesFit() {}

    /**
     * Grows the right plate leftward by up to DETAIL_WIDEN, but only into space beyond a 124-unit
     * gap after the left plate; a narrower gap gives 0. For example, a 150-unit gap leaves free
     * 26, so the widening is 20.
     */
    public static FrameRules.Box detail(FrameRules.Plates p) {
        FrameRules.Box r = p.right();
        int free = r.x() - p.left().right() - 124;
        int widen = Math.max(0, Math.min(DETAIL_WIDEN, free));
        return new FrameRules.Box(r.x() - widen, r.y(), r.w() + widen, r.h());
    }

    /**
     * Splits w into `of` equal cells with 3-unit gaps and drops the remainder; slots 0..of-1 hold
     * each cell's x and slot `of` holds the shared width. For x 0, w 100, of 3: cw is (100-6)/3 =
     * 31 and the starts are 0, 34, 68.
     */
    public static int[] cells(int x, int w, int of) {
        int cw = (w - 3 * (of - 1)) / Math.max(1, of);
        int[] out = new int[of + 1];
        for (int i = 0; i < of; i++) out[i] = x + i * (cw + 3);
        out[of] = cw;
        return out;
    }

    public static int rows(float top, float bottom) {
        // Counts rows of height ROW_H spaced ROW_PITCH whose bottoms stay within bottom, never
        // fewer than one. For top 0 and bottom 55: (55-13)/14 = 3, so 4 rows, and the last ends at
        // 3*14+13 = 55.
        return Math.max(1, (int) ((bottom - top - ROW_H) / (float) ROW_PITCH) + 1);
    }

    public static int footY(FrameRules.Box plate) {
        return plate.bottom() - FOOT;
    }

    public static int figureLabel(int uiH) {
        // The label's bottom sits exactly on the page row at uiH - 54, the same row selfTest
        // checks against.
        return uiH - 50 - 4 - LABEL_H;
    }

    public static int figureFeet(int uiH) {
        return figureLabel(uiH) - 2;
    }

    public record Now(FrameRules.Box head, FrameRules.Box left, FrameRules.Box right, int floor) {}

    /**
     * Only the slack beyond a 124-unit middle gap is shared out: two thirds go to the left column
     * (at most 20) and the rest to the right (at most 10). Both columns run from 2 below the name
     * plate to 4 above the floor at uiH - 50.
     */
    public static Now now(int uiW, int uiH) {
        FrameRules.Plates p = FrameRules.plates(uiW, uiH);
        int headW = Math.min(HEAD_W, uiW - 2 * p.left().x());
        FrameRules.Box head = new FrameRules.Box((uiW - headW) / 2, p.top().y(), headW, HEAD_H);
        int free = Math.max(0, p.right().x() - p.left().right() - 124);
        int lw = Math.min(LEAD_WIDEN, free * 2 / 3);
        int rw = Math.min(RIGHT_WIDEN, free - lw);
        int top = head.bottom() + 2;
        int floor = uiH - 50;
        int bottom = floor - 4;
        return new Now(head,
            new FrameRules.Box(p.left().x(), top, p.left().w() + lw, bottom - top),
            new FrameRules.Box(p.right().x() - rw, top, p.right().w() + rw, bottom - top),
            floor);
    }

    public static int headWidth(int uiW, int need) {
        // Lets the name plate grow to `need` but keeps it within 8-unit margins (uiW - 16), and
        // never below min(HEAD_W, uiW - 16).
        return Math.max(Math.min(HEAD_W, uiW - 16), Math.min(need, uiW - 16));
    }

    public static float cellScale(int cellW, int widestWord) {
        // Picks the text scale at which a word widestWord units wide fits cellW less 6 units of
        // padding, capped at 0.6. A non-positive width gets 0.6.
        return widestWord <= 0 ? 0.6f : Math.min(0.6f, (cellW - 6f) / widestWord);
    }

    public static int companionHomeWidth(int w, int dismissW) {
        return w - dismissW - 3;
    }

    public static int noteHeight(int lines) {
        // Seven units per line plus 3; zero or negative line counts take no height.
        return lines <= 0 ? 0 : lines * 7 + 3;
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        for (int[] s : MenuSizes.all()) {
            int uiW = s[0];
            int uiH = s[1];
            String at = uiW + "x" + uiH + ": ";
            // Top of the page row; every plate and label must end above it.
            int row = uiH - 50 - 4;

            FrameRules.Plates p = FrameRules.plates(uiW, uiH);
            Now n = now(uiW, uiH);
            if (n.left().right() >= n.right().x() - 60)
                out.add(at + "NOW: the middle is narrower than a figure");
            if (n.head().bottom() > n.left().y() || n.left().h() < 120)
                out.add(at + "NOW: the columns start under the name plate with " + n.left().h() + " units");
            if (n.left().bottom() > row || n.right().bottom() > row
                || n.left().x() < 0 || n.right().right() > uiW)
                out.add(at + "NOW: a column leaves the screen or reaches the page row");
            int wide = headWidth(uiW, 200);
            if (wide > uiW - 16 || headWidth(uiW, 0) < Math.min(HEAD_W, uiW - 16))
                out.add(at + "NOW: the name plate leaves the margins");
            // Each column's inner width leaves 16 units of padding before it is split into three
            // cells.
            for (int inner : new int[]{n.left().w() - 16, n.right().w() - 16}) {
                int cw = cells(0, inner, 3)[3];
                if (buttonRoom(cw, cellScale(cw, STRONGER_CELL)) < STRONGER_CELL
                    || cellScale(cw, STRONGER_CELL) < 0.5f)
                    out.add(at + "NOW: GET STRONGER's cell cuts TRAINING");
            }
            int label = figureLabel(uiH);
            if (label + LABEL_H > row || figureFeet(uiH) - 40 < p.top().bottom()
                || label < n.head().bottom())
                out.add(at + "the figure's name plate is not between the name plate and the page row");

            FrameRules.Box l = p.left();
            FrameRules.Box d = detail(p);
            if (d.x() < l.right() + 124 || d.right() > uiW || d.bottom() > row)
                out.add(at + "detail plate " + d + " reaches the left plate's middle or the page row");
            int w = d.w() - 16;
            int[] three = cells(0, w, 3);
            int[] four = cells(0, w, 4);
            int[] two = cells(0, w, 2);
            if (buttonRoom(three[3], 0.6f) < ORDER_WORD || buttonRoom(four[4], 0.6f) < FOCUS_WORD
                || buttonRoom(two[2], 0.6f) < MENTORING_WORD)
                out.add(at + "COMPANIONS: a cell cuts its word (w " + w + ")");
            // The WAIT HERE button is as wide as its word at scale 0.65 plus 16 units of padding,
            // but no wider than the plate.
            if (buttonRoom(Math.min(w, Math.round(WAIT_FAR * 0.65f) + 16), 0.65f) < WAIT_FAR
                || buttonRoom(companionHomeWidth(w, DISMISS_W), 0.6f) < HOME)
                out.add(at + "COMPANIONS: the foot cuts WAIT HERE or BACK TO THE SCHOOL (w " + w + ")");

            int foot = footY(d);
            int upper = foot - (FOOT_H + 3);
            int bodyTop = d.y() + CONTENT + 9;
            if (upper - 3 - noteHeight(2) - bodyTop < 30)
                out.add(at + "COMPANIONS: no room for the detail above the foot");

            if (foot + FOOT_H > d.bottom() - 4)
                out.add(at + "foot button leaves its plate");

            int half = (l.w() - FIGHTERS_HALF_PAD) / 2;
            if (buttonRoom(half, 0.6f) < FILTER || l.x() + 12 + 2 * half > l.right() - 8)
                out.add(at + "FIGHTERS: SHOW: STRONGER is cut or the foot leaves the plate");
            int listTop = l.y() + CONTENT + 3;
            int listBottom = footY(l) - FOOT;
            int shown = rows(listTop, listBottom);
            if (shown < 4 || listTop + (shown - 1) * ROW_PITCH + ROW_H > listBottom)
                out.add(at + "FIGHTERS: " + shown + " rows above the planet button");

            if (rows(listTop, l.bottom() - 6) < 6)
                out.add(at + "COMPANIONS/ABSORPTION: fewer than six rows");

            int dialTop = d.y() + CONTENT + FOOT + 2 + LABEL_H + 42;
            if (dialTop + LABEL_H + FOOT_H + ROW_PITCH > d.bottom() - 22)
                out.add(at + "FIGHTERS: the dial's field reaches the foot");

            if (footY(d) - 3 - noteHeight(2) - (d.y() + CONTENT + LABEL_H) < 40)
                out.add(at + "ABSORPTION: no room for the detail above the foot");
        }
        // Pins the exact boxes at 480x270: a 44 top is 8 + 34 + 2, and 172 is 216 - 44 with a
        // floor of 270 - 50.
        if (!now(480, 270).equals(new Now(
            new FrameRules.Box(155, 8, 170, 34), new FrameRules.Box(8, 44, 170, 172),
            new FrameRules.Box(312, 44, 160, 172), 220)))
            out.add("NOW at 480x270 is not the approved mockup: " + now(480, 270));
        // Returns at most eight messages, so large failures stay readable.
        return out.size() > 8 ? out.subList(0, 8) : out;
    }

    /**
     * Inverse of cellScale: how wide a word can be at this scale inside width less 6 units. For
     * width 40 at 0.6 it gives 56.
     */
    static int buttonRoom(int width, float scale) {
        return (int) ((width - 6f) / scale);
    }
}
