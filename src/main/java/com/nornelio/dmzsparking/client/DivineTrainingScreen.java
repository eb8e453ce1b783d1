/*
 * Shows a training menu whose contents and open or closed state come from server states, plus a
 * small HUD for the exercise in progress. Every state goes through receive. It stores the state as
 * the static live state with the player's tick at receipt and any non-blank notice. It then opens
 * a new screen, updates the one on show, or closes it. While open, the screen sends a sync request
 * every 20 ticks. It also splits the rows into teacher tabs and rebuilds its buttons whenever the
 * row count on the current tab changes. The nested Hud reads the same static fields to draw the
 * overlay when no screen is open.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.CutTooltip;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.form.DivineTrainingLayout;
import com.nornelio.dmzsparking.form.DivineTrainingNet;
import com.nornelio.dmzsparking.form.DivineTrainingRules;
import com.nornelio.dmzsparking.form.MasterTabs;
import com.nornelio.dmzsparking.form.TrainingRow;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * The divine training hall: the lesson list grouped by teacher tab, the selected lesson's detail, and an
 * on-screen HUD for the exercise in progress. Whether it is open is decided by the server through
 * {@code state.open()}; each received state replaces what is on show.
 */
public final class DivineTrainingScreen extends Screen {

    private static final int CARD = -15196620, RAIL = -15986916, ACTIVE_LABEL = -1250068,
            LABEL = -6906192, DETAIL = -3287836, ACCENT = -669616, READY = -9508609,
            DONE = -8987044, FAULT = -9508609, EMPTY_BAR = -12168592;
    /**
     * Portraits at least this wide use a base model scale of 52 rather than 38.
     */
    private static final int NARROW_PORTRAIT = 72;
    private static final int LIVE_BAR = -12168592;
    private static final int HUD_HEIGHT = 52;
    /**
     * A received state counts as a running exercise only for 80 ticks after receipt. Both
     * exercising and the HUD apply this window.
     */
    private static final int ACTIVE_WINDOW = 80, MARGIN = 12, HEADING_TOP = 8, STATUS_TOP = 22, PROGRESS_BAR_Y = 89;
    private static final int HF = 4, HF_LINE = 10;
    private static final float SIGIL = 5F;

    /**
     * These fields are shared by receive and the HUD. A notice stays on the HUD for 100 ticks
     * after noticeAt, and receivedAt is the player's tick counter at the last receive.
     */
    private static Component notice = Component.m_237119_();
    private static int receivedAt;
    private static int noticeAt;

    /**
     * Receive swaps this in place while the screen is open, so each frame draws the newest state.
     */
    private DivineTrainingNet.State state;
    private int selected;
    private int ticks;
    private final TrainingDetail detail = new TrainingDetail();
    private int x, y, w, h, left;
    private SlantButton start, pause;
    private final MasterList list = new MasterList();

    private int tab;

    private DivineTrainingScreen(DivineTrainingNet.State state) {
        super(tr("title"));
        this.state = state;
        // Prefers the server's active lesson, then the first in-progress row, then the first row,
        // then 0. The tab follows from the chosen lesson.
        this.selected = state.active() >= 0 ? state.active() : current(state);
        this.tab = MasterTabs.whis(selected);
    }

    /**
     * Keeps the server's row order and only the rows whose teacher tab matches the current tab.
     */
    private List<TrainingRow> shown() {
        return state.rows().stream().filter(r -> MasterTabs.whis(r.id()) == tab).toList();
    }

    /** The lesson in progress, else the first lesson. */
    private static int current(DivineTrainingNet.State s) {
        for (TrainingRow r : s.rows()) if (r.status() == 2) return r.id();
        return s.rows().isEmpty() ? 0 : s.rows().get(0).id();
    }

    private static Component tr(String key, Object... args) {
        return MenuPaint.inFont(Component.m_237110_("divine.training." + key, args));
    }

    private static Component lesson(String key, Object... args) {
        return MenuPaint.inFont(Component.m_237110_("training.dmzsparking." + key, args));
    }


    /**
     * With live cleared, the HUD draws nothing and exercising returns false until the next
     * receive.
     */
    public static void hideOverlay() { live = null; notice = Component.m_237119_(); }

    public static boolean exercising() {
        Minecraft mc = Minecraft.m_91087_();
        // The age is measured from receipt. For example, a state received at tick 1000 counts at
        // 1079 but not at 1080. A negative age, when the counter is below the stored tick, also
        // counts as not exercising.
        if (mc.f_91074_ == null || live == null || live.active() < 0) return false;
        int age = mc.f_91074_.f_19797_ - receivedAt;
        return age >= 0 && age < ACTIVE_WINDOW;
    }

    /** Replace the list or close; {@code next.open()} decides which.  Also how the on-screen HUD stays fresh. */
    private static DivineTrainingNet.State live;
    public static void receive(DivineTrainingNet.State next) {
        Minecraft mc = Minecraft.m_91087_();
        // With no player the state is dropped entirely and is not even stored as live.
        if (mc.f_91074_ == null) return;
        live = next;
        receivedAt = mc.f_91074_.f_19797_;
        // A blank notice leaves the previous one and its timer untouched, so an old message can
        // still finish its 100 ticks.
        if (!next.notice().getString().isBlank()) {
            notice = next.notice();
            noticeAt = receivedAt;
        }
        // An open state hides the career overlay, then either updates this screen in place or
        // replaces whatever screen is shown.
        if (next.open()) {
            DestroyerCareerScreen.hideOverlay();
            if (mc.f_91080_ instanceof DivineTrainingScreen shown) {
                shown.state = next;
                shown.detail.receive(next.notice());
                shown.updateButton();
                } else {
                    mc.m_91152_(new DivineTrainingScreen(next));
                }
            } else if (mc.f_91080_ instanceof DivineTrainingScreen shown) {
                // A closing state keeps the screen only if both the shown and the new state have
                // an active exercise. Otherwise the screen is closed. Any other screen is left
                // alone.
                if (shown.state.active() >= 0 && next.active() >= 0) {
                    shown.state = next;
                    shown.detail.receive(next.notice());
                    shown.updateButton();
                } else {
                    mc.m_91152_(null);
                }
            }
        }

    private TrainingRow row() {
        for (TrainingRow r : state.rows()) if (r.id() == selected) return r;
        // Falls back to the first row when the selection is not among the rows, and gives null
        // only for an empty list, so callers must check for null.
        return state.rows().isEmpty() ? null : state.rows().get(0);
    }

    @Override
    protected void m_7856_() {
        // The layout is recomputed on each init, so a resize picks up new geometry.
        DivineTrainingLayout layout = DivineTrainingLayout.of(f_96543_, f_96544_);
        x = layout.x();
        y = layout.y();
        w = layout.width();
        h = layout.height();
        left = layout.left();
        List<TrainingRow> shown = shown();
        // The tab buttons share the list width with 2-pixel gaps. For example, with left 200 and
        // four tabs, each is (200 - 20 - 6) / 4 = 43 wide.
        int size = (left - 20 - 2 * (MasterTabs.WHIS.length - 1)) / MasterTabs.WHIS.length;
        for (int i = 0; i < MasterTabs.WHIS.length; i++) {
            int t = MasterTabs.WHIS[i];
            m_142416_(new SlantButton(x + MARGIN + i * (size + 2), y + 42, size, 14, 2,
                    MenuPaint.inFont(Component.m_237115_(MasterTabs.key(t))),
                    t == tab ? SlantButton.Look.PRIMARY : SlantButton.Look.PAGE, null,
                    () -> pick(t)).centred().scale(0.75F));
        }
        // Picking a row only reselects, clears the detail and restyles the buttons. It does not
        // rebuild the widgets.
        list.build(shown, MasterTabs::whisGroup, x + MARGIN, y + 60,
                left - 20, h - 69,
                b -> m_142416_(b), id -> { selected = id; detail.clear(); updateButton(); });
        start = m_142416_(new SlantButton(layout.startX(), y + h - 29, layout.startWidth(), 19, 3,
                tr("start"), SlantButton.Look.PRIMARY, null, () -> ask(selected)).centred());
        m_142416_(new SlantButton(layout.closeX(), y + h - 29, layout.closeWidth(), 19, 3,
                tr("close"), SlantButton.Look.PAGE, null, this::m_7379_).centred());
        pause = m_142416_(new SlantButton(x + w - 98, y + 8, 86, 18, 3,
                tr("pause"), SlantButton.Look.PAGE, null, () -> ask(-2)).centred());
        // This runs last so that start and pause already exist when their looks are set.
        updateButton();
    }

    /** Switch tab, selecting the lesson in progress there, else its first lesson. */
    private void pick(int t) {
        tab = t;
        List<TrainingRow> shown = shown();
        // Takes the tab's in-progress lesson, else its first lesson. An empty tab keeps the old
        // selection. The rebuild then restyles the tab buttons and refills the list.
        selected = shown.stream().filter(r -> r.status() == 2).findFirst().or(() -> shown.stream().findFirst())
                .map(TrainingRow::id).orElse(selected);
        detail.clear();
        m_232761_();
    }

    // -1 is the periodic sync request, which shows no pending feedback.
    private void ask(int module) {
        // Records the tick of an explicit request, both start and pause, so the detail can time
        // its pending feedback.
        if (module != -1) detail.pending(ticks);
        DivineTrainingNet.ask(state.teacher(), state.token(), module);
    }

    /** Whether the start button may send this lesson. */
    private boolean startable(TrainingRow r) {
            // Never startable: no row, status 0, or id 200. Ids 5 and 100 and up cannot be
            // repeated once status is 3, and id 4 also needs formReady.
            if (r == null || r.status() == 0 || r.id() == 200) return false;
        if ((r.id() == 5 || r.id() >= 100) && r.status() == 3) return false;
        return r.id() != 4 || state.formReady();
    }

    private void updateButton() {
        // When a new state changes the row count on this tab, the widgets are rebuilt. Init then
        // calls this again with a matching list. The check waits until the screen has been
        // initialised.
        if (list.size() != shown().size() && f_96541_ != null) { m_232761_(); return; }
        TrainingRow r = row();
        if (start != null) {
            // Reasons are checked in order: a running exercise, id 200, the detail blocker, a
            // finished one-shot lesson, then a general lock. A null reason gives the primary look
            // and no tooltip.
            Component why = state.active() >= 0 ? lesson("blocked.running") : r != null && r.id() == 200 ? lesson("rose.no_teacher")
                    : TrainingDetail.blocker(r) != null ? TrainingDetail.blocker(r)
                    : r != null && r.status() == 3 && (r.id() == 5 || r.id() >= 100) ? lesson("need.done")
                    : startable(r) ? null : tr("locked");
            start.look(why == null
                    ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
            start.m_257544_(why == null ? null : Tooltip.m_257550_(lesson("blocked", why)));
            // Id 11 gets its own label. A finished lesson reads as practice, and anything else as
            // start.
            start.m_93666_(r != null && r.id() == 11 ? lesson("errand.give")
                    : tr(r != null && r.status() == 3 ? "practice" : "start"));
        }
        // The pause button sends module -2 and is visible only while an exercise runs.
        if (pause != null) pause.f_93624_ = state.active() >= 0;
        list.look(selected);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        // The counter also paces the detail pane and animates the portrait.
        if (++ticks % 20 == 0) ask(-1);
        detail.tick(ticks);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        detail.scroll(delta);
        return true;
    }

    private static int colour(int status) {
        // Status 3 is done, 2 in progress, 1 or 4 fault, and anything else the plain label colour.
        return status == 3 ? DONE : status == 2 ? ACCENT : status == 1 || status == 4 ? FAULT : LABEL;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        g.m_280509_(0, 0, f_96543_, f_96544_, -721025008);
        MenuPaint.plate(g, x, y, w, h, 238, true, x + w - 100);
        MenuPaint.slant(g, x + 1, y + 1, w - 2, 36, 4, CARD, RAIL);
        g.m_280509_(x + left, y + 43, x + left + 1, y + h - 9, EMPTY_BAR);
        list.draw(g, f_96547_, DivineTrainingScreen::colour);

        // Detail.
        int dx = x + left + MARGIN, dw = w - left - MARGIN * 2;
        DivineTrainingLayout layout = DivineTrainingLayout.of(f_96543_, f_96544_);
        int portrait = layout.portrait();

        portrait(g, f_96541_, state.teacher(), layout, ticks + partial, READY);
        // While an exercise runs, the heading leaves 124 pixels rather than 24 for the pause
        // button.
        draw(g, tr("title"), x + MARGIN, y + HEADING_TOP, ACCENT, w - (state.active() >= 0 ? 124 : 24));
        Component passive = state.innate() ? tr("innate")
                : state.divine() ? tr("learned") : tr("not_learned");
        draw(g, passive, x + MARGIN, y + STATUS_TOP, state.divine() ? DONE : DETAIL, w / 2 - 16);
        // Searches all rows, not just the current tab, so the status line names the in-progress
        // lesson wherever it is.
        TrainingRow next = state.rows().stream().filter(q -> q.status() == 2).findFirst().orElse(null);
        draw(g, next == null ? lesson("all_done") : lesson("current", Component.m_237115_(next.name())),
                x + w / 2, y + STATUS_TOP, READY, w / 2 - 16);

        TrainingRow r = row();
        if (r != null) {
            draw(g, MenuPaint.inFont(Component.m_237115_(r.name())), dx, y + 47, ACTIVE_LABEL, dw - portrait);
            draw(g, lesson("status." + r.status()), dx, y + 62, colour(r.status()), dw - portrait);
            draw(g, lesson(r.bestKey(), r.best()), dx, y + 76, LABEL, dw - portrait);
        }
        int done = (int) state.rows().stream().filter(row -> row.status() == 3).count();
        MenuPaint.rect(g, dx, y + PROGRESS_BAR_Y, Math.max(30, dw - portrait), 4, EMPTY_BAR);
        // The bar is filled by the share of finished rows. For example, 3 of 12 done on a 120-wide
        // bar fills 30 pixels. The divisor of at least 1 covers an empty list.
        MenuPaint.rect(g, dx, y + PROGRESS_BAR_Y, Math.max(30, dw - portrait) * done / (float) Math.max(1, state.rows().size()), 4, READY);
        int detailWidth = dw - 4;
        detail.begin(f_96547_, detailWidth);
        // The detail content is restarted by begin and refilled on every frame.
        if (state.active() >= 0) detail.text(state.live(), ACTIVE_LABEL);
        if (r != null) {
            detail.heading(r.need(), READY);
            // The notice appears here only when the detail is not already showing it as feedback.
            if (!detail.isFeedback(state.notice())) detail.heading(state.notice(), DETAIL);
            detail.requirements(r);
            if (r.id() == 4) detail.heading(state.form(), ACTIVE_LABEL);
            // Ids 100 and up map to UI pages with 100 removed, so 103 reads desc.ui.3.
            if (r.id() == 200) detail.description("desc.whis.rose", READY);
            else if (r.id() >= 100) detail.description("desc.ui." + (r.id() - 100), READY);
            else detail.description("desc.whis." + DivineTrainingRules.key(r.id()), READY, DivineTrainingRules.pageArgs(r.id()));
            // These lessons also show the two key bindings they rely on.
            if (r.id() == 0 || r.id() == 1 || r.id() == 8 || r.id() == 9 || r.id() == 10)
                detail.heading(tr("keys", Component.m_237117_("key.dragonminez.ki_charge"),
                        Component.m_237117_("key.dragonminez.lower_release")), LABEL);
        }

        detail.draw(g, dx, layout.detailTop(), layout.detailBottom(), READY);
        super.m_88315_(g, mx, my, partial);
    }

    /** Draws the teacher facing the viewer over a sigil, beside the detail pane. */
    static void portrait(GuiGraphics g, Minecraft mc, int teacherId, DivineTrainingLayout layout, float time, int accent) {
        // Draws nothing without portrait room, a world, or a living entity for the teacher id.
        int portrait = layout.portrait(), x = layout.x(), y = layout.y(), w = layout.width(); if (portrait <= 0 || mc == null || mc.f_91073_ == null) return;
        if (!(mc.f_91073_.m_6815_(teacherId) instanceof LivingEntity whis)) return;
        int foot = layout.portraitFoot();
        MenuPaint.sigil(g, x + w - MARGIN - portrait / 2F, foot - 27, Math.max(16F, portrait / 2F - SIGIL), accent, time);
        // The scale shrinks for taller models, with the height floored at 0.5. A 1.8-tall teacher
        // in a wide layout gets 52 / 1.8 = 28.
        int scale = Math.max(8, (int) ((portrait >= NARROW_PORTRAIT ? 52 : 38) / Math.max(0.5F, whis.m_20206_())));
        float body = whis.f_20883_, yaw = whis.m_146908_(), pitch = whis.m_146909_(), head = whis.f_20885_, headO = whis.f_20886_;
        // These five angles face the model toward the viewer. They are restored after drawing so
        // the entity in the world is left unchanged.
        whis.f_20883_ = 180F; whis.m_146922_(180F); whis.m_146926_(0F); whis.f_20885_ = 180F; whis.f_20886_ = 180F;
        g.m_280588_(x + w - MARGIN - portrait, y + 38, x + w - HF - HF, foot + HF);
        InventoryScreen.m_280432_(g, x + w - MARGIN - portrait / 2, foot, scale,
                new Quaternionf().rotateZ((float) Math.PI), null, whis);
        g.m_280618_();
        whis.f_20883_ = body; whis.m_146922_(yaw); whis.m_146926_(pitch); whis.f_20885_ = head; whis.f_20886_ = headO;
    }

    private void draw(GuiGraphics g, Component text, int x, int y, int colour, int max) {
        // The text is cut to the given width, with at least 8 pixels allowed.
        FormattedCharSequence line = MenuPaint.fit(f_96547_, text, Math.max(8, max));
        g.m_280649_(f_96547_, line, x, y, colour, false);
        CutTooltip.drawn(g, f_96547_, line, x, y);
    }

    /** Clears the overlay on logout and draws the exercise HUD while no screen is open. */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Hud {

        /** Drops the training overlay when leaving the world. */
        @SubscribeEvent
        public static void leave(ClientPlayerNetworkEvent.LoggingOut e) {
            live = null;
            notice = Component.m_237119_();
        }

        @SubscribeEvent
        public static void renderDivineTraining(RenderGuiEvent.Post e) {
            Minecraft mc = Minecraft.m_91087_();
            // The HUD is drawn only when no screen is open, so it never overlaps this menu.
            if (mc.f_91074_ == null || mc.f_91080_ != null || live == null) return;

            int age = mc.f_91074_.f_19797_ - receivedAt;
            boolean active = live.active() >= 0 && age >= 0 && age < ACTIVE_WINDOW;
            int noticeAge = mc.f_91074_.f_19797_ - noticeAt;
            boolean message = !notice.getString().isBlank() && noticeAge >= 0
                    && noticeAge < 100;
            if (!active && !message) return;

            GuiGraphics g = e.getGuiGraphics();
            // The panel is up to 280 wide, kept 24 pixels narrower than the window, and sits 94
            // pixels above the bottom.
            int w = Math.min(280, mc.m_91268_().m_85445_() - 24);
            int y = mc.m_91268_().m_85446_() - 94;
            MenuPaint.panel(g, MARGIN, y, w, HUD_HEIGHT, 4, CARD, RAIL, READY, 0.6F);
            Component heading = active
                    ? MenuPaint.inFont(Component.m_237115_("training.dmzsparking.whis."
                            + DivineTrainingRules.key(live.active())))
                    : tr("notification");
            g.m_280649_(mc.f_91062_, MenuPaint.fit(mc.f_91062_, heading, w - 18),
                    21, y + 7, ACCENT, false);
            // Lessons 4 and 5 show counters. Others show the live text when it is not blank, and
            // otherwise the notice.
            Component detail = active && (live.active() == 4 || live.active() == 5)
                    ? tr("performance", live.done(), live.total(), live.target(), 15,
                            live.errors())
                    : active && !live.live().getString().isBlank() ? live.live() : notice;
            int dy = y + 21;
            for (FormattedCharSequence line : MenuPaint.wrap(mc.f_91062_, MenuPaint.inFont(detail), w - 18)) {
                // Text starts at y + 21 and stops past y + 37, so at most two lines fit: y + 21
                // and y + 31.
                if (dy > y + 37) break;
                g.m_280649_(mc.f_91062_, line, 21, dy, ACTIVE_LABEL, false);
                dy += HF_LINE;
            }
            // The fill is clamped to the full bar, so a done count above the total draws a full
            // bar.
            if (active && live.total() > 0) {
                MenuPaint.rect(g, 20, y + 45, w - MASK_HEIGHT, 2, LIVE_BAR);
                MenuPaint.rect(g, 20, y + 45,
                        (w - MASK_HEIGHT) * Math.min(1F, live.done() / (float) Math.max(1, live.total())), 2, READY);
            }
        }
    }

    private static final int MASK_HEIGHT = 16;
}
