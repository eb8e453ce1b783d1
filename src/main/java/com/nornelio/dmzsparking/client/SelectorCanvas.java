package com.nornelio.dmzsparking.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * The drawing area of the selector, described like a picture in design pixels.
 *
 * <p>The design is a fixed 960x540 grid. It is scaled by one factor on both
 * axes so it fits the window, never below a floor, and centred; the gap around
 * it is left to the background.
 *
 * <p>Everything is drawn in the coordinates of the design (0,0 at the top-left)
 * and converted here; nothing in the screens should multiply by a scale again.
 */
public final class SelectorCanvas {

    /** The size of the design grid. */
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;

    /** The smallest scale the design is drawn at, even if it then overflows the window. */
    private static final float LEAST = 0.25f;

    /** The largest scale text is drawn at. */
    private static final float SHARPEST = 2.0f;

    private final float scale;
    private final int left;
    private final int top;

    public SelectorCanvas(int windowWidth, int windowHeight) {
        // Takes the smaller of the two ratios so the whole design fits both ways. A 1920x1080
        // window gives 2.0, and a 1280x1024 window gives min(1.333, 1.896) = 1.333.
        float fit = Math.min((float) windowWidth / WIDTH, (float) windowHeight / HEIGHT);
        // The floor wins on tiny windows. At 200x100 the fit is about 0.185, raised to 0.25, so
        // the design is 240x135 and left comes out as -20.
        this.scale = Math.max(LEAST, fit);
        // Signed rather than clamped: when the design is larger than the window
        // the offset goes negative and the design stays centred.
        this.left = Math.round((windowWidth - WIDTH * scale) / 2f);
        this.top = Math.round((windowHeight - HEIGHT * scale) / 2f);
    }

    /** Design pixels to screen pixels. */
    public float scale() {
        return scale;
    }

    /** The scale text is drawn at: the frame scale rounded to a whole step, between 1 and SHARPEST. */
    public float textScale() {
        // Math.round gives a whole step. A scale of 1.333 gives 1, 1.5 gives 2, 2.5 gives 3 and is
        // capped at 2, and 0.25 gives 0 and is raised to 1.
        return Math.min(SHARPEST, Math.max(1f, Math.round(scale)));
    }

    /** The font the selector's text is drawn in. */
    public static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dmzsparking", "menu");

    /** A literal component set in {@link #FONT}. */
    public static Component styled(String what) {
        return Component.m_237113_(what).m_6270_(
                Style.f_131099_.m_131150_(FONT));
    }

    /**
     * The room a length of text needs, in design pixels. Text is drawn at
     * {@link #textScale()} rather than the frame scale, so a size measured in
     * font pixels is converted before it is put in a layout.
     */
    public float textRoom(int pixelWidth) {
        // With textScale 1 and scale 1.333, 90 font pixels need 67.5 design pixels. At the 0.25
        // floor the same 90 need 360, because text never shrinks below 1.
        return pixelWidth * textScale() / scale;
    }

    /**
     * How far text on a slanted plate has to move sideways to follow the slant
     * at the height of the text's middle: the full lean at the plate's top,
     * none at its bottom.
     */
    public float leanShift(float plateTop, float plateHeight, float lean, float textTop, int lineHeight) {
        // A flat or negative plate would divide by zero below, so it gets no shift.
        if (plateHeight <= 0f) {
            return 0f;
        }
        float middle = textTop + textRoom(lineHeight) / 2f;
        // Clamped so text whose middle lies above the plate gets only the full lean, and text
        // below it gets none.
        float along = Math.max(0f, Math.min(1f, (middle - plateTop) / plateHeight));
        return lean * (1f - along);
    }

    /** The top of a line of text centred vertically on a plate. */
    public float middleOf(float plateTop, float plateHeight, int lineHeight) {
        return plateTop + plateHeight / 2f - textRoom(lineHeight) / 2f;
    }

    /** A design coordinate converted to a whole screen pixel. Always whole, so the art stays crisp. */
    public int x(float design) {
        // Each edge is rounded on its own rather than as origin plus width. Rectangles that share
        // a design edge therefore meet without a gap or overlap, though a width may vary by one
        // pixel.
        return left + Math.round(design * scale);
    }

    public int y(float design) {
        return top + Math.round(design * scale);
    }

    /** A design length in screen pixels, never less than one. */
    public int size(float design) {
        // The floor keeps one-design-pixel strips visible at scales below 1.
        return Math.max(1, Math.round(design * scale));
    }

    /** Whether a screen position lands inside a design rectangle, for hit testing. */
    public boolean in(double pointerX, double pointerY, float dx, float dy, float dw, float dh) {
        // Half-open, so a pointer on an edge shared by two rectangles hits only one of them.
        return pointerX >= x(dx) && pointerX < x(dx + dw)
            && pointerY >= y(dy) && pointerY < y(dy + dh);
    }

    // --- primitives, all in design coordinates ---

    /** A filled panel with an outline and a strip along its top edge. */
    public void panel(GuiGraphics g, float dx, float dy, float dw, float dh, int face, int edge) {
        int x0 = x(dx);
        int y0 = y(dy);
        int x1 = x(dx + dw);
        int y1 = y(dy + dh);
        g.m_280509_(x0, y0, x1, y1, face);
        // The strip is size(1) tall, so it is at least one screen pixel at any scale.
        g.m_280509_(x0, y0, x1, y0 + size(1), edge);
        g.m_280637_(x0, y0, x1 - x0, y1 - y0, edge);
    }

    public void bar(GuiGraphics g, float dx, float dy, float dw, float dh, int colour) {
        g.m_280509_(x(dx), y(dy), x(dx + dw), y(dy + dh), colour);
    }

    /** An unfilled rectangle. */
    public void outline(GuiGraphics g, float dx, float dy, float dw, float dh, int colour) {
        g.m_280637_(x(dx), y(dy), x(dx + dw) - x(dx), y(dy + dh) - y(dy), colour);
    }

    /** A vertical gradient, drawn one whole-pixel row at a time. */
    public void gradient(GuiGraphics g, float dx, float dy, float dw, float dh, int top, int bottom) {
        int y0 = y(dy);
        int y1 = y(dy + dh);
        int left = x(dx);
        int right = x(dx + dw);
        // The floor only guards the division; a zero-height area runs no rows. along reaches at
        // most (span-1)/span, so the last row stops just short of the bottom colour.
        int span = Math.max(1, y1 - y0);
        for (int row = y0; row < y1; row++) {
            g.m_280509_(left, row, right, row + 1, blend(top, bottom, (float) (row - y0) / span));
        }
    }

    /**
     * A vertical gradient slanted sideways, drawn one row at a time: each row is
     * shifted by {@code lean} design pixels at the top, tapering to none at the
     * bottom. Partly covered pixels at either end of a row are drawn with
     * reduced alpha.
     */
    public void slant(GuiGraphics g, float dx, float dy, float dw, float dh, float lean, int top, int bottom) {
        int y0 = y(dy);
        int y1 = y(dy + dh);
        int span = Math.max(1, y1 - y0);
        // Converted to screen pixels once; along is then the same fraction as in gradient.
        float leanPixels = dw == 0f ? 0f : lean * scale;
        for (int row = y0; row < y1; row++) {
            float along = (float) (row - y0) / span;
            int colour = blend(top, bottom, along);
            float shift = leanPixels * (1f - along);
            float leftEdge = x(dx) + shift;
            float rightEdge = x(dx + dw) + shift;
            // Only whole pixels lying fully between the edges go in the solid run. A left edge of
            // 10.4 gives a solid start of 11, with pixel 10 covered 0.6.
            int solidLeft = (int) Math.ceil(leftEdge);
            int solidRight = (int) Math.floor(rightEdge);
            if (solidRight > solidLeft) {
                g.m_280509_(solidLeft, row, solidRight, row + 1, colour);
            }
            // The partly covered pixels just outside the solid run on each side.
            edge(g, solidLeft - 1, row, colour, solidLeft - leftEdge);
            edge(g, solidRight, row, colour, rightEdge - solidRight);
        }
    }

    /** Draws one edge pixel with its alpha scaled by how much of it is covered. */
    private void edge(GuiGraphics g, int at, int row, int colour, float coverage) {
        // Also skips the zero coverage left when an edge falls exactly on a pixel boundary.
        if (coverage <= 0.02f) {
            return;
        }
        // Scales the colour's own alpha, so an already translucent colour stays proportionally
        // fainter.
        int alpha = Math.round(((colour >>> 24) & 0xFF) * Math.min(1f, coverage));
        g.m_280509_(at, row, at + 1, row + 1, (alpha << 24) | (colour & 0xFFFFFF));
    }

    /**
     * The aura: translucent rectangles of shrinking size stacked on {@code baseY},
     * the smaller ones more opaque, so it is brightest low in the middle.
     */
    public void aura(GuiGraphics g, float centreX, float baseY, float width, float height, int colour) {
        int rings = 7;
        // Largest first, so the smaller and more opaque rectangles land on top. Alpha runs from
        // 0x08 at ring 7 to round(26 * 6/7 + 8) = 30 at ring 1.
        for (int ring = rings; ring >= 1; ring--) {
            float part = (float) ring / rings;
            float w = width * part;
            float h = height * part;
            int alpha = Math.round(0x1A * (1f - part) + 0x08);
            g.m_280509_(
                x(centreX - w / 2f), y(baseY - h),
                x(centreX + w / 2f), y(baseY),
                (alpha << 24) | (colour & 0xFFFFFF));
        }
    }

    /** Evenly spaced diagonal lines across a rectangle, clipped to its sides. */
    public void speedLines(GuiGraphics g, float dx, float dy, float dw, float dh, int colour) {
        int y0 = y(dy);
        int y1 = y(dy + dh);
        // At least 3 screen pixels apart, so the lines never merge at small scales.
        int step = Math.max(3, size(14f));
        // The shift across the full height equals the height, so lines run at 45 degrees. Starting
        // that far left lets lines that enter through the bottom edge still be drawn.
        int lean = y1 - y0;
        for (int start = x(dx) - lean; start < x(dx + dw); start += step) {
            for (int row = y0; row < y1; row++) {
                // The bottom row sits at start+1 and the top row at start+height, so each line
                // climbs to the right.
                int at = start + (y1 - row);
                // A segment that would cross either side is dropped whole rather than cut.
                if (at < x(dx) || at + size(2f) > x(dx + dw)) {
                    continue;
                }
                g.m_280509_(at, row, at + Math.max(1, size(2f)), row + 1, colour);
            }
        }
    }

    /** Linear mix of two ARGB colours, {@code along} 0 -> 1. */
    public static int blend(int from, int to, float along) {
        // Out-of-range fractions are clamped, so the result never extrapolates past either colour.
        float t = Math.max(0f, Math.min(1f, along));
        int out = 0;
        // Four channels, alpha included. Each is masked to 8 bits, so sign bits from >> are
        // dropped, and the rounded mix stays within 0..255.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >> shift) & 0xFF;
            int b = (to >> shift) & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }
}
