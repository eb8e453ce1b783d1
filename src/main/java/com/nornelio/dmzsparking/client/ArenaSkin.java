package com.nornelio.dmzsparking.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Textured frame pieces for the arena screens: backdrop, header, cards,
 * portrait frames, era marks and buttons.
 */
public final class ArenaSkin {
    /**
     * All arena textures live under this folder in the dmzsparking namespace.
     */
    private static final String ROOT = "textures/gui/arena/";

    private static ResourceLocation at(String file) {
        return ResourceLocation.fromNamespaceAndPath("dmzsparking", ROOT + file);
    }

    private static final ResourceLocation PLATE = at("panel_tile.png"); // backdrop panel
    private static final ResourceLocation CARD = at("card_frame.png"); // ninesliced card
    private static final ResourceLocation PORTRAIT = at("portrait_frame.png"); // chosen portrait
    private static final ResourceLocation PORTRAIT_GREY = at("portrait_frame_grey.png"); // unchosen portrait
    private static final ResourceLocation BUTTON = at("button.png"); // ninesliced, 3 states
    private static final ResourceLocation ICONS = at("saga_icons.png"); // 8 tab marks
    private static final ResourceLocation HEADER = at("header.png"); // title plate

    private static final int CARD_CORNER = 12;
    private static final int BUTTON_CORNER = 8;

    /** Button states, each 32px further down the button texture. */
    public enum Press {
        /**
         * Each offset is the v coordinate of that state's 32-pixel row in the button texture.
         */
        READY(0), OVER(32), DEAD(64);

        private final int offset;

        Press(int offset) {
            this.offset = offset;
        }
    }

    private ArenaSkin() {
    }

    /** Backdrop panel. */
    public static void plate(GuiGraphics g, SelectorCanvas c, float x, float y, float w, float h) {
        g.m_280543_(PLATE, c.x(x), c.y(y), c.size(w), c.size(h), 0, 0, 32, 32);
    }

    /** Title plate across the top; {@code h} is its height. */
    public static void header(GuiGraphics g, SelectorCanvas c, float h) {
        // Drawn from the origin, as wide as canvas x 960 maps to on screen.
        g.m_280543_(HEADER, 0, 0, c.x(960.0F), c.size(h), 0, 0, 256, 24);
    }

    /** Ninesliced card. */
    public static void card(GuiGraphics g, SelectorCanvas c, float x, float y, float w, float h) {
        g.m_280260_(CARD, c.x(x), c.y(y), c.size(w), c.size(h), CARD_CORNER, 48, 48, 0, 0);
    }

    /** Square portrait frame, grey when not chosen. */
    public static void portrait(GuiGraphics g, SelectorCanvas c, float x, float y, float side, boolean chosen) {
        g.m_280411_(chosen ? PORTRAIT : PORTRAIT_GREY, c.x(x), c.y(y), c.size(side), c.size(side),
               0.0F, 0.0F, 64, 64, 64, 64);
    }

    /** One of the eight era/tab marks. */
    public static void eraMark(GuiGraphics g, int x, int y, int side, int index) {
        // Indexes outside 0 to 7 clamp to the nearest mark. The sheet is 4 columns by 2 rows of 32
        // pixels, so index 5 reads u = 32, v = 32.
        int i = Math.max(0, Math.min(7, index));
        float u = (i % 4) * 32.0F;
        float v = (i / 4) * 32.0F;
        g.m_280411_(ICONS, x, y, side, side, u, v, 32, 32, 128, 64);
    }

    /** Ninesliced button in its current state. */
    public static void button(GuiGraphics g, SelectorCanvas c, float x, float y, float w, float h, Press press) {
        g.m_280260_(BUTTON, c.x(x), c.y(y), c.size(w), c.size(h), BUTTON_CORNER, 32, 32, 0, press.offset);
    }

    /**
     * State from the two facts a button actually has, so the caller never picks
     * a strip row.
     */
    public static Press pressFor(boolean enabled, boolean hovered) {
        // Disabled wins over hover, so a dead button never lights up.
        return !enabled ? Press.DEAD : hovered ? Press.OVER : Press.READY;
    }
}
