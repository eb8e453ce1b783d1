/*
 * Hub menu that builds a column of buttons: fight the roster, fight a player, an optional
 * tournament row, an optional organise row, then cancel. The panel grows by 23 pixels per optional
 * row, matching the button pitch, so the column stays centred and inside the panel. Each tick
 * compares the current V2ClientState snapshot with the one the buttons were built from and re-runs
 * the layout when it changes, so the tournament row follows the server's status.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Arena hub for choosing how to fight; tournament and organiser rows appear only when they apply. */
public final class ModeScreen extends Screen {
    private static final int WIDTH = 190;
    private static final int HEIGHT = 108;
    private static final int TOURNAMENT_ROW = 23;
    private static final int ORGANISER_ROW = 23;
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 18;

    private final List<TenkaichiRoster.Era> eras;
    /**
     * The state object the current buttons were built from; it is compared by identity, not by
     * content.
     */
    private Object shown;

    private ModeScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Choose Battle Mode"));
        this.eras = eras;
    }

    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new ModeScreen(eras));
    }

    /**
     * A known preselected fighter skips the hub and opens the roster screen directly; null, empty
     * or unknown ids show the hub.
     */
    public static void open(List<TenkaichiRoster.Era> eras, String preselect) {
        if (preselect == null || preselect.isEmpty() || !PveScreen.flatten(eras).contains(preselect)) {
            open(eras);
            return;
        }
        PveScreen.open(eras, preselect);
    }

    private int left() {
        return f_96543_ / 2 - WIDTH / 2;
    }

    private boolean tournamentOpen() {
        return V2ClientState.last().tournament() != null;
    }

    private static boolean organiser() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Needs a local player, and that player's check at level 2 must pass.
        return player != null && player.m_20310_(2);
    }

    private int panelHeight() {
        // 108 as a base, plus 23 per optional row: both rows give 154.
        return HEIGHT + (tournamentOpen() ? TOURNAMENT_ROW : 0) + (organiser() ? ORGANISER_ROW : 0);
    }

    private int top() {
        return f_96544_ / 2 - panelHeight() / 2;
    }

    @Override
    protected void m_7856_() {
        // The snapshot is captured before layout so that the tick comparison matches exactly what
        // these buttons reflect.
        shown = V2ClientState.last();
        int x = left() + (WIDTH - BUTTON_WIDTH) / 2;
        int y = top() + 32;
        m_142416_(new V4Button(x, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237113_("Fight the roster"),
                () -> PveScreen.open(eras)));
        m_142416_(new V4Button(x, y + 23, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237113_("Fight a player"),
                () -> PvpScreen.open(eras)));
        // next tracks the following free row, and each optional button advances it by the same 23
        // used in panelHeight.
        int next = y + 46;
        if (tournamentOpen()) {
            m_142416_(new V4Button(x, next, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237113_("Tournament"),
                    () -> TournamentScreen.open(eras)));
            next += 23;
        }
        if (organiser()) {
            m_142416_(new V4Button(x, next, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237113_("Organise tournament"),
                    () -> OrganiserScreen.open(eras)));
            next += 23;
        }
        m_142416_(new V4Button(x, next, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237115_("gui.cancel"), this::m_7379_));
    }

    @Override
    public void m_86600_() {
        // Identity check: any new snapshot object triggers a rebuild, even one with equal content.
        if (shown != V2ClientState.last()) {
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the panel, then the widgets via super, so the buttons paint over
        // the panel.
        m_280273_(graphics);
        V4Panel.draw(graphics, f_96547_, left(), top(), WIDTH, panelHeight(), f_96539_);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
