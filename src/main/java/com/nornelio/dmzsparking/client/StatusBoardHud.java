/*
 * Paints a heads-up status panel in one of four layouts (duel, steps, countdown, percent), each
 * chosen by the board's kind. The size method works out each layout's width and height, and draw
 * paints a shaded plate of that size before the layout's own method fills it. The height formulas
 * in size repeat the row offsets and wrapping that those methods use, so changing one side alone
 * makes text overflow the plate or leaves empty space.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.hud.StatusBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class StatusBoardHud {

    private static final int CUT = 5, PAD = 8;
    private static final int GREY = -6906192, EMPTY = 0xFF363C50, BELOW_MARK = 0xFF461E22,
            RED = 0xFFFF5A4A, NAVY_TOP = 0x161B2E, NAVY_BOTTOM = 0x0A0C16;
    /**
     * ROWS_MOST caps wrapped text at three lines; NOTE_ROW and LINE_ROW are the vertical steps for
     * the small and full-size rows.
     */
    private static final int ROWS_MOST = 3, NOTE_ROW = 7, LINE_ROW = 10;
    /**
     * Scale for small grey notes and tags; wrap widths are divided by it so text drawn at three
     * quarters size can fill the whole space.
     */
    private static final float NOTE = 0.75F;
    private static final int WIDE = 182, COUNT_WIDE = 150;

    private StatusBoardHud() {}

    static int[] size(StatusBoard.Board b, Font font) {
        return switch (b.kind()) {
            case DUEL      -> new int[] { WIDE, 52 };
            // With a progress count the panel starts at 42 high, otherwise 30, and each action row
            // after the first adds 10; two rows with a count give 52.
            case STEPS     -> new int[] { WIDE, (b.total() > 0 ? 42 : 30) + LINE_ROW * (actionRows(font, b).size() - 1) };
            case COUNTDOWN -> {
                // The note wraps in whatever room is left beside the big digits, and each note row
                // adds 7 to the base of 25, with at least 34 in all.
                int h = 25 + NOTE_ROW * noteRows(font, b.line(), COUNT_WIDE - PAD - countText(font, b)).size();
                yield new int[] { COUNT_WIDE, Math.max(34, h) };
            }
            // This matches percent, whose bar sits at 26 plus 7 per note row after the first; one
            // row gives 36.
            case PERCENT   -> new int[] { WIDE, 36 + NOTE_ROW * (Math.max(1, noteRows(font, b.line(), WIDE - PAD * 2).size()) - 1) };
        };
    }

    /**
     * Computes the size first so that the plate and the content share one width.
     */
    static void draw(GuiGraphics g, Font font, StatusBoard.Board b, float ground) {
        int[] size = size(b, font);
        plate(g, size[0], size[1], ground);
        switch (b.kind()) {
            case DUEL      -> duel(g, font, b, size[0]);
            case STEPS     -> steps(g, font, b, size[0]);
            case COUNTDOWN -> countdown(g, font, b, size[0]);
            case PERCENT   -> percent(g, font, b, size[0]);
        }
    }


    private static void duel(GuiGraphics g, Font font, StatusBoard.Board b, int w) {
        // title returns the x where the uppercased title ends; the tag starts 6 past it and gets
        // whatever width remains before the right padding.
        float after = title(g, font, b.title(), PAD, 5, w - PAD * 2);
        tag(g, font, b.line(), after + 6, 6, w - PAD - after - 6);
        // The other side's row sits at y 17 in red and the player's row at y 34 in green, each
        // with a bar 10 below its text.
        row(g, font, b.other(), b.otherValue(), b.otherMark(), RED, 17, w);
        row(g, font, Component.m_237115_("status.dmzsparking.board.you"), b.value(), b.mark(), 0xFF76DE5C, 34, w);
    }

    private static void row(GuiGraphics g, Font font, Component name, float value, float mark, int colour, int y, int w) {
        Component pct = MenuPaint.lit(Math.round(clamp(value) * 100) + "%");
        // right is where the percentage starts, so that it ends PAD from the panel's right edge.
        int right = w - PAD - font.m_92852_(pct);
        // Holding back 40 more pixels leaves space between the name and the percentage for the
        // mark tag.
        FormattedCharSequence who = MenuPaint.fit(font, MenuPaint.inFont(name), Math.max(0, right - PAD - 40));
        MenuPaint.text(g, font, who, PAD, y, 0xFFECECEC, true);
        // The mark tag appears only for a positive mark and shows it as a whole percent, e.g. 0.6
        // shows as 60.
        if (mark > 0)
            tag(g, font, Component.m_237110_("status.dmzsparking.board.mark", Math.round(mark * 100)),
                    PAD + font.m_92724_(who) + 5, y + 1, right - PAD - font.m_92724_(who) - 9);
        MenuPaint.text(g, font, pct, right, y, 0xFFECECEC, true);
        bar(g, PAD, y + 10, w - PAD * 2, value, colour, mark);
    }


    private static void steps(GuiGraphics g, Font font, StatusBoard.Board b, int w) {
        title(g, font, b.title(), PAD, 5, w - PAD * 2);

        // The action text begins after the key box; keyWidth is the box's width plus a 5 pixel
        // gap, or 0 when there is no key.
        int x = PAD + keyWidth(font, b);
        if (!b.key().isEmpty()) {
            Component key = keyText(b);
            int kw = font.m_92852_(key) + 6;
            MenuPaint.rect(g, PAD, 17, kw, 10, 0xFF465270);
            MenuPaint.rect(g, PAD, 26, kw, 1, 0xFF282E42);
            MenuPaint.text(g, font, key, PAD + 3, 18, 0xFFECECEC, true);
        }
        List<FormattedCharSequence> rows = actionRows(font, b);
        for (int i = 0; i < rows.size(); i++)
            MenuPaint.text(g, font, rows.get(i), x, 18 + i * LINE_ROW, 0xFFECECEC, true);

        int total = b.total();
        if (total > 0) {
            // The count row follows the last action row; with one row it sits at y 31.
            int y = 31 + LINE_ROW * (rows.size() - 1);
            // done is clamped so that a count above total never fills more segments than exist.
            int done = Math.min(b.done(), total);
            MenuPaint.text(g, font, MenuPaint.lit(done + "/" + total), PAD, y,
                    0xFFCDD4E4, true, 0.85F);
            // Segments share the width left after 24 pixels for the count text, at most 17 each;
            // at width 182, 5 steps get 17 and 10 get 14.2.
            float step = Math.min(17, (float) (w - PAD * 2 - 24) / total);
            // Each segment is step - 3 wide, so starting here the last one ends exactly at w -
            // PAD.
            float sx = w - PAD - total * step + 3;
            for (int i = 0; i < total; i++) {
                int c = i < done ? 0xFFF5C850 : EMPTY;
                MenuPaint.slant(g, sx + i * step, y + 1, step - 3, 4, 2, c, c);
            }
        }
    }


    private static void countdown(GuiGraphics g, Font font, StatusBoard.Board b, int w) {
        int s = b.seconds();
        // Seconds of 60 or more use the m:ss form at double scale; fewer use triple scale, and 3
        // or less turn red.
        MenuPaint.text(g, font, digits(b), 9, s >= 60 ? 10 : 6, s <= 3 ? RED : 0xFFF5C850, true,
                s >= 60 ? 2 : 3);
        // The title and note start at the x that countText derives from the digits' scaled width.
        int tx = countText(font, b);
        title(g, font, b.title(), tx, 8, w - PAD - tx);
        note(g, font, b.line(), tx, 20, w - PAD - tx);
    }


    private static void percent(GuiGraphics g, Font font, StatusBoard.Board b, int w) {
        // A negative value marks progress as unknown, which hides the percentage and swaps the bar
        // for a sweep.
        boolean known = b.value() >= 0;
        Component pct = MenuPaint.lit(Math.round(clamp(b.value()) * 100) + "%");
        // When the percentage shows, the title loses its width plus 6 pixels of gap.
        int room = w - PAD * 2 - (known ? font.m_92852_(pct) + 6 : 0);
        title(g, font, b.title(), PAD, 5, room);
        if (known)
            MenuPaint.text(g, font, pct, w - PAD - font.m_92852_(pct), 5, 0xFFECECEC, true);
        int rows = note(g, font, b.line(), PAD, 16, w - PAD * 2);
        int y = 26 + NOTE_ROW * (Math.max(1, rows) - 1);
        if (known) {
            bar(g, PAD, y, w - PAD * 2, b.value(), 0xFF6EE8FF, 0);
        } else {
            // Unknown progress: a quarter-width block sweeps across the bar
            float bw = w - PAD * 2;
            // t climbs from 0 to 1 every 1600 ms, moving the block's left edge from PAD to three
            // quarters along, so its right end reaches the bar's end.
            float t = (Util.m_137550_() % 1600) / 1600f;
            MenuPaint.rect(g, PAD, y, bw, 4, EMPTY);
            MenuPaint.rect(g, PAD + t * bw * 0.75F, y, bw * 0.25F, 4, 0xFF6EE8FF);
        }
    }


    /**
     * Fits the uppercased title into room and returns the x just after it, which lets a caller
     * place text beside it.
     */
    private static float title(GuiGraphics g, Font font, Component title, float x, float y, int room) {
        FormattedCharSequence t = MenuPaint.fit(font, MenuPaint.lit(title.getString().toUpperCase(Locale.ROOT)),
                Math.max(0, room));
        MenuPaint.text(g, font, t, x, y, 0xFFF5C850, true);
        return x + font.m_92724_(t);
    }

    private static int note(GuiGraphics g, Font font, Component text, float x, float y, int room) {
        List<FormattedCharSequence> rows = noteRows(font, text, room);
        for (int i = 0; i < rows.size(); i++)
            MenuPaint.text(g, font, rows.get(i), x, y + i * NOTE_ROW, GREY, false, NOTE);
        return rows.size();
    }

    /**
     * Draws one line of small grey text, cut to fit; null or empty text, or room of PAD or less,
     * draws nothing.
     */
    private static void tag(GuiGraphics g, Font font, Component text, float x, float y, float room) {
        if (text == null || text.getString().isEmpty() || room <= PAD) return;
        // Room is divided by the 0.75 scale, so 60 drawn pixels allow 80 unscaled ones.
        MenuPaint.text(g, font, MenuPaint.fit(font, MenuPaint.lit(text.getString()), (int) (room / NOTE)),
                x, y, GREY, false, NOTE);
    }

    /**
     * Returns no rows for null or empty text or room of PAD or less, so such notes add no height
     * in size.
     */
    private static List<FormattedCharSequence> noteRows(Font font, Component text, int room) {
        return text == null || text.getString().isEmpty() || room <= PAD
                ? List.of() : rows(font, MenuPaint.lit(text.getString()), (int) (room / NOTE));
    }

    private static List<FormattedCharSequence> actionRows(Font font, StatusBoard.Board b) {
        List<FormattedCharSequence> rows = rows(font, MenuPaint.inFont(b.line()),
                Math.max(PAD, WIDE - PAD * 2 - keyWidth(font, b)));
        // An empty line still yields one blank row, keeping rows.size() - 1 at zero or more in
        // size and steps.
        return rows.isEmpty() ? List.of(FormattedCharSequence.f_13691_) : rows;
    }

    // Wraps text to at most ROWS_MOST lines, ending the last one with dots when cut short
    private static List<FormattedCharSequence> rows(Font font, Component text, int room) {
        List<FormattedCharSequence> all = font.m_92923_(text, room);
        // When the text already fits in three lines it is kept, and the dots step is skipped.
        if (all.size() <= ROWS_MOST) return all;
        Component dots = Component.m_237113_("...").m_130948_(text.m_7383_());
        UiFit.Cut<FormattedCharSequence> cut = UiFit.cut(
                font.m_92923_(text, Math.max(PAD, room - font.m_92852_(dots))), ROWS_MOST);
        List<FormattedCharSequence> out = new ArrayList<>(cut.rows());
        if (cut.cut())
            out.set(out.size() - 1, FormattedCharSequence.m_13696_(out.get(out.size() - 1), dots.m_7532_()));
        return out;
    }

    private static Component keyText(StatusBoard.Board b) {
        return MenuPaint.inFont(StoryTrackerHud.keys(b.key()));
    }

    private static int keyWidth(Font font, StatusBoard.Board b) {
        // 11 is the key box's 6 pixels of padding plus a 5 pixel gap before the actions.
        return b.key().isEmpty() ? 0 : font.m_92852_(keyText(b)) + 11;
    }

    private static Component digits(StatusBoard.Board b) {
        int s = b.seconds();
        // Seconds of 60 or more read as minutes and padded seconds, e.g. 75 becomes 1:15; fewer
        // show as a bare number.
        return MenuPaint.lit(s >= 60 ? String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60) : String.valueOf(s));
    }

    private static int countText(Font font, StatusBoard.Board b) {
        // The 9 pixel left margin plus the digits' width at their draw scale plus an 8 pixel gap;
        // size and countdown both depend on it.
        return Math.round(9 + font.m_92852_(digits(b)) * (b.seconds() >= 60 ? 2F : 3F) + 8);
    }

    /**
     * Layers an empty track, a dark stretch up to the mark, the fill, a lighter top line, and last
     * a thin tick at the mark so it shows above the fill.
     */
    private static void bar(GuiGraphics g, float x, float y, float w, float value, int colour, float mark) {
        float v = clamp(value);
        MenuPaint.rect(g, x, y, w, 4, EMPTY);
        if (mark > 0)
            MenuPaint.rect(g, x, y, w * clamp(mark), 4, BELOW_MARK);
        MenuPaint.rect(g, x, y, w * v, 4, colour);
        // The top pixel row of the fill is the colour mixed 35 percent toward white.
        MenuPaint.rect(g, x, y, w * v, 1, MenuPaint.mix(colour, 0xFFFFFFFF, 0.35F));
        if (mark > 0)
            MenuPaint.rect(g, x + w * clamp(mark) - 0.35F, y - 2, 0.7F, 8, 0xFFECECEC);
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }


    /**
     * ground sets the opacity of the navy fill, clamped to 0 to 1, while the black outline one
     * pixel larger stays opaque.
     */
    private static void plate(GuiGraphics g, int w, int h, float ground) {
        hexagon(g, -1, -1, w + 2, h + 2, CUT + 1, 0xFF000000, 0xFF000000);
        int alpha = Math.round(255 * Math.max(0, Math.min(1, ground)));
        hexagon(g, 0, 0, w, h, CUT, MenuPaint.withAlpha(NAVY_TOP, alpha), MenuPaint.withAlpha(NAVY_BOTTOM, alpha));
        MenuPaint.rect(g, PAD - 6, 1.4F, Math.min(24, w * 0.22F), 1, 0xFFEE781E);
        // Bottom accent line, brightest in the middle and fading to both ends
        float run = w - CUT - (PAD - 2);
        for (int i = 0; i < 12; i++) {
            // Alpha peaks at the two middle segments and falls toward the ends: segment 5 gets 138
            // and segment 0 gets 13.
            int a = Math.round(150 * (1 - Math.abs(i - 5.5F) / 6));
            MenuPaint.rect(g, PAD - 1 + i * run / 12, h - 1.6F, run / 12 + 0.2F, 0.67F,
                    MenuPaint.withAlpha(0xFFEE781E, a));
        }
    }

    // Box with the top-right and bottom-left corners cut off by s, shaded from top to bottom
    private static void hexagon(GuiGraphics g, float x, float y, float w, float h, float s,
                                int top, int bottom) {
        // The colours at the two cut heights are shared by both quads, so the gradient runs on
        // without a seam at the diagonal.
        int cs = MenuPaint.mix(top, bottom, s / h);
        int ce = MenuPaint.mix(top, bottom, (h - s) / h);
        MenuPaint.quad(g, x, y, x + w - s, y, x + w, y + s, x, y + h - s, top, top, cs, ce);
        MenuPaint.quad(g, x, y + h - s, x + w, y + s, x + w, y + h, x + s, y + h, ce, cs, bottom, bottom);
    }
}
