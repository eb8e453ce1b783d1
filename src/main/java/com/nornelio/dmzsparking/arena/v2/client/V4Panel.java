package com.nornelio.dmzsparking.arena.v2.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shared panel drawing and palette for the client screens, drawn with plain
 * fills: deep navy body, an orange header band and gold accents.
 */
final class V4Panel {

    static final int TEXT = 0xFFECECEC;   // body and labels
    static final int DIM = 0xFF96A0B8;    // hints
    static final int GOLD = 0xFFF5C850;   // headers, accents, your own entry
    static final int GREEN = 0xFF8CDC6E;

    /**
     * A dark-ringed navy panel with light top and left edges, an orange
     * header band with the title centred, and a gold rule under it.
     */
    static void draw(GuiGraphics g, Font font, int x, int y,
                     int width, int height, Component title) {
        // The dark ring sits one pixel outside the given bounds, so the panel covers width+2 by
        // height+2.
        g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF06080F);
        g.m_280024_(x, y, x + width, y + height, 0xFF1A2036, 0xFF0D101E);
        // Light top and left edges, then the header band.
        g.m_280509_(x + 1, y + 1, x + width - 1, y + 2, 0xFF6E82B4);
        g.m_280509_(x + 1, y + 1, x + 2, y + height - 1, 0xFF6E82B4);
        // The header band fills rows 2 to 20. The gold rule sits under it at 21, and the title at
        // y+7 falls inside the band.
        g.m_280024_(x + 2, y + 2, x + width - 2, y + 20, 0xFFC86414, 0xFF6E2D08);
        g.m_280509_(x + 4, y + 21, x + width - 4, y + 22, 0xFFF5C850);
        g.m_280653_(font, title, x + width / 2, y + 7, GOLD);
    }

    /**
     * One recessed inner box: thin dark ring, deep fill, a lighter bottom
     * line and a faint glow toward the bottom. Draw order is rim, interior,
     * gradient - each later pass shows over the earlier.
     */
    static void box(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // The rim is the full rectangle; later passes inset by one pixel leave only the ring
        // showing.
        g.m_280509_(x0, y0, x1, y1, 0xFF06080F);
        // The interior face.
        g.m_280024_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF0A0C16, 0xFF12182C);
        g.m_280509_(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0xFF283250);
        // The glow covers the bottom 24 px, fading from clear to partial blue. In boxes shorter
        // than that it starts at the top inner edge instead.
        g.m_280024_(x0 + 1, Math.max(y0 + 1, y1 - 24), x1 - 1, y1 - 2, 0x00000000, 0x662E4270);
    }

    /**
     * A name bar: a thin gold-bordered strip with the name centred on an
     * orange face.
     */
    static void nameBar(GuiGraphics g, Font font, int x0, int y0, int x1, String text) {
        // The bar is 13 px tall: a gold fill with an orange face inset one pixel on each side.
        g.m_280509_(x0, y0, x1, y0 + 13, 0xFFF5C850);
        g.m_280024_(x0 + 1, y0 + 1, x1 - 1, y0 + 12, 0xFFE67820, 0xFF78320A);
        g.m_280137_(font, text, (x0 + x1) / 2, y0 + 2, TEXT);
    }

    private V4Panel() {}
}
