/*
 * Turns rows into headings and buttons laid out downward from a given spot. It keeps the rows so
 * that index i of buttons matches index i of rows until the next build. look and draw do nothing
 * before build has run, and both loop only up to the shorter of the two lists. The screen supplies
 * the add callback that registers each button and the colour callback used for the status bars.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.form.TrainingRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The left page of the Master's list: group headings and one slanted button per row.
 *  The screen owns the buttons - they live in its widget collection - this only places them and paints the status marks beside them. */
final class MasterList {

    /**
     * A heading's top y and its text, saved by build for draw.
     */
    private record Head(int y, Component text) {}

    private final List<SlantButton> buttons = new ArrayList<>();
    private final List<Head> heads = new ArrayList<>();
    /**
     * Same order as buttons; look and draw read each row's id and status by index.
     */
    private List<TrainingRow> rows = List.of();
    private int x;
    private int width;

    int size() {
        return buttons.size();
    }

    void build(List<TrainingRow> shown, IntFunction<String> group, int x, int top, int width, int room,
               UnaryOperator<SlantButton> add, IntConsumer pick) {
        buttons.clear();
        heads.clear();
        this.rows = shown;
        this.x = x;
        this.width = width;

        // Group headings take eleven pixels each; the buttons share what is left, between 12 and 20 pixels a row.
        long groups = shown.stream().map(row -> group.apply(row.id())).filter(Objects::nonNull).distinct().count();
        // With room 200, two groups and ten rows, each row gets (200 - 22) / 10 = 17 pixels;
        // twenty rows would give 8, raised to 12, so the list can run past room.
        int step = Math.max(12, Math.min(20, (room - (int) groups * 11) / Math.max(1, shown.size())));
        String last = null;
        int y = top;
        for (TrainingRow r : shown) {
            String g = group.apply(r.id());
            // A null group adds no heading and leaves last unchanged, so the rows after it that
            // are still in the same group get no second heading.
            if (g != null && !g.equals(last)) {
                heads.add(new Head(y, MenuPaint.inFont(Component.m_237115_(g))));
                y += 11;
                last = g;
            }
            int id = r.id();
            // Each button is step - 3 high, leaving a 3-pixel gap; id is copied into a local so
            // the click reports this row's id.
            buttons.add(add.apply(new SlantButton(x, y, width, step - 3, 3, MenuPaint.inFont(Component.m_237115_(r.name())),
                    SlantButton.Look.PAGE, null, () -> pick.accept(id))));
            y += step;
        }
    }

    void look(int selected) {
        for (int i = 0; i < buttons.size() && i < rows.size(); i++) {
            // Only the button whose row id equals selected gets the chosen look, so an id not in
            // the list leaves every button plain.
            buttons.get(i).look(rows.get(i).id() == selected ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
        }
    }

    void draw(GuiGraphics g, Font font, IntUnaryOperator colour) {
        for (Head h : heads) {
            g.m_280649_(font, MenuPaint.fit(font, h.text(), width), x - 3, h.y() + 1, 0xFF969EB0, false);
        }
        for (int i = 0; i < buttons.size() && i < rows.size(); i++) {
            SlantButton b = buttons.get(i);
            int status = rows.get(i).status();
            // A 3-wide bar to the left of each button, 6 pixels shorter than the button but at
            // least 4 high, in the callback's colour for the row's status.
            MenuPaint.rect(g, x - 6, b.m_252907_() + 3, 3, Math.max(4, b.m_93694_() - 6), colour.applyAsInt(status));
            // Status 3 gets a green tick, status 0 a grey cross, and any other status no mark; the
            // mark sits 11 pixels in from the right edge, centred for an 8-pixel glyph.
            if (status == 3 || status == 0) {
                g.m_280614_(font, MenuPaint.inFont(Component.m_237113_(status == 3 ? "\u2714" : "\u2718")),
                        x + width - 11, b.m_252907_() + (b.m_93694_() - 8) / 2, status == 3 ? 0xFF76DE5C : 0xFF969EB0, false);
            }
        }
    }
}
