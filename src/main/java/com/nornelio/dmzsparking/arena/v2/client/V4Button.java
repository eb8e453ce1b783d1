/*
 * A button drawn with plain fills whose look is picked on every draw from two suppliers, with dead
 * taking precedence over chosen and chosen over hover. Pressing runs the action only while dead
 * reports false. The label is scaled down to fit the width, never below 55%.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The field buttons: one look with real states.
 * <ul>
 *   <li><b>enabled</b> - navy face, bronze edge, light text; hover lifts it
 *       to a lighter face with a gold edge</li>
 *   <li><b>disabled</b> - cold and flat with dim text, and pressing it does
 *       nothing</li>
 *   <li><b>selected</b> - warm orange face with a gold edge</li>
 * </ul>
 * Long labels never wrap or overrun - they shrink (floor 55%) to the width.
 */
final class V4Button extends AbstractButton {

    private static final int TEXT = 0xFFECECEC;
    private static final int TEXT_DEAD = 0xFF6E7078;

    /**
     * The suppliers are asked on every draw and press, so they can follow live screen state such
     * as the current page.
     */
    private final Runnable press;
    private final BooleanSupplier chosen;
    private final BooleanSupplier dead;

    /**
     * Never selected and never dead.
     */
    V4Button(int x, int y, int width, int height, Component label, Runnable press) {
        this(x, y, width, height, label, press, () -> false, () -> false);
    }

    V4Button(int x, int y, int width, int height, Component label, Runnable press, BooleanSupplier chosen,
             BooleanSupplier dead) {
        super(x, y, width, height, label);
        this.press = press;
        this.chosen = chosen;
        this.dead = dead;
    }

    /** Adds a hover tooltip; returns this button for chaining. */
    V4Button tip(Component text) {
        this.m_257544_(Tooltip.m_257550_(text));
        return this;
    }

    @Override
    public void m_5691_() {
        // Checked at press time, so a button that became dead after it was built does nothing.
        if (!this.dead.getAsBoolean()) this.press.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = this.m_252754_();
        int y = this.m_252907_();
        final int face;
        final int grad;
        final int edge;
        final int text;
        // The branch order sets precedence: a dead button ignores chosen and hover.
        if (this.dead.getAsBoolean()) {
            face = 0xFF24262E;
            grad = 0xFF16171C;
            edge = 0xFF3C3E46;
            text = TEXT_DEAD;
        } else if (this.chosen.getAsBoolean()) {
            face = 0xFFFAA03C;
            grad = 0xFF78320A;
            edge = V4Panel.GOLD;
            text = TEXT;
        } else if (this.m_198029_()) {
            face = 0xFF3C4C78;
            grad = 0xFF1C2440;
            edge = V4Panel.GOLD;
            text = TEXT;
        } else {
            face = 0xFF2C385C;
            grad = 0xFF141A30;
            edge = 0xFF966E1E;
            text = TEXT;
        }
        // Outer ring, body, top highlight, bottom shade.
        g.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, edge);
        // Each later fill covers part of the earlier, leaving the edge colour as a one-pixel ring.
        g.m_280024_(x + 1, y + 1, x + this.f_93618_ - 1, y + this.f_93619_ - 1, face, grad);
        g.m_280509_(x + 1, y + 1, x + this.f_93618_ - 1, y + 2, lighter(edge));
        g.m_280509_(x + 1, y + this.f_93619_ - 2, x + this.f_93618_ - 1, y + this.f_93619_ - 1, 0xFF06080F);

        Font font = Minecraft.m_91087_().f_91062_;
        // At least 1 so an empty label cannot divide by zero below.
        int textWidth = Math.max(1, font.m_92852_(this.m_6035_()));
        // Example: width 163 and label width 200 give (163-8)/200 = 0.775; label width 400 gives
        // 0.3875, raised to 0.55; a short label is capped at 1.
        float scale = Math.min(1.0F, Math.max(0.55F, (this.f_93618_ - 8.0F) / textWidth));
        // At or near full size the label is drawn unscaled at integer coordinates.
        if (scale >= 0.999F) {
            g.m_280653_(font, this.m_6035_(), x + this.f_93618_ / 2, y + (this.f_93619_ - 8) / 2 + 1, text);
        } else {
            // Moves the origin to the button centre, with the 8-pixel line height scaled too, then
            // scales and draws at 0,0 so the label shrinks about the centre; the matching pop
            // restores the pose for later drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + this.f_93618_ / 2.0F, y + (this.f_93619_ - 8.0F * scale) / 2.0F + 1.0F, 0.0F);
            g.m_280168_().m_85841_(scale, scale, 1.0F);
            g.m_280653_(font, this.m_6035_(), 0, 0, text);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Adds 60 to each colour channel, capped at 255, and forces full alpha; e.g. 0xFF966E1E (150,
     * 110, 30) becomes 0xFFD2AA5A (210, 170, 90).
     */
    private static int lighter(int argb) {
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 60);
        int gr = Math.min(255, ((argb >> 8) & 0xFF) + 60);
        int b = Math.min(255, (argb & 0xFF) + 60);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
