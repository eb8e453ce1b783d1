/*
 * Shows one server-sent state: a title, a teacher, open and close flags, and rows, offers and
 * rules lists read by the same index. receive swaps in each new state and calls update, which
 * recolours the start button and the list, or rebuilds the widgets when the row count has changed.
 * m_7856_ builds the list, start and close buttons from DivineTrainingLayout and runs update once.
 * The selected row is kept by id, not by index, and falls back to the first row when that id is
 * gone; the panels are painted before the widgets.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.CutTooltip;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.form.DivineTrainingLayout;
import com.nornelio.dmzsparking.form.MasterTrialNet;
import com.nornelio.dmzsparking.form.MasterTrials;
import com.nornelio.dmzsparking.form.TrainingRow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The Master's list of trials: the rows on the left, the selected trial's details beside the teacher's portrait on the right.
 *  The server is asked for a fresh state every second while the screen is open. */
public final class MasterTrialScreen extends Screen {

    /**
     * Replaced whole by each receive.
     */
    private MasterTrialNet.State state;
    private int selected;
    /**
     * Counts m_86600_ calls; drives polling and the portrait's timing, and is passed to
     * detail.pending and detail.tick.
     */
    private int ticks;

    private int x, y, w, h;
    private int left;

    private final TrainingDetail detail = new TrainingDetail();
    private final MasterList list = new MasterList();
    private SlantButton start;

    private MasterTrialScreen(MasterTrialNet.State state) {
        super(state.title());
        this.state = state;
        this.selected = current(state);
    }

    /**
     * Picks the first row with status 2, otherwise the first row whose status is not 3, otherwise
     * the first row; statuses 3, 1, 2 select the third row, and an empty list gives id 0.
     */
    private static int current(MasterTrialNet.State s) {
        for (TrainingRow r : s.rows()) if (r.status() == 2) return r.id();
        for (TrainingRow r : s.rows()) if (r.status() != 3) return r.id();
        return s.rows().isEmpty() ? 0 : s.rows().get(0).id();
    }

    private static Component tr(String key, Object... args) {
        return MenuPaint.inFont(Component.m_237110_("formtrial.dmzsparking." + key, args));
    }

    private static Component lesson(String key, Object... args) {
        return MenuPaint.inFont(Component.m_237110_("training.dmzsparking." + key, args));
    }

    /** A state from the server: closes the screen, updates the open one, or opens a new one when the state asks for it. */
    public static void receive(MasterTrialNet.State next) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing happens while mc.f_91074_ is null.
        if (mc.f_91074_ == null) return;
        boolean shown = mc.f_91080_ instanceof MasterTrialScreen;
        if (next.close()) {
            // A close shuts only this screen; any other screen that is showing stays.
            if (shown) mc.m_91152_(null);
        } else if (shown) {
            MasterTrialScreen screen = (MasterTrialScreen) mc.f_91080_;
            screen.state = next;
            screen.detail.receive(next.notice());
            screen.update();
        } else if (next.open()) {
            mc.m_91152_(new MasterTrialScreen(next));
        }
    }

    private int index() {
        for (int i = 0; i < state.rows().size(); i++) if (state.rows().get(i).id() == selected) return i;
        // An unknown selected id falls back to index 0, so row() then returns the first row.
        return 0;
    }

    private TrainingRow row() {
        return state.rows().isEmpty() ? null : state.rows().get(index());
    }

    @Override
    protected void m_7856_() {
        DivineTrainingLayout layout = DivineTrainingLayout.of(this.f_96543_, this.f_96544_);
        this.x = layout.x();
        this.y = layout.y();
        this.w = layout.width();
        this.h = layout.height();
        this.left = layout.left();

        // Choosing a row stores its id and clears the detail panel before update recolours the
        // buttons.
        list.build(state.rows(), MasterTrials::group, x + 12, y + 45, left - 20, h - 54,
                b -> this.m_142416_(b),
                id -> { selected = id; detail.clear(); update(); });

        this.start = this.m_142416_(new SlantButton(layout.startX(), y + h - 29, layout.startWidth(), 19, 3,
                tr("start"), SlantButton.Look.PRIMARY, null, () -> {
            // The ask carries the selected id, unlike the -1 poll in m_86600_, and pending gets
            // the tick on which the request left.
            detail.pending(ticks);
            MasterTrialNet.ask(state.teacher(), selected);
        }).centred());
        this.m_142416_(new SlantButton(layout.closeX(), y + h - 29, layout.closeWidth(), 19, 3,
                MenuPaint.inFont(Component.m_237115_("divine.training.close")),
                SlantButton.Look.PAGE, null, this::m_7379_).centred());
        update();
    }

    private void update() {
        // Buttons pair with rows by index, so a changed count makes the list stale; in that case
        // m_232761_ is called and the rest is skipped, but only once f_96541_ is set.
        if (list.size() != state.rows().size() && f_96541_ != null) {
            m_232761_();
            return;
        }
        TrainingRow r = row();
        if (start != null) {
            boolean done = r != null && r.status() == 3;
            long missing = r == null ? 0 : r.reqs().stream().filter(q -> !q.met()).count();
            // Start is live only for a row that is not done and has no unmet requirement; two
            // unmet requirements give a DEAD button labelled with missing 2 and a tooltip naming
            // the blocker.
            boolean go = r != null && !done && missing == 0;
            start.look(go ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
            start.m_93666_(done ? lesson("need.done") : missing > 0 ? tr("missing", missing) : tr("start"));
            start.m_257544_(!go && !done && r != null ? Tooltip.m_257550_(lesson("blocked", TrainingDetail.blocker(r))) : null);
        }
        list.look(selected);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        ticks++;
        // Every 20th tick polls with id -1, so the list keeps refreshing while the screen is open.
        if (ticks % 20 == 0) MasterTrialNet.ask(state.teacher(), -1);
        detail.tick(ticks);
    }

    @Override
    public boolean m_6050_(double mx, double my, double amount) {
        // All wheel movement goes to the detail panel and is always reported as handled.
        detail.scroll(amount);
        return true;
    }

    private static int colour(int status) {
        // Status 3 is green, 2 yellow, 1 cyan, and anything else grey; the list's status bars use
        // the same map.
        return status == 3 ? 0xFF76DE5C : status == 2 ? 0xFFF5C850 : status == 1 ? 0xFF6EE8FF : 0xFF969EB0;
    }

    private void draw(GuiGraphics g, Component text, int tx, int ty, int colour, int max) {
        // The text is cut to max, with a floor of 8 pixels, and CutTooltip gets the cut line at
        // the same position.
        FormattedCharSequence line = MenuPaint.fit(f_96547_, text, Math.max(8, max));
        g.m_280649_(f_96547_, line, tx, ty, colour, false);
        CutTooltip.drawn(g, f_96547_, line, tx, ty);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD5060810);
        MenuPaint.plate(g, x, y, w, h, 238, true, x + w - 100);

        MenuPaint.slant(g, x + 1, y + 1, w - 2, 36, 4, 0xFF181E34, 0xFF0C0F1C);
        g.m_280509_(x + left, y + 43, x + left + 1, y + h - 9, 0xFF465270);
        list.draw(g, f_96547_, MasterTrialScreen::colour);

        // The detail column, beside the teacher's portrait.
        DivineTrainingLayout layout = DivineTrainingLayout.of(this.f_96543_, this.f_96544_);
        int dx = x + left + 12;
        int dw = w - left - 24;
        int portrait = layout.portrait();
        DivineTrainingScreen.portrait(g, f_96541_, state.teacher(), layout, ticks + partial, 0xFF6EE8FF);
        draw(g, MenuPaint.inFont(state.title()), x + 12, y + 8, 0xFFF5C850, w - 24);
        TrainingRow next = null;
        int done = 0;
        // done counts the status 3 rows, and next is the first unfinished row, replaced by any
        // later status 2 row; statuses 2, 1, 2 make next the third row.
        for (TrainingRow r : state.rows()) if (r.status() == 3) done++; else if (next == null || r.status() == 2) next = r;
        draw(g, next == null ? lesson("all_done") : lesson("current", Component.m_237115_(next.name())), x + 12, y + 22, 0xFF6EE8FF, w - 24);

        TrainingRow r = row();
        if (r != null) {
            draw(g, MenuPaint.inFont(Component.m_237115_(r.name())), dx, y + 47, 0xFFECECEC, dw - portrait);
            draw(g, lesson("status." + r.status()), dx, y + 62, colour(r.status()), dw - portrait);
        }

        MenuPaint.rect(g, dx, y + 89, Math.max(30, dw - portrait), 4, 0xFF465270);
        // The fill is the bar width times done over the row count, so width 120 with 1 of 3 done
        // fills 40; Math.max(1, ...) keeps an empty list from dividing by zero.
        MenuPaint.rect(g, dx, y + 89, (float) Math.max(30, dw - portrait) * done / Math.max(1, state.rows().size()), 4, 0xFF6EE8FF);

        detail.begin(f_96547_, dw - 4);
        if (r != null) {
            detail.heading(lesson("head.goal"), 0xFF6EE8FF);
            // offers and rules are read at the selected index, so each must hold an entry for
            // every row.
            detail.text(state.offers().get(index()), 0xFFCDD4E4);
            detail.requirements(r);
            // The task heading appears only when the rule text is not blank.
            if (!state.rules().get(index()).getString().isBlank()) {
                detail.heading(lesson("head.task"), 0xFF6EE8FF);
                detail.text(state.rules().get(index()), 0xFFCDD4E4);
            }
        }
        detail.draw(g, dx, layout.detailTop(), layout.detailBottom(), 0xFF6EE8FF);

        // Widgets are drawn last, over the panels.
        super.m_88315_(g, mx, my, partial);
    }
}
