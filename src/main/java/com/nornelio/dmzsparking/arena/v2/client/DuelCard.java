/*
 * Paints one combatant as a fixed 74 by 110 card holding a face, name, level, form with power
 * release, and battle power, plus a coloured ready band along the bottom. An empty snapshot
 * (isNobody) gets a silhouette and a waiting message instead. A multi-line tooltip of fuller stats
 * is built once in the constructor. The ready flag, also fixed at construction, sets the border
 * colour and the band.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.CombatSnapshot;
import com.nornelio.dmzsparking.client.menu.MenuPaint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Portrait and detail card for one person in the duel setup. */
final class DuelCard extends AbstractWidget {
    static final int WIDTH = 74;
    static final int HEIGHT = 110;

    private final CombatSnapshot who;
    private final boolean ready;

    DuelCard(int x, int y, CombatSnapshot who, boolean ready) {
        super(x, y, WIDTH, HEIGHT, Component.m_237113_(who.name()));
        this.who = who;
        this.ready = ready;
        this.f_93623_ = false;
        // Only a real person gets the stats tooltip, and each newline starts a new tooltip line.
        if (!who.isNobody()) {
            m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    who.name() + "\n"
                            + "Current BP " + Text.compact(who.battlePower())
                            + "  (" + Heads.form(who.formKey(), who.stackKey())
                            + ", " + who.powerRelease() + "%)\n"
                            + "HP " + Math.round(who.maxHealth())
                            + "  Def " + Math.round(who.defense()) + "\n"
                            + "Melee " + Math.round(who.melee())
                            + "  Strike " + Math.round(who.strike())
                            + "  Ki " + Math.round(who.ki()) + "\n"
                            + (who.hasFullPower()
                            ? "Full power " + Text.compact(who.fullPower())
                            + " as " + Heads.form(who.fullFormKey(), who.fullStackKey())
                            : "Full power unavailable"))));
        }
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        Font font = Minecraft.m_91087_().f_91062_;

        // A gold border marks a ready person; otherwise the border is muted blue.
        int edge = ready ? 0xFFF5C850 : 0xFF566C96;
        g.m_280509_(x, y, x + WIDTH, y + HEIGHT, edge);
        g.m_280024_(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 1, 0xFF1E2640, 0xFF101424);

        int centre = x + WIDTH / 2;
        // The empty card returns early, and its band always reads WAITING whatever the ready flag
        // says.
        if (who.isNobody()) {
            Heads.silhouette(g, x + 21, y + 8, 32);
            g.m_280137_(font, "Waiting for", centre, y + 48, 0xFF96A0B8);
            g.m_280137_(font, "challenger", centre, y + 58, 0xFF96A0B8);
            band(g, x, y, false);
            return;
        }

        Heads.draw(g, who.id(), x + 21, y + 6, 32);
        MenuPaint.plain(g, font, who.name(), 70, centre, y + 42, 0xFFECECEC, true);
        g.m_280137_(font, "Lv " + who.level(), centre, y + 52, 0xFF96A0B8);

        String release = " " + who.powerRelease() + "%";
        String formText = Heads.form(who.formKey(), who.stackKey());
        // The form name is clipped so that the widest release text, " 100%", still fits within the
        // card's 70-pixel text width.
        int formWidth = Math.min(font.m_92895_(formText), 70 - font.m_92895_(" 100%"));
        // Centres form and release together: a 40-pixel form with a 22-pixel release starts 31
        // pixels left of centre.
        int formLeft = centre - (formWidth + font.m_92895_(release)) / 2;
        int releaseAt = MenuPaint.plain(g, font, formText, 70 - font.m_92895_(" 100%"),
                formLeft, y + 62, 0xFFECECEC, false);
        // The release is drawn at the x position returned by the form call, so it follows directly
        // after the possibly clipped form name.
        g.m_280488_(font, release, releaseAt, y + 62, 0xFFECECEC);

        g.m_280137_(font, "BP " + Text.compact(who.battlePower()), centre, y + 73, 0xFFF5C850);
        // Without full power data the line falls back to "Full ?" and is greyed.
        String full = who.hasFullPower() ? "Full " + Text.compact(who.fullPower()) : "Full ?";
        g.m_280137_(font, full, centre, y + 83, who.hasFullPower() ? 0xFFECECEC : 0xFF96A0B8);
        band(g, x, y, ready);
    }

    /**
     * Draws the green READY or dark WAITING gradient strip, 14 pixels tall, 4 pixels above the
     * card's bottom.
     */
    private static void band(GuiGraphics g, int x, int y, boolean ready) {
        Font font = Minecraft.m_91087_().f_91062_;
        int top = ready ? 0xFF3C9646 : 0xFF22283C;
        int bottom = ready ? 0xFF184822 : 0xFF161A28;
        g.m_280024_(x + 2, y + HEIGHT - 18, x + WIDTH - 2, y + HEIGHT - 4, top, bottom);
        g.m_280137_(font, ready ? "READY" : "WAITING", x + WIDTH / 2,
                y + HEIGHT - 15, ready ? 0xFFECECEC : 0xFF96A0B8);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
