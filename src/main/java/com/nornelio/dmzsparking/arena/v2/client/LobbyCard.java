/*
 * Draws one 160 by 26 button for a lobby: the host's face, name, level and compact power, with an
 * OPEN or FULL marker on the right. Pressing it runs the caller's callback. The chosen supplier,
 * polled each frame, decides the colour set and whether the second text line is bright. The border
 * colour is also lightened to draw a one-pixel highlight along the top edge.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.client.menu.MenuPaint;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** One lobby row to pick from. */
final class LobbyCard extends AbstractButton {
    static final int WIDTH = 160;
    static final int HEIGHT = 26;

    private final StatusS2CPacket.LobbyRow row;
    private final Runnable press;
    private final BooleanSupplier chosen;

    LobbyCard(int x, int y, StatusS2CPacket.LobbyRow row, Runnable press, BooleanSupplier chosen) {
        super(x, y, WIDTH, HEIGHT, Component.m_237113_(row.hostName()));
        this.row = row;
        this.press = press;
        this.chosen = chosen;
        m_257544_(Tooltip.m_257550_(Component.m_237113_(row.hostName() + "'s lobby")));
    }

    @Override
    public void m_5691_() {
        press.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int top;
        int bottom;
        int edge;
        // The chosen state takes priority over hover; hover and chosen share the gold border.
        if (chosen.getAsBoolean()) {
            top = 0xFFFAA03C;
            bottom = 0xFF78320A;
            edge = 0xFFF5C850;
        } else if (m_198029_()) {
            top = 0xFF3C4C78;
            bottom = 0xFF1C2440;
            edge = 0xFFF5C850;
        } else {
            top = 0xFF1E263E;
            bottom = 0xFF121628;
            edge = 0xFF465270;
        }
        g.m_280509_(x, y, x + WIDTH, y + HEIGHT, edge);
        g.m_280024_(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 1, top, bottom);
        // A one-pixel line just inside the top edge, in a lighter version of the border colour.
        g.m_280509_(x + 1, y + 1, x + WIDTH - 1, y + 2, lighter(edge));

        Heads.draw(g, row.hostId(), x + 4, y + 5, 16);
        Font font = Minecraft.m_91087_().f_91062_;

        // A lobby with a guest counts as full.
        boolean full = row.hasGuest();
        String mark = full ? "FULL" : "OPEN";
        int markColor = full ? 0xFF96A0B8 : 0xFF8CDC6E;
        // Right-aligned 4 pixels from the card's edge.
        g.m_280488_(font, mark, x + WIDTH - 4 - font.m_92895_(mark), y + 9, markColor);

        // Space for the host name, from its start at 28 to 6 pixels before the marker; a 24-pixel
        // marker leaves 160 - 4 - 24 - 6 - 28 = 98.
        int room = WIDTH - 4 - font.m_92895_(mark) - 6 - 28;
        MenuPaint.plain(g, font, row.hostName(), room, x + 28, y + 4, 0xFFECECEC, false);

        g.m_280488_(font, "Lv " + row.hostLevel() + "  "
                        + Text.compact(row.hostPower()), x + 28, y + 14,
                chosen.getAsBoolean() ? 0xFFECECEC : 0xFF96A0B8);
    }

    /**
     * Adds 60 to each channel, capped at 255, and forces full alpha: 0xFF465270 becomes
     * 0xFF828EAC, and gold 0xFFF5C850 becomes 0xFFFFFF8C.
     */
    private static int lighter(int argb) {
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 60);
        int gr = Math.min(255, ((argb >> 8) & 0xFF) + 60);
        int b = Math.min(255, (argb & 0xFF) + 60);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
