package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.arena.v2.client.V2ClientState;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.menu.FrameRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The arena page: a row per fighting mode, and the cup button below them.
 */
public final class ArenaPage extends MenuFrame {


    /**
     * Ticks the buttons stay dead after asking the cup.
     */
    private static final int WAIT_TICKS = 40;

    /** Lang key prefix for this page. */
    private static final String K = "gui.dmzsparking.frame.arena.";

    private int waiting;
    private int shownRows;
    private net.minecraft.network.chat.Component hover;
    private final java.util.List<com.nornelio.dmzsparking.client.menu.SlantButton> rowButtons = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.network.chat.Component> rowHints = new java.util.ArrayList<>();

    public ArenaPage() {
        super(FrameRules.Page.ARENA);
    }
    /**
     * The figure in the centre is this page's own; the left plate is drawn beside it.
     */
    protected boolean hasCenterModel() {
        return true;
    }

    /**
     * True while the last arena state the client holds names a tournament.
     */
    private static boolean tournament() {
        return V2ClientState.last().tournament() != null;
    }

    private static boolean operator() {
        var player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20310_(2);
    }

    /**
     * Concatenates three booleans, e.g. "falsetruefalse". The value changes whenever a tournament
     * appears or goes, operator status changes, or the cup wait starts or ends.
     */
    @Override
    protected Object signature() {
        return "" + tournament() + operator() + (waiting > 0);
    }

    @Override
    protected void tickPage() {
        // Counts down once per tick, so WAIT_TICKS of 40 keeps the buttons dead for 40 ticks after
        // asking the cup.
        if (waiting > 0) {
            waiting--;
        }
    }

    /** Maps a y at {@code design} in the panel's 200-unit scale onto the box. */
    private float at(FrameRules.Box b, float design) {
        // Example: a box at y 10 with h 300 puts design 100 at 10 + 100 * 300 / 200 = 160.
        return b.y() + design * (float) b.h() / 200.0f;
    }

    /** The arithmetic every pixel on the left plate is read from. */
    private com.nornelio.dmzsparking.menu.TravelArenaFit.Arena layout(FrameRules.Box l) {
        // Depends on shownRows, so any caller must set that first.
        return com.nornelio.dmzsparking.menu.TravelArenaFit.arena(l, shownRows, true);
    }

    @Override
    protected void initPage() {
        // Both lists are refilled in step on every init: index i of rowHints is the hint for
        // rowButtons[i].
        rowButtons.clear();
        rowHints.clear();
        FrameRules.Box l = plates().left();
        final int x = l.x() + 8;
        final int w = l.w() - 16;
        final boolean idle = waiting == 0;
        // parked is passed as true, so every row comes back closed and draws dead.
        var rows = ArenaRows.rows(true, tournament(), operator());
        // Must be set before layout(l) below, which places the rows by this count.
        this.shownRows = rows.size();
        var a = layout(l);
        int h = a.rowH();
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);

            var b = left(new com.nornelio.dmzsparking.client.menu.SlantButton(
                    x,
                    Math.round(a.modeY()[i]),
                    w, h, 3f,
                    MenuPaint.tr(K + "mode." + row.mode().key),
                    com.nornelio.dmzsparking.client.menu.SlantButton.Look.ACTION, null,
                    this::openArena
            ).scale(0.8f));
            // A row is dead if its mode is closed or the cup is still being asked. The look is
            // fixed here and only changes when the page is built again.
            if (!row.open() || !idle) {
                b.look(com.nornelio.dmzsparking.client.menu.SlantButton.Look.DEAD);
            }
            rowButtons.add(b);
            // The explanation waits under the mouse, not under every row at once.
            rowHints.add(row.open()
                    ? MenuPaint.tr(K + "mode." + row.mode().key + ".hint")
                    : MenuPaint.tr("message.dmzsparking.interim.arena"));
        }

        var cup = left(new com.nornelio.dmzsparking.client.menu.SlantButton(
                x, Math.round(a.button()), w, 14, 3f, MenuPaint.tr(K + "cup.open"),
                com.nornelio.dmzsparking.client.menu.SlantButton.Look.PRIMARY, null,
                this::openCup
        ).scale(0.85f));
        if (!idle) {
            cup.look(com.nornelio.dmzsparking.client.menu.SlantButton.Look.DEAD);
        }
        // The cup goes last in both lists, so its hint pairs with it like any row's.
        rowButtons.add(cup);
        rowHints.add(MenuPaint.tr(K + "cup.hint"));
    }

    private void openArena() {
    }

    private void openCup() {
        // A second press inside the wait does nothing, so one press sends at most one ask per
        // WAIT_TICKS.
        if (waiting > 0) {
            return;
        }
        waiting = WAIT_TICKS;
        com.nornelio.dmzsparking.cup.CupNet.ask(
                new com.nornelio.dmzsparking.cup.CupActionC2S((byte) 0, null));
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        FrameRules.Plates p = plates();

        // The player stands on the floor above the bottom bar, scaled to fit under the top plate.
        int floorY = getUiHeight() - 50 - 6;
        // The figure keeps scale 75 while the gap under the top plate is at least 141. A gap of 73
        // gives round(75 * 67 / 135) = 37.
        int figureScale = Math.round(75f * Math.min(1f,
                (floorY - p.top().bottom() - 6) / 135f));
        renderPlayer(graphics, getUiWidth() / 2, floorY, figureScale,
                mouseX, mouseY, partialTick);
        // Cleared every frame, so the hint disappears as soon as the mouse leaves all buttons.
        // When several report a hover, the later index wins.
        hover = null;
        for (int i = 0; i < rowButtons.size(); i++) {
            if (rowButtons.get(i).m_274382_()) {
                hover = rowHints.get(i);
            }
        }

        // Only the left plate is shifted by leftOffset. The player figure above is drawn without
        // the shift.
        int lx = leftOffset(partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(lx, 0, 0);
        leftPlate(graphics, p.left());
        graphics.m_280168_().m_85849_();

    }

    /** The table on the left: what the arena is, the cup, the way in. */
    private void leftPlate(GuiGraphics g, FrameRules.Box l) {
        MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
        float x0 = l.x() + 8;
        float x1 = l.right() - 8;
        float cx = l.x() + l.w() / 2f;
        // Wrap width in unscaled units for text drawn at 0.65.
        int max = Math.round((l.w() - 16) / 0.65f);
        var a = layout(l);
        MenuPaint.band(g, this.f_96547_, cx, at(l, 6f), MenuPaint.tr(K + "title"),
                0xFFF5C850, x0, x1);

        // The note on the arena, marked with a dot.
        float y = a.note();
        MenuPaint.newDot(g, l.x() + 4, y + 1f);
        lines(g, MenuPaint.tr("message.dmzsparking.interim.arena"), x0, y, max,
                0xFF969EB0, 2);

        MenuPaint.band(g, this.f_96547_, cx, a.band(), MenuPaint.tr("gui.dmzsparking.cup.title"),
                0xFFF5C850, x0, x1);
        lines(g, MenuPaint.tr("gui.dmzsparking.cup.no_reward"), x0, a.noReward(), max, 0xFF969EB0, 2);
        // The explanation of the mouse's row, or the cup's answer where the cup is asking:
        // one place alone.
        var foot = waiting > 0 ? MenuPaint.tr(K + "waiting") : hover;
        if (foot != null) {
            MenuPaint.rect(g, x0, a.foot() - 3, l.w() - 16, 1f, 0xFF465270);
            lines(g, foot, x0, a.foot(), max, 0xFFCDD4E4, 3);
        }
    }

    /**
     * Draws at most `most` wrapped lines, each 7.5 units below the last, at scale 0.65. Returns
     * the y under the last line drawn; with no lines, y comes back unchanged.
     */
    private float lines(GuiGraphics g, Component text, float x, float y, int max, int colour, int most) {
        java.util.List<net.minecraft.util.FormattedCharSequence> split = MenuPaint.wrap(this.f_96547_, text, max);
        for (int i = 0; i < Math.min(most, split.size()); i++) {
            MenuPaint.text(g, this.f_96547_, split.get(i), x, y, colour, false, 0.65f);
            y += 7.5f;
        }
        return y;
    }

}
