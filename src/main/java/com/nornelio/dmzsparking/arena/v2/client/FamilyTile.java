/*
 * Draws a 40 by 48 button for one fighter family: a 30-pixel portrait from the shared
 * TilePortraits and the family name clipped underneath. Pressing it only runs the caller's
 * callback. Whether it is selected lives with the caller and is read back each frame through the
 * chosen supplier, which picks one of three colour sets for the tile.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.client.menu.MenuPaint;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Head-only tile for picking one fighter family. */
final class FamilyTile extends AbstractButton {
    static final int WIDTH = 40;
    static final int HEIGHT = 48;
    private static final int PICTURE = 30;

    private final String fighterId;
    /**
     * Portrait source supplied by the owning screen and looked up here by fighterId.
     */
    private final TilePortraits portraits;
    private final Runnable press;
    /**
     * Polled on every render, so the highlight follows the caller's selection without any call
     * into this tile.
     */
    private final BooleanSupplier chosen;

    FamilyTile(int x, int y, String familyName, String fighterId, TilePortraits portraits,
               Runnable press, BooleanSupplier chosen) {
        super(x, y, WIDTH, HEIGHT, Component.m_237113_(familyName));
        this.fighterId = fighterId;
        this.portraits = portraits;
        this.press = press;
        this.chosen = chosen;
        m_257544_(Tooltip.m_257550_(Component.m_237113_(familyName)));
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
        // Chosen wins over hover, so a selected tile keeps its orange look even with the mouse
        // over it.
        if (chosen.getAsBoolean()) {
            top = 0xFF1C1614;
            bottom = 0xFFE27018;
            edge = 0xFFF5C850;
        } else if (m_198029_()) {
            top = 0xFF2C385C;
            bottom = 0xFF1A2036;
            edge = 0xFF6E82B4;
        } else {
            top = 0xFF121628;
            bottom = 0xFF0C0F1C;
            edge = 0xFF465270;
        }
        g.m_280509_(x, y, x + WIDTH, y + HEIGHT, edge);
        g.m_280024_(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 1, top, bottom);
        // An inset of 5 centres the 30-pixel portrait in the 40-pixel tile: (40 - 30) / 2.
        portraits.draw(g, fighterId, x + 5, y + 3, PICTURE);
        Font font = Minecraft.m_91087_().f_91062_;
        // The name is centred on the tile and clipped to its width less 4 pixels.
        MenuPaint.plain(g, font, m_6035_().getString(), WIDTH - 4,
                x + WIDTH / 2, y + HEIGHT - 11, 0xFFECECEC, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
