// Stand-in for DragonMineZ's com.dragonminez.client.util.TextUtil (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text drawing helpers: bordered strings and the advanced tooltip; all text goes through GuiGraphics. */
public class TextUtil {
    public static final int DEFAULT_BORDER = 0x000000;

    public static void drawStringWithBorder(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        drawStringWithBorder(g, font, text, x, y, color, DEFAULT_BORDER);
    }

    public static void drawStringWithBorder(GuiGraphics g, Font font, Component text, int x, int y, int color, int borderColor) {
        g.m_280614_(font, text, x, y, color, false);
    }

    public static void drawStringWithBorder(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color) {
        drawStringWithBorder(g, font, text, x, y, color, DEFAULT_BORDER);
    }

    public static void drawStringWithBorder(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color, int borderColor) {
        g.m_280649_(font, text, x, y, color, false);
    }

    public static void drawCenteredStringWithBorder(GuiGraphics g, Font font, Component text, int centerX, int y, int color) {
        drawCenteredStringWithBorder(g, font, text, centerX, y, color, DEFAULT_BORDER);
    }

    public static void drawCenteredStringWithBorder(GuiGraphics g, Font font, Component text, int centerX, int y, int color, int borderColor) {
        int width = font == null ? 0 : font.m_92852_(text);
        drawStringWithBorder(g, font, text, centerX - width / 2, y, color, borderColor);
    }

    /** Title, description and extra lines, drawn as one tooltip at the mouse. */
    public static void renderAdvancedTooltip(GuiGraphics g, Font font, int mouseX, int mouseY, int screenWidth, int screenHeight,
                                             Component title, List<Component> description, List<Component> extras, int color) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (title != null) lines.add(title.m_7532_());
        if (description != null) for (Component line : description) lines.add(line.m_7532_());
        if (extras != null) for (Component line : extras) lines.add(line.m_7532_());
        g.m_280245_(font, lines, mouseX, mouseY);
    }
}
