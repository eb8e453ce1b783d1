// Stand-in for DragonMineZ's com.dragonminez.client.gui.dialogue.DialogueSkin (DragonMineZ can't be had here).
package com.dragonminez.client.gui.dialogue;

import net.minecraft.client.gui.GuiGraphics;

/** Draws the parts of the dialogue window (bands, tabs, option rows, input, chips) as flat fills. */
public class DialogueSkin {
    /** What an option row stands for. */
    public enum Role { NORMAL, SELECTED, DISABLED, BACK }

    private static int alpha(float a) {
        return Math.max(0, Math.min(255, Math.round(a * 255f))) << 24;
    }

    private static void fill(GuiGraphics g, float x, float y, float w, float h, int argb) {
        g.m_280509_(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), argb);
    }

    public static void band(GuiGraphics g, float x, float y, float w, float h, float a) {
        fill(g, x, y, w, h, alpha(a * 0.8f) | 0x050B06);
    }

    public static void tab(GuiGraphics g, float x, float y, float w, float h) {
        fill(g, x, y, w, h, 0xFF16241A);
    }

    public static void row(GuiGraphics g, Role role, float x, float y, float w, float h, float a) {
        int rgb = switch (role) {
            case SELECTED -> 0x2E5A36;
            case DISABLED -> 0x202020;
            case BACK -> 0x3A2A10;
            default -> 0x16241A;
        };
        fill(g, x, y, w, h, alpha(a) | rgb);
    }

    public static void input(GuiGraphics g, float x, float y, float w, float h, float a) {
        fill(g, x, y, w, h, alpha(a) | 0x0B140D);
    }

    public static void chip(GuiGraphics g, float x, float y, float w, float h, float a) {
        fill(g, x, y, w, h, alpha(a) | 0x2E5A36);
    }
}
