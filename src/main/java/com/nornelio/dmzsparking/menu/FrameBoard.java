package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The boards laid out on the frame plates: a list on the left plate and a
 * quest sheet with its title band, body and action row on the right.
 *
 * The plates come from {@link FrameRules}. Only the layout's own arithmetic
 * is checked at the bottom, at every menu size.
 */
public final class FrameBoard {

    /** The margin inside a plate. */
    public static final int INSET = 8;
    /** The scrollbar's width. */
    public static final int SCROLLBAR = 5;
    /** The sheet's title band. */
    public static final float TITLE_H = 24f;
    /** The sheet's foot, holding the action row. */
    public static final float FOOT_H = 25f;
    /** The action row's height. */
    public static final float ACTION_H = 14f;

    /** The difficulty line's height. */
    public static final float DIFFICULTY_H = 9f;

    /** The list rows' text scale. */
    public static final float ROW_TEXT = 0.8f;
    /** The quest sheet's reading text scale. */
    public static final float SHEET_TEXT = 0.75f;
    /** The tags' text scale. */
    public static final float TAG_TEXT = 0.65f;

    /** A row's smallest text scale. */
    public static final float MIN_TEXT = 0.7f;

    /** One row's height. */
    public static final float ROW_H = 14f;
    /** One row laid out, its gap included. */
    public static final float ROW_PITCH = 16f;
    /** The quest sheet's headline height. */
    public static final float HEAD_H = 10f;
    /** The headline laid out, its gap included. */
    public static final float HEAD_PITCH = 12f;
    /** A top note's one line. */
    public static final float NOTE_H = 8f;

    /** Where the side quests' list opens below the left plate's top. */
    public static final float SIDE_LIST_TOP = 47f;
    /** Where the story boards' list opens below the left plate's top. */
    public static final float STORY_LIST_TOP = 26f;
    /** Where the side quest sheet's body opens below the right plate's top. */
    public static final float SIDE_SHEET_TOP = 34f;

    private FrameBoard() {}

    /**
     * Lays the board at the plates' own geometry. {@code listTop} is the only
     * choice per board: how far below the left plate's top the list opens.
     */
    public static BoardLayout.Layout of(FrameRules.Plates plates, float listTop) {
        FrameRules.Box l = plates.left();
        FrameRules.Box r = plates.right();
        // listTop is measured from the plate's top, so listY is absolute.
        float listY = l.y() + listTop;
        // The list keeps INSET on both sides, sets a scrollbar's width aside on the right, and
        // stops INSET above the plate's bottom.
        BoardLayout.Box list = new BoardLayout.Box(
                l.x() + INSET,
                listY,
                l.w() - 2 * INSET - SCROLLBAR,
                l.bottom() - INSET - listY);

        // One panel: the band covers the whole top, the body sits under it
        // and above the foot and the difficulty line.
        BoardLayout.Box panel = new BoardLayout.Box(r.x(), r.y(), r.w(), r.h());
        BoardLayout.Box band = new BoardLayout.Box(r.x(), r.y(), r.w(), TITLE_H);
        float bodyTop = r.y() + TITLE_H + 2f;
        // The body stops above both the foot and the difficulty line, so neither is drawn over the
        // text.
        float bodyBottom = r.bottom() - FOOT_H - DIFFICULTY_H;
        BoardLayout.Box body = new BoardLayout.Box(r.x() + 1, bodyTop, r.w() - 2, bodyBottom - bodyTop);
        // The action row docks inside the panel's foot.
        BoardLayout.Box action = new BoardLayout.Box(
                r.x() + INSET,
                r.bottom() - FOOT_H + 6f,
                r.w() - 2 * INSET,
                FrameBoard.ACTION_H);
        // The text column has the same width rule as the list: insets on both sides, less a
        // scrollbar.
        BoardLayout.Box single = new BoardLayout.Box(r.x() + INSET, bodyTop,
                r.w() - 2 * INSET - SCROLLBAR, body.h());
        return new BoardLayout.Layout(list, panel, band, body, action,
                false, single, single, single, single, single, 0f);
    }

    /** The difficulty line's top: just under the body's own bottom. */
    public static float difficultyY(BoardLayout.Layout l) {
        // The line is DIFFICULTY_H (9) high, so it ends at the panel's bottom - 23 while the
        // action row starts at the bottom - 19, a gap of 4.
        return l.body().bottom() + 2;
    }

    /**
     * The layout's own arithmetic at every menu size: the list, the sheet's
     * body and action, the text column and the difficulty line staying in
     * place, and a few texts measured against their room.
     */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        for (int[] s : MenuSizes.all()) {
            FrameRules.Plates p = FrameRules.plates(s[0], s[1]);
            // 8 is the shallowest list top tried, next to the story and side boards' own.
            for (float listTop : new float[] {8f, STORY_LIST_TOP, SIDE_LIST_TOP}) {
                BoardLayout.Layout b = of(p, listTop);
                BoardLayout.Box left = new BoardLayout.Box(
                        p.left().x(), p.left().y(), p.left().w(), p.left().h());
                String at = s[0] + "x" + s[1] + " list " + listTop + ": ";
                // Four rows need 4 * ROW_PITCH = 64.
                if (!b.list().inside(left) || b.list().h() < 4 * ROW_PITCH) {
                    wrong.add(at + "the list leaves its plate or holds under four rows (" + b.list().h() + ")");
                }
                if (!b.action().inside(b.panel())
                        || b.action().overlaps(b.body())
                        || b.body().h() < 60
                        || b.action().bottom() > b.panel().bottom() - 4) {
                    wrong.add(at + "the sheet's body or action does not fit (body " + b.body().h() + ")");
                }
                if (!b.single().inside(b.panel())
                        || difficultyY(b) + 9 > b.action().y()) {
                    wrong.add(at + "the text column or the difficulty line runs out of place");
                }
                if (b.list().overlaps(b.panel())) {
                    wrong.add(at + "the list runs under the sheet");
                }
                // The sheet must stop above the page row at the window's foot.
                if (b.panel().bottom() > s[1] - 50 - 4) {
                    wrong.add(at + "the sheet reaches the page row");
                }
            }
            // The side quest sheet's body must still hold a readable area.
            float bodyH = p.right().h() - SIDE_SHEET_TOP - 27f;
            if (bodyH < 60) {
                wrong.add(s[0] + "x" + s[1] + ": the side quest sheet's body is " + bodyH + " high");
            }
            // The test stops after more than eight problems, so the remaining sizes go unchecked.
            if (wrong.size() > 8) {
                return wrong;
            }
        }
        // At the narrowest size a long place line must wrap to at most two
        // lines, both in the sheet's column and in the side quest sheet.
        FrameRules.Plates narrow = FrameRules.plates(420, 240);
        // Widths are divided by the text scale to count unscaled pixels. For example, 150 wide at
        // 0.75 gives 200.
        int column = (int) (of(narrow, 8f).single().w() / SHEET_TEXT);
        int sideColumn = (int) ((narrow.right().w() - 2 * INSET) / SHEET_TEXT) - 6;
        String place = "- Dimension: Earth (currently in Beerus Planet)";
        if (lines(place, column) > 2 || lines(place, sideColumn) > 2) {
            wrong.add("\"" + place + "\" takes " + lines(place, Math.min(column, sideColumn))
                    + " lines at " + narrow.right().w());
        }
        // A short episode title must fit a list row at the smallest text.
        float rowRoom = of(narrow, 8f).list().w() - 20 - SCROLLBAR;
        // The width is measured unscaled, then shrunk by the smallest row scale before it is
        // compared.
        if (width("A Fish Out of Water") * MIN_TEXT > rowRoom) {
            wrong.add("a short episode title does not fit a row of " + rowRoom);
        }
        return wrong;
    }

    /** An estimate of a text's rendered width in pixels, by glyph class. */
    static int width(String text) {
        // For example, "Hi" is 6 + 2 = 8.
        int w = 0;
        for (char c : text.toCharArray()) {
            w += c == ' ' ? 4 : "il.,:;'!|".indexOf(c) >= 0 ? 2
                    : (c == 't' || c == 'I' || c == '(' || c == ')') ? 4 : 6;
        }
        return w;
    }

    /**
     * The number of lines a text wraps to at {@code glyphs} pixels wide,
     * words appended one at a time while they fit.
     */
    static int lines(String text, int glyphs) {
        int lines = 1;
        int used = 0;
        // A word wider than the whole column still takes one line of its own, and the first word
        // never wraps.
        for (String word : text.split(" ")) {
            int w = width(word);
            // The 4 is one space, matching width's own count for ' '. For example, at 30 pixels,
            // used 20 plus a 6-wide word gives 30, which fits. A 7-wide word would wrap.
            if (used > 0 && used + 4 + w > glyphs) {
                lines++;
                used = w;
            } else {
                used += (used > 0 ? 4 : 0) + w;
            }
        }
        return lines;
    }
}
