/*
 * Gives every menu page the same lifecycle on top of the base menu screen. Init clears the placed
 * widgets, builds the base and then the page, and records a signature; each tick compares a fresh
 * signature and rebuilds the widgets when it changed. Widgets registered through left, right, top
 * or fixed keep the position they were built at, and every frame they are moved to that position
 * plus the slide offset of their panel. Rendering converts the mouse into UI coordinates, draws
 * the backdrop at full screen size, and draws the page inside the UI scale. When the menu timers
 * are on, init, build steps and frames are timed.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public abstract class SparkingScreen extends BaseMenuScreen {

    /**
     * LEFT and RIGHT follow the horizontal slide of their panel, TOP follows the vertical slide,
     * and FIXED never moves.
     */
    private enum Column { LEFT, RIGHT, TOP, FIXED }

    /**
     * The x and y are where the widget stood when it was placed, so offsets are always applied to
     * that position and never pile up.
     */
    private record Placed(AbstractWidget widget, Column column, int x, int y) {
    }

    private final SparkingMenu.Page page;
    private final List<Placed> placed = new ArrayList<>();
    /**
     * The signature at the last build; ticks compare against it to decide whether to rebuild.
     */
    private Object seen;
    protected final MenuTempo tempo;
    /**
     * False only during the first init, so the timer can tell a first build from a rebuild.
     */
    private boolean built;

    protected SparkingScreen(SparkingMenu.Page page) {
        super(MenuBar.pageLabel(page));
        this.page = page;
        // Null when the timers are off; every timing path checks for null first.
        this.tempo = MenuTempo.ON ? new MenuTempo(page.name()) : null;
    }

    public SparkingMenu.Page page() {
        return page;
    }

    @Override
    protected void m_7856_() {
        long started = tempo == null ? 0L : System.nanoTime();
        // A rebuild runs init again, so the old entries must go or they would be moved alongside
        // the new widgets.
        placed.clear();
        super.m_7856_();
        initPage();
        if (wantsSnapshot()) MenuClientState.keepFresh();
        // Recorded after the page is built, so the next tick does not see a change and rebuild
        // straight away.
        seen = signature();
        if (tempo != null) tempo.init(System.nanoTime() - started, built);
        built = true;
    }

    @Override
    public void m_7861_() {
        if (tempo != null) tempo.report();
        super.m_7861_();
    }

    /** Times one step of building the page when the menu timers are on. */
    protected final <T> T timed(String step, Supplier<T> work) {
        // Without timers the work runs directly, with no clock reads.
        if (tempo == null) return work.get();
        long started = System.nanoTime();
        try {
            return work.get();
        } finally {
            tempo.step(step, System.nanoTime() - started);
        }
    }

    /** Times one step of building the page when the menu timers are on. */
    protected final void timed(String step, Runnable work) {
        // Wraps the runnable as a supplier that returns null, so both overloads share one timing
        // path.
        timed(step, () -> {
            work.run();
            return null;
        });
    }

    /** Adds the menu bar's widgets. */
    protected void initNavigationButtons() {
        for (AbstractWidget widget : MenuBar.widgets(this, getUiWidth(), getUiHeight(), this::switchMenu)) {
            // Added directly rather than through place, so the bar's widgets do not slide with the
            // panels.
            m_142416_(widget);
        }
    }

    /** Builds the page's buttons. They follow the panels as they slide, and they are rebuilt when the page's {@link #signature} changes. */
    protected abstract void initPage();

    protected abstract void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** Asks {@link MenuClientState} for a fresh snapshot while the screen is open. */
    protected boolean wantsSnapshot() {
        return false;
    }

    /**
     * What the page is built from; when it changes, the widgets are rebuilt.
     * By default the snapshot version.
     */
    protected Object signature() {
        return MenuClientState.version();
    }

    /** Keeps the snapshot fresh, rebuilds on a changed signature, then ticks the page. */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (wantsSnapshot()) MenuClientState.keepFresh();
        Object now = signature();
        // Objects.equals lets a page return null as its signature without failing.
        if (!Objects.equals(now, seen)) {
            seen = now;
            rebuildWidgetsWithoutTransition();
        }
        tickPage();
    }

    /** Animation that moves every tick. */
    protected void tickPage() {
    }

    protected <T extends AbstractWidget> T left(T widget) {
        return place(widget, Column.LEFT);
    }

    protected <T extends AbstractWidget> T right(T widget) {
        return place(widget, Column.RIGHT);
    }

    protected <T extends AbstractWidget> T top(T widget) {
        return place(widget, Column.TOP);
    }

    protected <T extends AbstractWidget> T fixed(T widget) {
        return place(widget, Column.FIXED);
    }

    private <T extends AbstractWidget> T place(T widget, Column column) {
        // The position is captured here, so a widget must already be at its built position when it
        // is placed.
        placed.add(new Placed(widget, column, widget.m_252754_(), widget.m_252907_()));
        m_142416_(widget);
        return widget;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (tempo == null) {
            renderMenu(g, mouseX, mouseY, partialTick);
            return;
        }
        long started = System.nanoTime();
        tempo.frameStart();
        renderMenu(g, mouseX, mouseY, partialTick);
        tempo.frameEnd(System.nanoTime() - started);
    }

    private void renderMenu(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The mouse is converted and rounded into UI coordinates so that hover tests in the page
        // and in the widgets match the scaled layout.
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));

        // The backdrop comes before the UI scale begins, so it covers the real screen size.
        if (isNotAnimating()) {
            renderBackdrop(g);
        }
        beginUiScale(g);

        int leftOffset = leftOffset(partialTick);
        int rightOffset = rightOffset(partialTick);
        int topOffset = topOffset(partialTick);
        for (Placed p : placed) {
            switch (p.column()) {
                // With a built x of 40 and a left offset of -12, the widget draws at 28; once the
                // offset is back to 0 it returns to 40.
                case LEFT -> p.widget().m_252865_(p.x() + leftOffset);
                case RIGHT -> p.widget().m_252865_(p.x() + rightOffset);
                case TOP -> p.widget().m_253211_(p.y() + topOffset);
                case FIXED -> {
                }
            }
        }

        renderPage(g, mx, my, partialTick);
        super.m_88315_(g, mx, my, partialTick);

        endUiScale(g);
    }

    protected int leftOffset(float partialTick) {
        return Math.round(getLeftPanelSwitchOffset(partialTick));
    }

    protected int rightOffset(float partialTick) {
        return Math.round(getRightPanelSwitchOffset(partialTick));
    }

    protected int topOffset(float partialTick) {
        return Math.round(getTopPanelSwitchOffset(partialTick));
    }

    /** The shared backdrop and the faint streaks that cross it, drawn at this screen's own size. */
    protected void renderBackdrop(GuiGraphics g) {
        // Darkens the whole screen before the streaks are added on top.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC4080B16);

        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer buffer = g.m_280091_().m_6299_(RenderType.m_285907_());
        // A fixed seed yields the same 46 streaks every frame, so they stay still.
        long seed = 3L;
        for (int i = 0; i < 46; i++) {
            // Each streak steps a 64-bit linear congruential generator four times and keeps 16
            // bits from bit 33 up, divided by 65535 to give a value from 0 to 1.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            float rx = ((seed >>> 33) & 0xFFFFL) / 65535f;
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            float rLen = ((seed >>> 33) & 0xFFFFL) / 65535f;
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            float ry = ((seed >>> 33) & 0xFFFFL) / 65535f;
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            float rDrift = ((seed >>> 33) & 0xFFFFL) / 65535f;

            // The start x spans from -0.16 to 1.0 of the width, so some streaks enter from off the
            // left edge.
            float x = -0.16f * f_96543_ + rx * 1.16f * f_96543_;
            // Lengths run from 0.08 to 0.28 of the width.
            float length = (0.08f + rLen * 0.20f) * f_96543_;
            float y0 = ry * f_96544_ * 0.37f;
            // Both ends fall in the top 37% of the height, and the end is raised by 0.36 of the
            // length, so longer streaks rise more steeply.
            float y1 = rDrift * f_96544_ * 0.37f - length * 0.36f;
            // Alpha runs from 6 to 14, so longer streaks are slightly brighter.
            int alpha = 0x06 + Math.round(rLen * 8f);
            int colour = (alpha << 24) | 0xFFFFFF;
            // Each streak is a quad 0.7 pixels thick, in one colour at all four corners.
            MenuPaint.raw(buffer, pose, x, y0, x + length, y1,
                x + length, y1 + 0.7f, x, y0 + 0.7f, colour, colour, colour, colour);
        }
        g.m_280262_();
        MenuPaint.counted(2);
    }
}
