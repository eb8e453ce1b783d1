package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.form.TrainingRow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Lays out and scrolls the training pane's text, and shows the answer to the last line said, or a
 * refusal when none came. */
final class TrainingDetail {

    /** Room left for a requirement's mark. */
    private static final int INDENT = 10;

    private record Line(FormattedCharSequence text, int colour, FormattedCharSequence mark, boolean gap) {}

    private final List<Line> lines = new ArrayList<>();
    private Font font;
    private int width;
    private int scroll;
    /**
     * -1 means nothing is pending. A tick of 0 or more marks when the line was said.
     */
    private int pendingAt = -1;
    /** The teacher's answer to the last thing said to him, or blank at the start. Whether it turned the command down
        is a property of the answer itself. */
    private Component feedback = Component.m_237119_();

    /** The translated training string, already in the menu font. */
    static Component lesson(String key, Object... args) {
        return MenuPaint.inFont(Component.m_237110_("training.dmzsparking." + key, args));
    }

    /** The first unmet requirement's text of a row, or null when nothing stands in the way. */
    static Component blocker(TrainingRow row) {
        if (row != null) {
            for (TrainingRow.Req req : row.reqs()) {
                if (!req.met()) return req.text();
            }
        }
        return null;
    }

    /** A line was said at this tick; waits for the answer. */
    void pending(int tick) { pendingAt = tick; }

    /** Any non-blank chat line arriving while a line is pending is taken as the teacher's reply. */
    void receive(Component notice) {
        // Blank lines are ignored so they do not use up the wait. Only the first non-blank line
        // while pending is kept.
        if (pendingAt >= 0 && !notice.getString().isBlank()) {
            feedback = notice;
            pendingAt = -1;
        }
    }

    /** A pending line that was never answered is one the teacher did not deliver. */
    void tick(int tick) {
        // The wait is 40 ticks, two seconds at 20 ticks per second. An answer at exactly 40 ticks
        // is still accepted.
        if (pendingAt >= 0 && tick - pendingAt > 40) {
            feedback = TrainingRow.refusal(lesson("feedback.no_answer"));
            pendingAt = -1;
        }
    }

    /** Drops the answer, any pending line and the scroll position. */
    void clear() {
        feedback = Component.m_237119_();
        pendingAt = -1;
        scroll = 0;
    }

    /** Whether a message in the chat is the answer the pane shows right now. */
    boolean isFeedback(Component notice) {
        // A blank answer never matches, so an empty chat line is never taken for the shown answer.
        return !feedback.getString().isBlank() && feedback.equals(notice);
    }

    /** The wheel moves the pane back and forth. */
    void scroll(double amount) {
        // amount is cast to int before doubling, so a fractional wheel step of under 1 does
        // nothing. Only the floor at 0 is kept here. draw() applies the upper bound.
        scroll = Math.max(0, scroll - (int) amount * 2);
    }

    void begin(Font font, int width) {
        this.font = font;
        // Wrapping is never asked to fit less than 30 pixels.
        this.width = Math.max(30, width);
        lines.clear();
    }

    void text(Component c, int colour) { add(c, colour, false); }

    void heading(Component c, int colour) { add(c, colour, true); }

    private void add(Component c, int colour, boolean gap) {
        if (c == null || c.getString().isBlank()) return;
        for (FormattedCharSequence l : MenuPaint.wrap(font, MenuPaint.inFont(c), width)) {
            lines.add(new Line(l, colour, null, gap));
            // Only the first wrapped line of a heading carries the extra gap above it.
            gap = false;
        }
    }

    /** The row's status word and its best value. */
    void head(TrainingRow r, int stateColour) {
        text(lesson("status." + r.status()), stateColour);
        text(lesson(r.bestKey(), r.best()), 0xFF969EB0);
    }

    /** What the player has to meet, unmet first, each marked with a tick or a cross. */
    void requirements(TrainingRow r) {
        if (r.reqs().isEmpty()) return;
        heading(lesson("head.requirements"), 0xFF969EB0);
        List<TrainingRow.Req> order = new ArrayList<>(r.reqs());
        // false sorts before true, so unmet comes first. List.sort is stable, so each group keeps
        // the row's order.
        order.sort((a, b) -> Boolean.compare(a.met(), b.met()));
        for (TrainingRow.Req q : order) {
            int colour = q.met() ? 0xFF76DE5C : 0xFFFF6054;
            FormattedCharSequence mark = MenuPaint.inFont(
                    Component.m_237113_(q.met() ? "\u2714" : "\u2718")).m_7532_();
            for (FormattedCharSequence l : MenuPaint.wrap(font, MenuPaint.inFont(q.text()), width - INDENT)) {
                lines.add(new Line(l, colour, mark, false));
                // Only the first wrapped line shows the tick or cross. Later lines keep a non-null
                // mark, so they stay indented by INDENT.
                mark = FormattedCharSequence.f_13691_;
            }
        }
    }

    /** The contract of a lesson: goal, then task, then the fail rule, each its own block as
     * {@code <key>.goal/.task/.fail} in the lang file; without a goal, the key's own text. */
    void description(String key, int accent, Object... args) {
        // Without a .goal key the whole key is one heading. A .task or .fail on its own is then
        // never shown.
        if (!I18n.m_118936_("training.dmzsparking." + key + ".goal")) {
            heading(lesson(key, args), 0xFFCDD4E4);
            return;
        }
        for (String part : new String[]{"goal", "task", "fail"}) {
            if (I18n.m_118936_("training.dmzsparking." + key + "." + part)) {
                heading(lesson("head." + part), accent);
                text(lesson(key + "." + part, args), 0xFFCDD4E4);
            }
        }
    }

    void draw(GuiGraphics g, int x, int top, int bottom, int accent) {
        List<FormattedCharSequence> answer = feedback.getString().isBlank()
                ? List.of() : MenuPaint.wrap(font, MenuPaint.inFont(feedback), width);
        // At most two answer lines are shown, 10 pixels each, plus a 3 pixel gap above them.
        int shown = Math.min(2, answer.size());
        int end = bottom - (shown > 0 ? shown * 10 + 3 : 0);
        int need = 0;
        for (Line l : lines) need += l.gap() ? 14 : 10;
        int max = 0;
        // max is how many lines must be dropped from the top for the rest to fit. A gap line
        // counts 14: its 10 plus the 4 added before it.
        while (max < lines.size() && need > end - top) {
            need -= lines.get(max).gap() ? 14 : 10;
            max++;
        }
        // scroll() has no upper bound, so the scroll is held here at the furthest useful line.
        scroll = Math.min(scroll, max);

        g.m_280588_(x, top, x + width, end);
        int y = top;
        for (int i = scroll; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (l.gap() && i > scroll) y += 4;
            // A line needs 9 pixels of height to be drawn whole.
            if (y + 9 > end) break;
            if (l.mark() != null) g.m_280649_(font, l.mark(), x, y, l.colour(), false);
            g.m_280649_(font, l.text(), x + (l.mark() != null ? INDENT : 0), y, l.colour(), false);
            y += 10;
        }
        g.m_280618_();
        if (max > 0) {
            MenuPaint.rect(g, x + width + 2, top, 2, Math.max(3, end - top), 0xFF465270);
            // The thumb travels over the track less its 8 pixel height. Example: track 108, max 5,
            // scroll 5 puts it at top + 100.
            MenuPaint.rect(g, x + width + 2, top + (float) (scroll * Math.max(0, end - top - 8)) / max, 2, 8, accent);
        }
        // The answer is red when it is a refusal, otherwise green.
        int colour = TrainingRow.refused(feedback) ? 0xFFFF6054 : 0xFF76DE5C;
        for (int i = 0; i < shown; i++) {
            g.m_280649_(font, answer.get(i), x, end + 3 + i * 10, colour, false);
        }
    }
}
