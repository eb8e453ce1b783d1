/*
 * Draws and handles a menu button shaped as a slanted panel, whose colours, border and text follow
 * one of seven looks and whether the mouse is over it. The look also decides whether a press runs
 * the callback and which sound plays. The text takes one of three layouts: after a symbol drawn at
 * the left, centred and optionally scaled, or left-aligned. The builder-style setters return the
 * same button so they can be chained after construction.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class SlantButton extends AbstractButton {
    private final Runnable press;
    private final Symbol symbol;
    private final float slant;
    private Look look;
    private boolean wordless;
    /**
     * Only used when there is no symbol; the symbol layout takes precedence over centring.
     */
    private boolean centred;

    public enum Look { AREA, AREA_CHOSEN, PAGE, PAGE_CHOSEN, ACTION, PRIMARY, DEAD }

    @FunctionalInterface
    public interface Symbol { void draw(GuiGraphics g, float x, float y, float size); }

    /**
     * Text scale for the centred layout; 1 means unscaled.
     */
    private float scale = 1f;

    public SlantButton(int x, int y, int w, int h, float slant, Component label, Look look,
                       Symbol symbol, Runnable press) {
        super(x, y, w, h, label);
        this.slant = slant;
        this.look = look;
        this.symbol = symbol;
        this.press = press;
    }

    public SlantButton wordless(boolean value) {
        this.wordless = value;
        return this;
    }

    public SlantButton centred() {
        this.centred = true;
        return this;
    }

    /**
     * Turns centring on as well, since scaled text is laid out only by the centred branch.
     */
    public SlantButton scale(float factor) {
        this.scale = factor;
        this.centred = true;
        return this;
    }

    public SlantButton look(Look value) {
        this.look = value;
        // Keeps the inherited flag in step with the look: false for DEAD, true for every other
        // look.
        this.f_93623_ = value != Look.DEAD;
        return this;
    }

    public Look look() { return look; }

    @Override
    public void m_5691_() {
        // A DEAD button swallows the press, so the callback never runs for it.
        if (look != Look.DEAD) press.run();
    }

    @Override
    public void m_7435_(SoundManager sounds) {
        // Area and page tabs play the menu-switch sound; every other look keeps the inherited
        // sound.
        if (look == Look.AREA || look == Look.AREA_CHOSEN || look == Look.PAGE || look == Look.PAGE_CHOSEN) {
            sounds.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        } else {
            super.m_7435_(sounds);
        }
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A DEAD button never shows the hover variant, even with the mouse over it.
        boolean hot = m_198029_() && look != Look.DEAD;
        int top;
        int bottom;
        int edge;
        float thick;
        int word;
        // Picks the gradient's top and bottom colours, the edge colour and thickness, and the text
        // colour; where a case has two values, the first is the hover one.
        switch (look) {
            case AREA_CHOSEN, PRIMARY -> {
                top = hot ? 0xFFFFA24A : 0xFFF68E2C;
                bottom = 0xFFBE5010;
                edge = 0xFFF5C850;
                thick = 0.75f;
                word = 0xFFECECEC;
            }
            case PAGE_CHOSEN -> {
                top = 0xF5281E0E;
                bottom = 0xF5181006;
                edge = 0xFFF5C850;
                thick = 0.75f;
                word = 0xFFF5C850;
            }
            case PAGE -> {
                top = hot ? 0xF02A3252 : 0xE614182A;
                bottom = hot ? 0xF0141A2E : 0xE60A0C16;
                edge = hot ? 0xFFF5C850 : 0xFF465270;
                thick = 0.5f;
                word = hot ? 0xFFECECEC : 0xFFCDD4E4;
            }
            case ACTION -> {
                top = hot ? 0xFA3C4C78 : 0xFA1E2642;
                bottom = hot ? 0xFA1C2440 : 0xFA101426;
                edge = 0xFFF5C850;
                thick = hot ? 0.75f : 0.5f;
                word = 0xFFECECEC;
            }
            case DEAD -> {
                top = 0xFA30323A;
                bottom = 0xFA202228;
                edge = 0xFF5A5E68;
                thick = 0.5f;
                word = 0xFF8C9098;
            }
            // Covers AREA, the only look without its own case.
            default -> {
                top = hot ? 0xF02A3456 : 0xF01A2036;
                bottom = hot ? 0xF0141A30 : 0xF00C0F1C;
                edge = hot ? 0xFFF5C850 : 0xFF465270;
                thick = 0.5f;
                word = hot ? 0xFFECECEC : 0xFFCDD4E4;
            }
        }
        float x = m_252754_();
        float y = m_252907_();
        MenuPaint.panel(g, x, y, m_5711_(), m_93694_(), slant, top, bottom, edge, thick);

        Font font = Minecraft.m_91087_().f_91062_;
        // Centres an 8-pixel line of text vertically and moves it down one more pixel; for a
        // height of 20 this gives y + 7.
        float textY = y + (m_93694_() - 8) / 2f + 1f;
        if (symbol != null) {
            // The symbol is at most 14 pixels and leaves 3 pixels above and below: a height of 20
            // gives 14, a height of 16 gives 10.
            float size = Math.min(14f, m_93694_() - 6f);
            symbol.draw(g, x + 7f, y + (m_93694_() - size) / 2f, size);
            if (!wordless) {
                // Text starts 4 pixels after the symbol and is cut to fit the rest; for a width of
                // 100 and a symbol of 14 it starts at x + 25 and gets 71 pixels.
                MenuPaint.text(g, font, MenuPaint.fit(font, m_6035_(), (int) (m_5711_() - 15 - size)),
                    x + 7f + size + 4f, textY, word, true);
            }
        } else if (centred) {
            // Fits against unscaled width, so the room left between the two slants is divided by
            // the scale: width 100, slant 6, scale 0.8 gives 110.
            FormattedCharSequence line = MenuPaint.fit(font, m_6035_(), (int) ((m_5711_() - 2f * slant) / scale));
            // Scaled back to screen pixels, so the centring below uses the width actually drawn.
            float textWidth = font.m_92724_(line) * scale;
            MenuPaint.text(g, font, line,
                x + (m_5711_() - textWidth) / 2f,
                scale == 1f ? textY : y + (m_93694_() - 8f * scale) / 2f + 0.5f,
                word, true, scale);
        } else {
            // Left-aligned text starts 9 pixels in and gets the width minus 13.
            MenuPaint.text(g, font, MenuPaint.fit(font, m_6035_(), m_5711_() - 13), x + 9f, textY, word, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
