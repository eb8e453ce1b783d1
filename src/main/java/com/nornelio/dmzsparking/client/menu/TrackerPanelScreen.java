/*
 * Edits where and how the HUD tracker panel is drawn: each setting is a row, and choosing one
 * shows step or toggle buttons in a side panel (wide layout) or on its own detail page (narrow
 * layout). Every local change goes through set, which stores the new settings in
 * TrackerPanelConfig and rebuilds the widgets. Auto tracking is the exception: its value comes
 * from the last server snapshot and a press only sends a request, so the row updates when the next
 * snapshot arrives. After the page renders, a live preview of the panel is drawn over it.
 */
package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.client.StoryTrackerHud;
import com.nornelio.dmzsparking.client.TrackerPanelConfig;
import com.nornelio.dmzsparking.client.TrackerPanelLayout;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Config / Tracker panel: placement and look of the HUD tracker panel, set with step buttons.
 * A live preview is drawn through {@link StoryTrackerHud#preview}.
 */
public final class TrackerPanelScreen extends SparkingScreen {

    /**
     * Declaration order fixes the row order and the index stored in chosen; each lowercased name
     * also builds the translation keys for the row label and its ".how" help text.
     */
    private enum Item { CORNER, OFFSET_X, OFFSET_Y, SIZE, OPACITY, AUTO_TRACKING, HIDE_IN_COMBAT }

    /** The row of the reset button, below the item actions. */
    private static final int THIRD_ROW = 70;

    /**
     * Rebuilt on every initPage, since its wide flag decides whether actions go to the right
     * column or the left.
     */
    private MastersScreen.Layout layout;
    /** Selected item. */
    private int chosen;
    /** Narrow layout only: whether the detail page of the selected item stands open. */
    private boolean detailOpen;

    public TrackerPanelScreen() {
        super(SparkingMenu.Page.CONFIG);
    }

    @Override
    protected boolean wantsSnapshot() {
        return true;
    }

    /** The settings join the signature so a corner or size change rebuilds the step buttons onto their new values. */
    @Override
    protected Object signature() {
        return List.of(MenuClientState.version(), chosen, detailOpen, TrackerPanelConfig.now());
    }

    private static TrackerPanelLayout.Settings settings() {
        // Values are shown and stepped from the clamped copy, so a stored value outside its range
        // is first pulled into range before the step buttons compute from it.
        return TrackerPanelConfig.now().clamped();
    }

    private static Component name(Item item) {
        return MenuPaint.tr("gui.dmzsparking.tracker_panel.item." + item.name().toLowerCase(Locale.ROOT));
    }

    private static Component onOff(boolean on) {
        return MenuPaint.tr(on ? "gui.dmzsparking.living_world.on" : "gui.dmzsparking.living_world.off");
    }

    /** The current value of an item as shown on its row. */
    private static Component value(Item item, TrackerPanelLayout.Settings settings) {
        return switch (item) {
            case CORNER -> MenuPaint.tr("gui.dmzsparking.tracker_panel.corner." + settings.corner().name().toLowerCase(Locale.ROOT));
            case OFFSET_X -> MenuPaint.lit(settings.offsetX() + " px");
            case OFFSET_Y -> MenuPaint.lit(settings.offsetY() + " px");
            case SIZE -> MenuPaint.lit(settings.size() + "%");
            case OPACITY -> MenuPaint.lit(settings.opacity() + "%");
            case AUTO_TRACKING -> {
                MenuSnapshotS2CPacket snapshot = MenuClientState.last();
                // Until a snapshot has arrived there is no known tracking state, so the row shows
                // "?".
                yield snapshot == null ? MenuPaint.lit("?") : onOff(snapshot.trackerOn());
            }
            case HIDE_IN_COMBAT -> onOff(settings.hideInCombat());
        };
    }

    @Override
    protected void initPage() {
        layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), true);
        TrackerPanelLayout.Settings settings = settings();
        Item[] items = Item.values();
        // Keeps chosen within 0..6 after a rebuild, e.g. a stale 9 becomes 6.
        chosen = Math.max(0, Math.min(chosen, items.length - 1));

        // On a narrow screen an open detail page replaces the whole list with a single back
        // button.
        if (!layout.wide && detailOpen) {
            left(layout.backButton(MenuPaint.tr("gui.dmzsparking.living_world.back"), () -> {
                detailOpen = false;
                rebuildWidgetsWithoutTransition();
            }));
        } else {
            // Rows sit 20 px apart from y 62, so SIZE (index 3) lands at 122; if layout.rows() is
            // smaller than the item count, the last items get no row.
            for (int i = 0; i < items.length && i < layout.rows(); i++) {
                int index = i;
                left(new MastersScreen.Layout.Row(layout.listX(), 62 + i * 20, layout.listW(), 17,
                        name(items[i]), value(items[i], settings), 0xFFF5C850, i == chosen,
                        () -> {
                            chosen = index;
                            // On a wide screen the detail already shows beside the list, so the
                            // flag stays false; on a narrow one choosing a row opens its page.
                            detailOpen = !layout.wide;
                            rebuildWidgetsWithoutTransition();
                        }));
            }
        }

        // The narrow list view carries no action buttons.
        if (!layout.wide && !detailOpen) return;

        Item item = items[chosen];
        switch (item) {
            // The label shows the corner that pressing will move to, and the press applies that
            // same next corner.
            case CORNER -> place(MenuPaint.tr("gui.dmzsparking.tracker_panel.next_corner",
                    value(Item.CORNER, settings.withCorner(settings.corner().next()))),
                    true, () -> set(settings.withCorner(settings.corner().next())), 30);
            // Offsets move 4 px within 0..400, size 10% within 50..200, opacity 10% within 0..100.
            case OFFSET_X -> steps(settings.offsetX(), 0, 400, 4, v -> set(settings.withOffsetX(v)));
            case OFFSET_Y -> steps(settings.offsetY(), 0, 400, 4, v -> set(settings.withOffsetY(v)));
            case SIZE -> steps(settings.size(), 50, 200, 10, v -> set(settings.withSize(v)));
            case OPACITY -> steps(settings.opacity(), 0, 100, 10, v -> set(settings.withOpacity(v)));
            case AUTO_TRACKING -> {
                MenuSnapshotS2CPacket snapshot = MenuClientState.last();
                if (snapshot == null) {
                    // A dead placeholder stands in until the first snapshot tells the current
                    // state.
                    place(MenuPaint.tr("gui.dmzsparking.living_world.asking"), false, () -> {}, 30);
                    break;
                }
                boolean on = snapshot.trackerOn();
                // Pressing only asks the server; the local flag is not flipped, so the label stays
                // until a new snapshot changes the signature.
                place(MenuPaint.tr(on ? "gui.dmzsparking.living_world.turn_off" : "gui.dmzsparking.living_world.turn_on"),
                        true,
                        () -> MenuClientState.ask(on ? MenuRequestC2SPacket.Action.TRACK_OFF : MenuRequestC2SPacket.Action.TRACK_ON),
                        30);
            }
            case HIDE_IN_COMBAT -> place(MenuPaint.tr(settings.hideInCombat() ? "gui.dmzsparking.living_world.turn_off" : "gui.dmzsparking.living_world.turn_on"),
                    true, () -> set(settings.withHideInCombat(!settings.hideInCombat())), 30);
        }

        // Comparison uses the clamped settings, so reset is dead only when they equal the defaults
        // exactly.
        boolean atDefault = settings.equals(TrackerPanelLayout.Settings.DEFAULT);
        place(MenuPaint.tr("gui.dmzsparking.tracker_panel.reset"), !atDefault,
                atDefault ? (() -> {}) : () -> set(TrackerPanelLayout.Settings.DEFAULT),
                THIRD_ROW);
    }

    /** One stepper: +step and -step, each honest about its limit. */
    private void steps(int now, int min, int max, int step, IntConsumer apply) {
        // Each step is clamped to its limit, e.g. offset 398 plus 4 gives min(400, 402) = 400; at
        // 400 the plus button turns dead and does nothing.
        place(MenuPaint.lit("+ " + step), now < max,
                now < max ? (() -> apply.accept(Math.min(max, now + step))) : (() -> {}), 30);
        place(MenuPaint.lit("- " + step), now > min,
                now > min ? (() -> apply.accept(Math.max(min, now - step))) : (() -> {}), 50);
    }

    /** One action, honest when it cannot do anything right now. */
    private void place(Component label, boolean live, Runnable press, int row) {
        // Row 30 gets the primary look and lower rows the plain action look; any action that
        // cannot act gets the dead look instead.
        SlantButton button = layout.action(label,
                live ? (row == 30 ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION) : SlantButton.Look.DEAD,
                press, row);
        if (layout.wide) right(button); else left(button);
    }

    private void set(TrackerPanelLayout.Settings next) {
        TrackerPanelConfig.set(next);
        // The rebuild refreshes every label and live state from the value just stored.
        rebuildWidgetsWithoutTransition();
    }

    @Override
    protected void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Guards against a render that comes before initPage has built a layout.
        if (layout == null) layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), true);
        float top = topOffset(partialTick);
        float left = leftOffset(partialTick);
        float right = rightOffset(partialTick);

        // Wide: the header stops 8 px short of the side panel and never exceeds 300 px; narrow: it
        // spans the UI width less 12.
        float width = layout.wide ? Math.min(300, layout.panelX() - 8) : layout.uiW - 12;
        Component kicker = Component.m_237119_()
                .m_7220_(MenuBar.pageLabel(page())).m_7220_(MenuPaint.lit("  >  "))
                .m_7220_(MenuPaint.tr("gui.dmzsparking.tracker_panel.tab"));
        MenuPaint.pageHeader(g, f_96547_, 10 + top, width, MenuPaint.GEAR,
                MenuPaint.inFont(kicker), MenuPaint.tr("gui.dmzsparking.tracker_panel.title"));

        if (layout.wide || !detailOpen) {
            layout.caption(g, f_96547_, MenuPaint.tr("gui.dmzsparking.tracker_panel.caption"), null, left);
        }

        if (!layout.wide && !detailOpen) return;

        Item item = Item.values()[chosen];
        // The detail panel slides in with the right-column offset when wide and with the
        // left-column offset when narrow.
        float panelDx = layout.wide ? right : left;
        layout.panel(g, f_96547_, name(item), panelDx);

        MastersScreen.Layout.Lines lines = new MastersScreen.Layout.Lines(f_96547_, layout.panelW() - 14);
        lines.title(MenuPaint.tr("gui.dmzsparking.living_world.value"));
        lines.wrap(value(item, settings()), 0xFFF5C850, true);
        lines.gap();
        lines.wrap(MenuPaint.tr("gui.dmzsparking.tracker_panel.item." + item.name().toLowerCase(Locale.ROOT) + ".how"), 0xFF969EB0, false);
        float bodyTop = layout.panelY() + 30;
        // The help text is clipped between 30 px below the panel top and 76 px above its bottom.
        float bodyBottom = layout.panelY() + layout.panelH() - 76;
        lines.draw(g, f_96547_, layout.panelX() + 7 + panelDx, bodyTop, bodyBottom, 0,
                layout.panelX() + layout.panelW() - 10 + panelDx);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Drawn after super so the preview sits on top, and skipped while a page transition
        // animates.
        if (isNotAnimating()) StoryTrackerHud.preview(g, settings(), f_96543_, f_96544_);
    }
}
