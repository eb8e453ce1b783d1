/*
 * Drawing helpers for the menu screens: flat and gradient shapes become coloured quads written
 * into the GuiGraphics buffer for a single render type, icons are blitted from texture sheets, the
 * header band goes straight through the tesselator, and text is laid out in the menu font. quad,
 * and so rect, rule, line and arrow, open the buffer once per shape. panel, plate, outline, disc,
 * ring, arc and slantEdge instead write many quads through raw and vertex before one closing call.
 * Every vertex passes through the current pose matrix, so a caller's push, translate and scale
 * apply to all of it. Most finished draws are reported through counted, and fit, plain and the
 * sequence overloads of text hand their strings to CutTooltip.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.util.TextUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.client.KiSignature;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Low level paint primitives plus the small composed bits every page shares: the
 * menu font, text helpers, number formats and icon atlas blits. */
public final class MenuPaint {

    /** A ring of dots around (cx, cy), squashed vertically and turning with time;
     * every sixth dot is larger and brighter. */
    public static void sigil(GuiGraphics g, float cx, float cy, float radius, int colour, float time) {
        // 48 dots; i % 6 == 0 picks 8 of them (i = 0, 6, ... 42) to draw 3x3 at alpha 140, and the
        // other 40 are 1x1 at alpha 60.
        for (int i = 0; i < 48; i++) {
            // The angle step is PI / 24 (7.5 degrees), so 48 steps close the circle, and time *
            // 0.002 turns the whole ring: time = 500 adds one radian.
            double a = i * Math.PI / 24 + time * 0.002;
            float px = cx + (float) Math.cos(a) * radius;
            // The vertical radius is scaled by 0.8, giving an ellipse; a radius of 40 spans 80
            // wide by 64 tall.
            float py = cy + (float) Math.sin(a) * radius * 0.8f;
            // Each dot is a rect whose top-left corner sits on the ring point, so the larger dots
            // reach 3 px right of and below it rather than centring on it.
            rect(g, px, py, i % 6 == 0 ? 3f : 1f, i % 6 == 0 ? 3f : 1f, withAlpha(colour, i % 6 == 0 ? 140 : 60));
        }
    }

    /** The menu's display font. */
    public static final ResourceLocation DMZ_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    /**
     * The 256x256 button sheet that dmzSymbol and the keyed Pictures refer to.
     */
    public static final ResourceLocation DMZ_MENU_ICONS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/menubuttons.png");
    /**
     * A 128x64 sheet of 32x32 cells, indexed by sagaSymbol.
     */
    public static final ResourceLocation SAGA_ICONS = ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/gui/arena/saga_icons.png");
    /**
     * Stretched over a slanted band by headerBand.
     */
    public static final ResourceLocation HEADER = ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/gui/arena/header.png");
    public static final ResourceLocation EXCLAMATION = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/quest/exclamation_mark_quest.png");

    /**
     * Packed ARGB colours written as signed decimal ints; many callers replace their alpha byte
     * with withAlpha before drawing.
     */
    public static final int NIGHT_TOP = -15196620;
    public static final int NIGHT_BOTTOM = -15986916;
    public static final int BLUE_GREY = -12168592;
    public static final int GOLD = -669616;
    public static final int GOLD_DARK = -6918626;
    public static final int ORANGE = -1148898;
    public static final int ORANGE_TOP = -618964;
    public static final int ORANGE_BOTTOM = -4304880;
    public static final int WHITE = -1250068;
    public static final int GREY = -6906192;
    public static final int LIGHT = -3287836;
    public static final int TEAL = -9508609;
    public static final int RED = -40876;
    public static final int GREEN = -8987044;
    public static final int YELLOW = -12973;
    public static final int CALM_BLUE = -6897921;
    public static final int RIM = -5066544;
    public static final int AMBER = -675282;
    /**
     * Plate gradient and inner-line colours; plate always re-alphas them from its alpha argument.
     */
    private static final int PLATE_TOP = -15197662;
    private static final int PLATE_BOTTOM = -15855851;
    private static final int PLATE_INNER = -16447990;
    /** Alpha factor for the faded part of a plate. */
    private static final float FADED = 0.18f;

    private MenuPaint() {}

    /** A slanted plane: top edge shifted right by {@code slant}, vertical gradient. */
    public static void slant(GuiGraphics g, float x, float y, float w, float h, float slant, int top, int bottom) {
        // Corners run top-left, top-right, bottom-right, bottom-left: the top edge spans x + slant
        // to x + w and the bottom spans x to x + w - slant, so every row is w - slant wide and the
        // plane leans right.
        quad(g, x + slant, y, x + w, y, x + w - slant, y + h, x, y + h, top, top, bottom, bottom);
    }

    /** Stroke hugging the four edges of a slanted plane. */
    public static void slantEdge(GuiGraphics g, float x, float y, float w, float h, float slant, float thick, int colour) {
        // Only the stroke is drawn, into a fresh buffer, and it is counted as one draw.
        edge(g.m_280091_().m_6299_(RenderType.m_285907_()), g.m_280168_().m_85850_().m_252922_(), x, y, w, h, slant, thick, colour);
        g.m_280262_();
        counted(1);
    }

    /** The four edge strips of {@link #slantEdge}, written into {@code b}. */
    private static void edge(VertexConsumer b, Matrix4f pose, float x, float y, float w, float h, float slant, float thick, int colour) {
        // horizontal shift of the slanted sides over one stroke thickness
        float horiz = h <= 0f ? 0f : slant * thick / h;
        // The four strips are top, bottom, left slanted side and right slanted side; each side
        // strip is thick wide at every height and follows the same slope as the plane.
        raw(b, pose, x + slant, y, x + w, y, x + w - horiz, y + thick, x + slant - horiz, y + thick, colour, colour, colour, colour);
        raw(b, pose, x + horiz, y + h - thick, x + w - slant + horiz, y + h - thick, x + w - slant, y + h, x, y + h, colour, colour, colour, colour);
        raw(b, pose, x + slant, y, x + slant + thick, y, x + thick, y + h, x, y + h, colour, colour, colour, colour);
        raw(b, pose, x + w - thick, y, x + w, y, x + w - slant, y + h, x + w - slant - thick, y + h, colour, colour, colour, colour);
    }

    /** A slanted plane with an optional edge stroke, in one buffer batch. */
    public static void panel(GuiGraphics g, float x, float y, float w, float h, float slant, int top, int bottom, int edge, float thick) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer b = g.m_280091_().m_6299_(RenderType.m_285907_());
        // The fill is written before the stroke into the same buffer, so the stroke lands on top
        // of it. A thick of 0 or less skips the stroke, and the edge colour is then unused.
        raw(b, pose, x + slant, y, x + w, y, x + w - slant, y + h, x, y + h, top, top, bottom, bottom);
        if (thick > 0f) {
            edge(b, pose, x, y, w, h, slant, thick, edge);
        }
        g.m_280262_();
        counted(1);
    }

    /** A titled card: a slanted panel with an accent line and the title fitted inside. */
    public static void card(GuiGraphics g, Font font, float x, float y, float w, float h, Component title, int accent) {
        // A fixed slant of 6, both gradient colours at alpha 236 and a 0.5 px blue-grey stroke.
        panel(g, x, y, w, h, 6f, withAlpha(NIGHT_TOP, 236), withAlpha(NIGHT_BOTTOM, 236), BLUE_GREY, 0.5f);
        // The accent line is 0.75 px tall and starts 8 px in, which clears the slanted top-left
        // corner.
        quad(g, x + 8f, y, x + w, y, x + w, y + 0.75f, x + 8f, y + 0.75f, accent, accent, accent, accent);
        // The title is fitted to w - 20, leaving the 10 px start offset plus 10 px on the right.
        text(g, font, fit(font, title, (int) (w - 20f)), x + 10f, y + 5f, GREY, false);
    }

    public static void plate(GuiGraphics g, float x, float y, float w, float h, int alpha, boolean accent) {
        // A fadeFrom of -1 means no fade whenever the plate starts at x >= -3, because the fade
        // only applies when fadeFrom lies strictly between x + 2 and x + w - 2.
        plate(g, x, y, w, h, alpha, accent, -1f);
    }

    /** A framed plate with a rim and an inner line. When {@code fadeFrom} lies inside
     * the plate, the body fades out from there to the right edge; {@code accent} adds
     * an amber tick along the top. */
    public static void plate(GuiGraphics g, float x, float y, float w, float h, int alpha, boolean accent, float fadeFrom) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer b = g.m_280091_().m_6299_(RenderType.m_285907_());
        int top = withAlpha(PLATE_TOP, alpha);
        int bottom = withAlpha(PLATE_BOTTOM, alpha);
        // Any fadeFrom outside the open range (x + 2, x + w - 2) falls back to the right inner
        // edge, so the solid body fills the whole width and the fade quad below is skipped.
        float fade = fadeFrom > x + 2f && fadeFrom < x + w - 2f ? fadeFrom : x + w - 2f;
        // The body spans the full height but stops 2 px short of each side; the side columns below
        // fill those gaps between y + 2 and y + h - 2, leaving the 2x2 corners for the rounded rim
        // pixels.
        raw(b, pose, x + 2f, y, fade, y, fade, y + h, x + 2f, y + h, top, top, bottom, bottom);
        if (fade < x + w - 2f) {
            // Example: alpha 200 gives round(200 * 0.18) = 36 at the right end of the fade.
            int faded = Math.round(alpha * FADED);
            int topFaded = withAlpha(PLATE_TOP, faded);
            int bottomFaded = withAlpha(PLATE_BOTTOM, faded);
            // Left corners keep the full colour and right corners take the faded one, so the alpha
            // falls linearly from fade to the right inner edge.
            raw(b, pose, fade, y, x + w - 2f, y, x + w - 2f, y + h, fade, y + h, top, topFaded, bottomFaded, bottom);
        }
        // When fading, the right side column uses the faded alpha, so it does not stand out
        // against the faded body.
        int edgeTop = fade < x + w - 2f ? withAlpha(PLATE_TOP, Math.round(alpha * FADED)) : top;
        int edgeBottom = fade < x + w - 2f ? withAlpha(PLATE_BOTTOM, Math.round(alpha * FADED)) : bottom;
        raw(b, pose, x, y + 2f, x + 2f, y + 2f, x + 2f, y + h - 2f, x, y + h - 2f, top, top, bottom, bottom);
        raw(b, pose, x + w - 2f, y + 2f, x + w, y + 2f, x + w, y + h - 2f, x + w - 2f, y + h - 2f, edgeTop, edgeTop, edgeBottom, edgeBottom);
        // The inner line sits 1 px inside the rim and is 20 alpha stronger than the body, capped
        // at 255 because withAlpha would otherwise wrap 256 round to 0.
        int inner = withAlpha(PLATE_INNER, Math.min(255, alpha + 20));
        rawRect(b, pose, x + 2f, y + 1f, w - 4f, 0.75f, inner);
        rawRect(b, pose, x + 2f, y + h - 1.75f, w - 4f, 0.75f, inner);
        rawRect(b, pose, x + 1f, y + 2f, 0.75f, h - 4f, inner);
        rawRect(b, pose, x + w - 1.75f, y + 2f, 0.75f, h - 4f, inner);
        // The rim uses RIM's own alpha, not the alpha argument, so it stays the same strength on
        // faint plates.
        rawRect(b, pose, x + 2f, y, w - 4f, 1f, RIM);
        rawRect(b, pose, x + 2f, y + h - 1f, w - 4f, 1f, RIM);
        rawRect(b, pose, x, y + 2f, 1f, h - 4f, RIM);
        rawRect(b, pose, x + w - 1f, y + 2f, 1f, h - 4f, RIM);
        // rounded corner pixels
        rawRect(b, pose, x + 1f, y + 1f, 1f, 1f, RIM);
        rawRect(b, pose, x + w - 2f, y + 1f, 1f, 1f, RIM);
        rawRect(b, pose, x + 1f, y + h - 2f, 1f, 1f, RIM);
        rawRect(b, pose, x + w - 2f, y + h - 2f, 1f, 1f, RIM);
        if (accent) {
            // The tick is a quarter of the width, capped at 70: w = 200 gives 50, and w = 400
            // gives 70.
            rawRect(b, pose, x + 2f, y, Math.min(70f, w * 0.25f), 1f, AMBER);
        }
        g.m_280262_();
        counted(1);
    }

    /**
     * Goes through quad, so each rect opens its own buffer and counts as one draw.
     */
    public static void rect(GuiGraphics g, float x, float y, float w, float h, int colour) {
        quad(g, x, y, x + w, y, x + w, y + h, x, y + h, colour, colour, colour, colour);
    }

    /** A thin rectangular outline. */
    public static void outline(GuiGraphics g, float x, float y, float w, float h, int colour) {
        // Four 0.75 px strips inside the given box, batched into one draw; the corners are covered
        // twice.
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer b = g.m_280091_().m_6299_(RenderType.m_285907_());
        rawRect(b, pose, x, y, w, 0.75f, colour);
        rawRect(b, pose, x, y + h - 0.75f, w, 0.75f, colour);
        rawRect(b, pose, x, y, 0.75f, h, colour);
        rawRect(b, pose, x + w - 0.75f, y, 0.75f, h, colour);
        g.m_280262_();
        counted(1);
    }

    public static float chipWidth(Font font, Component label, float scale) {
        // The 8 adds 4 px of padding on each side; chip draws its text 4 px in.
        return font.m_92852_(label) * scale + 8f;
    }

    /** A small outlined label chip; returns its width. */
    public static float chip(GuiGraphics g, Font font, float x, float y, Component label, int colour, float scale) {
        float cw = chipWidth(font, label, scale);
        // Height is one scaled 9 px text line plus 3 px: 12 at scale 1 and 16.5 at scale 1.5.
        float ch = 9f * scale + 3f;
        rect(g, x, y, cw, ch, 0xC0080A10);
        outline(g, x, y, cw, ch, colour);
        text(g, font, label, x + 4f, y + 2f, colour, false, scale);
        return cw;
    }

    /** Four vertices of a quad into an open buffer. */
    static void raw(VertexConsumer b, Matrix4f pose, float x0, float y0, float x1, float y1,
                    float x2, float y2, float x3, float y3,
                    int c0, int c1, int c2, int c3) {
        // Emitted in the order 0, 3, 2, 1, the same order quad uses, so buffered and single quads
        // share one winding. Callers pass corners clockwise from top-left.
        vertex(b, pose, x0, y0, c0);
        vertex(b, pose, x3, y3, c3);
        vertex(b, pose, x2, y2, c2);
        vertex(b, pose, x1, y1, c1);
    }

    private static void rawRect(VertexConsumer b, Matrix4f pose, float x, float y, float w, float h, int colour) {
        raw(b, pose, x, y, x + w, y, x + w, y + h, x, y + h, colour, colour, colour, colour);
    }

    /** A solid disc fanned out from its centre. */
    public static void disc(GuiGraphics g, float cx, float cy, float r, int colour) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer b = g.m_280091_().m_6299_(RenderType.m_285907_());
        // 28 wedges; each is a quad whose first and last vertices are both the centre, so it draws
        // as a triangle.
        int sides = 28;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides;
            double a1 = Math.PI * 2 * (i + 1) / sides;
            float x0 = cx + (float) Math.cos(a0) * r, y0 = cy + (float) Math.sin(a0) * r;
            float x1 = cx + (float) Math.cos(a1) * r, y1 = cy + (float) Math.sin(a1) * r;
            raw(b, pose, cx, cy, x0, y0, x1, y1, cx, cy, colour, colour, colour, colour);
        }
        g.m_280262_();
        counted(1);
    }

    /** A thick stroked ring. */
    public static void ring(GuiGraphics g, float cx, float cy, float r, float thickness, int colour) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer b = g.m_280091_().m_6299_(RenderType.m_285907_());
        // 32 segments. The inner radius is clamped at 0, so a thickness of r or more fills the
        // ring solid to the centre.
        int sides = 32;
        float inner = Math.max(0f, r - thickness);
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides;
            double a1 = Math.PI * 2 * (i + 1) / sides;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            raw(b, pose, cx + c0 * r, cy + s0 * r, cx + c1 * r, cy + s1 * r,
                    cx + c1 * inner, cy + s1 * inner, cx + c0 * inner, cy + s0 * inner,
                    colour, colour, colour, colour);
        }
        g.m_280262_();
        counted(1);
    }

    /** An arrow head pointing along {@code angle} (radians, 0 = up). */
    public static void arrow(GuiGraphics g, float cx, float cy, float len, double angle, int colour) {
        // The head fits a len x len box. Example: len 20 gives half 10, tip at (0, -10), wings at
        // (±7.2, 10) and the recess at (0, 4.5).
        float half = len / 2f;
        // a simple fin: point, two swept wings, a small recess
        float[][] tip = {{0, -half}, {half * 0.72f, half}, {0, half * 0.45f}, {-half * 0.72f, half}};
        // Rotation uses x' = x*cos - y*sin and y' = x*sin + y*cos with y pointing down, so a
        // positive angle turns clockwise on screen: PI / 2 moves the tip from (0, -half) to (half,
        // 0), pointing right.
        float s = (float) Math.sin(angle), c = (float) Math.cos(angle);
        float[] xs = new float[4], ys = new float[4];
        for (int i = 0; i < 4; i++) {
            xs[i] = cx + tip[i][0] * c - tip[i][1] * s;
            ys[i] = cy + tip[i][0] * s + tip[i][1] * c;
        }
        // The recess makes the four points concave; they are passed straight to quad as one shape.
        quad(g, xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3], colour, colour, colour, colour);
    }

    /** A straight line from (x0,y0) to (x1,y1) as a thin quad. */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float thickness, int colour) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        // Lines shorter than 0.0001 px are skipped, which also keeps the normal below from
        // dividing by zero.
        if (len < 0.0001f) return;
        // (px, py) is the unit normal scaled to half the thickness. Example: (0,0) to (10,0) with
        // thickness 2 gives px 0 and py 1, so the quad spans y from -1 to 1.
        float px = -dy / len * thickness / 2f, py = dx / len * thickness / 2f;
        quad(g, x0 - px, y0 - py, x1 - px, y1 - py, x1 + px, y1 + py, x0 + px, y0 + py, colour, colour, colour, colour);
    }

    /** An arc stroke (annulus sector), built as a fan of quads. Degrees measure
     * clockwise from the right (+x). */
    public static void arc(GuiGraphics g, float cx, float cy, float r, float thickness, float startDeg, float endDeg, int colour) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer b = g.m_280091_().m_6299_(RenderType.m_285907_());
        // About one segment per 10 degrees, with at least 4: a 90 degree arc gets 9 and a 20
        // degree arc gets 4. With y pointing down, increasing angles run clockwise.
        int sides = Math.max(4, Math.round(Math.abs(endDeg - startDeg) / 10f));
        float inner = Math.max(0f, r - thickness);
        for (int i = 0; i < sides; i++) {
            // The angle is interpolated rather than stepped, so endDeg below startDeg sweeps
            // backwards, and equal angles give zero-width segments.
            double a0 = Math.toRadians(startDeg + (endDeg - startDeg) * i / sides);
            double a1 = Math.toRadians(startDeg + (endDeg - startDeg) * (i + 1) / sides);
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            raw(b, pose, cx + c0 * r, cy + s0 * r, cx + c1 * r, cy + s1 * r,
                    cx + c1 * inner, cy + s1 * inner, cx + c0 * inner, cy + s0 * inner,
                    colour, colour, colour, colour);
        }
        g.m_280262_();
        counted(1);
    }

    /** An icon: a region of a sheet, or a keyed symbol when {@code keyed} is set. */
    public record Picture(ResourceLocation sheet, int u, int v, int w, int h, int sheetW, int sheetH, int keyed) {
        public Picture(ResourceLocation sheet, int u, int v, int w, int h, int sheetW, int sheetH) {
            this(sheet, u, v, w, h, sheetW, sheetH, -1);
        }
        public void draw(GuiGraphics g, float x, float y, float size) {
            // Any keyed value of 0 or more goes to KeyedSymbols, and the sheet fields are then not
            // used by draw; the seven-argument constructor sets keyed to -1, so those Pictures
            // always blit their sheet region.
            if (keyed >= 0) KeyedSymbols.draw(g, keyed, x, y, size);
            else MenuPaint.icon(g, sheet, x, y, size, u, v, w, h, sheetW, sheetH);
        }
    }
    public static final Picture SCOUTER = new Picture(dmzTexture("item/green_scouter.png"), 0, 0, 16, 16, 16, 16);
    public static final Picture SAIYAN = new Picture(dmzTexture("gui/hud/racial_icons/saiyan.png"), 0, 16, 16, 16, 16, 32);
    public static final Picture DRAGON_BALL = new Picture(dmzTexture("item/dball4.png"), 0, 0, 48, 48, 48, 48);
    public static final Picture GROUP = new Picture(MenuPaint.DMZ_MENU_ICONS, 122, 2, 16, 16, 256, 256, 0);
    public static final Picture POD = new Picture(dmzTexture("item/saiyan_ship.png"), 0, 0, 32, 32, 32, 32);
    public static final Picture GEAR = new Picture(MenuPaint.DMZ_MENU_ICONS, 102, 2, 16, 16, 256, 256, 1);
    public static final Picture RUN = new Picture(MenuPaint.DMZ_MENU_ICONS, 22, 2, 16, 16, 256, 256, 2);
    /**
     * Prefixes "textures/" and uses the dragonminez namespace, so the constants above pass paths
     * relative to that folder.
     */
    private static ResourceLocation dmzTexture(String rel) { return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/" + rel); }

    /** A header band for the current page: icon, small kicker, big page title. */
    public static void pageHeader(GuiGraphics g, Font font, float y, float w, Picture icon, Component kicker, Component title) {
        // The band is 30 tall with its bottom edge cut 14 px short on the right.
        headerBand(g, 0f, y, w, 30f, 14f);
        float tx = 14f;
        if (icon != null) {
            icon.draw(g, 12f, y + 5f, 20f);
            // The icon sits at x 12 and is 20 wide, so the text starts at 40, clear of its right
            // edge at 32.
            tx = 40f;
        }
        text(g, font, fit(font, kicker, (int) (w - tx - 18f)), tx, y + 2f, GREY, false);
        // The title is drawn at scale 1.5, so its unscaled limit is the space divided by 1.5.
        // Example: w 300 with an icon leaves 242 px for the kicker and (int) 161.33 = 161 for the
        // title.
        text(g, font, fit(font, title, (int) ((w - tx - 18f) / 1.5f)), tx, y + 11f, GOLD, true, 1.5f);
    }

    public static Component kicker(SparkingMenu.Page page) {
        // With no area an empty component is used, so the kicker then begins with the separator.
        Component area = page.area() == null ? Component.m_237119_() : MenuBar.areaLabel(page.area());
        MutableComponent text = Component.m_237119_().m_7220_(area).m_7220_(lit("  >  ")).m_7220_(MenuBar.pageLabel(page));
        // The menu font is applied to the whole chain, and parts without a font of their own
        // inherit it.
        return text.m_130948_(Style.f_131099_.m_131150_(DMZ_FONT));
    }

    /** A small compass: a dark disc, a gold ring and an arrow along {@code angle}. */
    public static void compass(GuiGraphics g, float cx, float cy, float radius, double angle) {
        disc(g, cx, cy, radius, 0xFF0E1222);
        ring(g, cx, cy, radius, 0.75f, GOLD);
        // The arrow's half length is 0.625 * radius, so it stays inside the ring.
        arrow(g, cx, cy, radius * 1.25f, angle, GOLD);
    }

    /** A titled band: a small panel centred on cx with rules running out to x0 and x1. */
    public static void band(GuiGraphics g, Font font, float cx, float y, Component title, int colour, float x0, float x1) {
        // 28 px of padding around the title width, 14 on each side.
        float w = font.m_92852_(title) + 28f;
        // Each rule stops 2 px short of the panel and sits at y + 7, the panel's vertical middle.
        rect(g, x0, y + 7f, cx - w / 2f - x0 - 2f, 1f, BLUE_GREY);
        rect(g, cx + w / 2f + 2f, y + 7f, x1 - (cx + w / 2f + 2f), 1f, BLUE_GREY);
        panel(g, cx - w / 2f, y, w, 14f, 3f, withAlpha(NIGHT_TOP, 240), withAlpha(NIGHT_BOTTOM, 240), RIM, 0.75f);
        centred(g, font, title, cx, y + 3.5f, colour, true);
    }

    /** A teal notification pip. */
    public static void newDot(GuiGraphics g, float x, float y) {
        rect(g, x, y, 2f, 2f, TEAL);
    }

    public static void rule(GuiGraphics g, float x0, float y, float x1, int colour) {
        // A horizontal hairline 0.5 px tall from x0 to x1.
        quad(g, x0, y, x1, y, x1, y + 0.5f, x0, y + 0.5f, colour, colour, colour, colour);
    }

    /** One coloured quad, corners given in order. */
    public static void quad(GuiGraphics g, float x0, float y0, float x1, float y1,
                            float x2, float y2, float x3, float y3,
                            int c0, int c1, int c2, int c3) {
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        // Unlike the batched helpers, each quad call opens its own buffer and counts as one draw,
        // so a drawing built from many quad calls reports that many.
        VertexConsumer buffer = g.m_280091_().m_6299_(RenderType.m_285907_());
        vertex(buffer, matrix, x0, y0, c0);
        vertex(buffer, matrix, x3, y3, c3);
        vertex(buffer, matrix, x2, y2, c2);
        vertex(buffer, matrix, x1, y1, c1);
        g.m_280262_();
        counted(1);
    }

    /** Reports draw calls to the profiler when it is on. */
    static void counted(int calls) {
        // Only the flag is checked here; with it off, the draw count is never forwarded.
        if (MenuTempo.ON) MenuTempo.draw(calls);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f pose, float x, float y, int argb) {
        // The unsigned shift for alpha keeps values like withAlpha(c, 200) from sign-extending.
        // The channels go out as red, green, blue, alpha.
        buffer.m_252986_(pose, x, y, 0f).m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24 & 0xFF).m_5752_();
    }

    /**
     * Replaces only the top byte; alpha is masked to 0 to 255, so 300 becomes 44. Example:
     * withAlpha(0x123456, 0x80) returns 0x80123456.
     */
    public static int withAlpha(int argb, int alpha) { return (alpha & 0xFF) << 24 | (argb & 0x00FFFFFF); }

    /** lerp between two packed colours. */
    public static int mix(int a, int b, float t) {
        // t is clamped to [0, 1], so out-of-range values return one end colour.
        float k = Math.max(0f, Math.min(1f, t));
        // This first channel is alpha; all four channels are interpolated and rounded. Example:
        // mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5, which rounds to 128 per colour channel,
        // so 0xFF808080.
        int r = Math.round((a >>> 24 & 0xFF) * (1 - k) + (b >>> 24 & 0xFF) * k);
        int rr = Math.round((a >> 16 & 0xFF) * (1 - k) + (b >> 16 & 0xFF) * k);
        int gg = Math.round((a >> 8 & 0xFF) * (1 - k) + (b >> 8 & 0xFF) * k);
        int bb = Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return r << 24 | rr << 16 | gg << 8 | bb;
    }

    /** Literal text in the menu font. */
    public static MutableComponent lit(String s) {
        // Null becomes empty text, so callers can pass unset strings.
        return Component.m_237113_(s == null ? "" : s).m_130948_(Style.f_131099_.m_131150_(DMZ_FONT));
    }

    public static MutableComponent tr(String key, Object... args) {
        // A translatable component with the given arguments, styled with the menu font.
        return Component.m_237110_(key, args).m_130948_(Style.f_131099_.m_131150_(DMZ_FONT));
    }

    /** Carry a third party component into the menu's font when it would otherwise
     * draw bare. */
    public static MutableComponent inFont(Component text) {
        // The text becomes the child of an empty parent that carries the font, so the text
        // inherits it unless its own style sets a font.
        return Component.m_237119_().m_7220_(text).m_130948_(Style.f_131099_.m_131150_(DMZ_FONT));
    }

    /** Width of a component. */
    public static int width(Font font, Component text) {
        return font.m_92852_(text);
    }

    /** Draw text at (x, y); border adds a dark outline. */
    public static void text(GuiGraphics g, Font font, Component text, float x, float y, int colour, boolean shadowed) {
        // The pose is translated and the text is drawn at the origin, so fractional x and y
        // survive; the push must be matched by the pop at the end or later drawing stays offset.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        if (shadowed) g.m_286007_(() -> TextUtil.drawStringWithBorder(g, font, text, 0, 0, colour));
        else g.m_280614_(font, text, 0, 0, colour, false);
        counted(1);
        g.m_280168_().m_85849_();
    }

    public static void text(GuiGraphics g, Font font, FormattedCharSequence text, float x, float y, int colour, boolean shadowed) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        // Unlike the Component overloads, the sequence overloads tell CutTooltip what was drawn,
        // at the translated origin.
        CutTooltip.drawn(g, font, text);
        if (shadowed) g.m_286007_(() -> TextUtil.drawStringWithBorder(g, font, text, 0, 0, colour));
        else g.m_280649_(font, text, 0, 0, colour, false);
        counted(1);
        g.m_280168_().m_85849_();
    }

    public static void text(GuiGraphics g, Font font, Component text, float x, float y, int colour, boolean shadowed, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        // The scale comes after the translate, so x and y stay in unscaled units while the glyphs
        // grow right and down from that point.
        g.m_280168_().m_85841_(scale, scale, 1f);
        if (shadowed) g.m_286007_(() -> TextUtil.drawStringWithBorder(g, font, text, 0, 0, colour));
        else g.m_280614_(font, text, 0, 0, colour, false);
        counted(1);
        g.m_280168_().m_85849_();
    }

    public static void text(GuiGraphics g, Font font, FormattedCharSequence text, float x, float y, int colour, boolean shadowed, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        CutTooltip.drawn(g, font, text);
        if (shadowed) g.m_286007_(() -> TextUtil.drawStringWithBorder(g, font, text, 0, 0, colour));
        else g.m_280649_(font, text, 0, 0, colour, false);
        counted(1);
        g.m_280168_().m_85849_();
    }

    /** Draw text centred on cx. */
    public static void centred(GuiGraphics g, Font font, Component text, float cx, float y, int colour, boolean shadowed) {
        // Float halving allows half-pixel starts: width 41 centred on 100 starts at 79.5.
        text(g, font, text, cx - font.m_92852_(text) / 2f, y, colour, shadowed);
    }

    public static void centred(GuiGraphics g, Font font, FormattedCharSequence text, float cx, float y, int colour, boolean shadowed) {
        text(g, font, text, cx - font.m_92724_(text) / 2f, y, colour, shadowed);
    }

    /** Trim an over long text to {@code maxWidth} px, marking the cut with an
     * ellipsis in the text's own style. Text that already fits is returned whole. */
    public static FormattedCharSequence fit(Font font, Component text, int maxWidth) {
        // Text that fits is converted as a whole and is not registered with CutTooltip.
        if (font.m_92852_(text) <= maxWidth) {
            return text.m_7532_();
        }
        Component ellipsis = Component.m_237113_("...").m_130948_(text.m_7383_());
        // The room for text is maxWidth minus the ellipsis width, floored at 0. Example: maxWidth
        // 60 with an ellipsis 9 px wide keeps 51 px of text.
        FormattedText cut = font.m_92854_(text, Math.max(0, maxWidth - font.m_92852_(ellipsis)));
        // The cut text and the ellipsis are joined and put into display order by the current
        // Language, and CutTooltip.remember pairs the result with the full text.
        return CutTooltip.remember(Language.m_128107_().m_5536_(FormattedText.m_130773_(cut, ellipsis)), text);
    }

    /** Trim a plain string. */
    public static FormattedCharSequence fit(Font font, String text, int maxWidth) {
        // Null becomes empty text, which always fits.
        return fit(font, Component.m_237113_(text == null ? "" : text), maxWidth);
    }

    /** Draw a plain string trimmed to {@code maxWidth} px at (x, y), registering it
     * with CutTooltip so a trimmed string can show in full on hover. centred anchors
     * on x instead of starting there. Returns the x after the string. */
    public static int plain(GuiGraphics g, Font font, String text, int maxWidth, int x, int y, int colour, boolean centered) {
        FormattedCharSequence sign = fit(font, text, maxWidth);
        // Centring uses integer division: a 41 px string centred on x 100 starts at 80 and the
        // method returns 121.
        int drawn = centered ? x - font.m_92724_(sign) / 2 : x;
        g.m_280648_(font, sign, drawn, y, colour);
        CutTooltip.drawn(g, font, sign, drawn, y);
        return drawn + font.m_92724_(sign);
    }

    /** One line per wrapped row of a text. */
    public static List<FormattedCharSequence> wrap(Font font, Component text, int maxWidth) {
        // The width is floored at 8 px, so a zero or negative limit still wraps at 8.
        return font.m_92923_(text, Math.max(8, maxWidth));
    }

    /** Numbers grouped in thousands, or "???" when the value is hidden. */
    public static String number(double value) {
        if (BattlePowerText.hidden(value)) {
            return "???";
        }
        // Rounds half up to a whole number and groups with commas under Locale.ROOT, independent
        // of the user's locale: 1234567.6 becomes "1,234,568".
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    // ----- icons ------------------------------------------------------------------------------

    public static void icon(GuiGraphics g, ResourceLocation atlas, float x, float y, float size, int u, int v, int w, int h, int sheetW, int sheetH) {
        RenderSystem.enableBlend();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        // Scaling by size / w and size / h makes the w x h region land as a size x size square: a
        // 32 px saga cell at size 20 scales by 0.625.
        g.m_280168_().m_85841_(size / w, size / h, 1f);
        g.m_280163_(atlas, 0, 0, u, v, w, h, sheetW, sheetH);
        g.m_280168_().m_85849_();
        RenderSystem.disableBlend();
        counted(1);
    }

    public static void dmzSymbol(GuiGraphics g, int index, float x, float y, float size) {
        // index is added to u directly, so it shifts the 16x16 cell by pixels, not by cells: index
        // 100 reads u 102, the same region GEAR names.
        icon(g, DMZ_MENU_ICONS, x, y, size, 2 + index, 2, 16, 16, 256, 256);
    }

    public static void sagaSymbol(GuiGraphics g, int saga, float x, float y, float size) {
        // Cells are 32 px along the top row of the 128-wide sheet, so saga 0 to 3 fit; saga 2
        // reads u 64.
        icon(g, SAGA_ICONS, x, y, size, saga * 32, 0, 32, 32, 128, 64);
    }

    public static void exclamation(GuiGraphics g, float x, float y, float h) {
        RenderSystem.enableBlend();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        // One uniform scale keeps the mark's aspect: h 25 gives a width of 9.7.
        g.m_280168_().m_85841_(h / 250f, h / 250f, 1f);
        // the texture is 97x250
        g.m_280163_(EXCLAMATION, 0, 0, 0f, 0f, 97, 250, 97, 250);
        g.m_280168_().m_85849_();
        RenderSystem.disableBlend();
        counted(1);
    }

    /** A lock-on reticle centred on (cx, cy), turned by 20 degrees. */
    public static void lockOn(GuiGraphics g, float cx, float cy, float r) {
        // The buffered GUI call is made before switching to direct blend state. This draw is not
        // passed to counted.
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        // The turn is applied after the translate, so the reticle rotates about its own centre.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(20f));
        KiSignature.reticle(g.m_280168_().m_85850_().m_252922_(), r, 0xF5C850, 0.95f);
        g.m_280168_().m_85849_();
        RenderSystem.disableBlend();
    }

    // ----- the textured header band -----------------------------------------------------------

    /** The header texture stretched over a band whose bottom edge is cut short by
     * {@code cut} on the right. */
    public static void headerBand(GuiGraphics g, float x, float y, float w, float h, float cut) {
        // The bottom-right corner samples u = (w - cut) / w, so the texture follows the cut edge
        // instead of squeezing: w 300 with cut 14 gives 0.953.
        float uBottom = (w - cut) / w;
        texturedQuad(g, HEADER, x, y, x + w, y, x + w - cut, y + h, x, y + h, 0f, 0f, 1f, 0f, uBottom, 1f, 0f, 1f);
    }

    /** One textured quad with per-corner texture coordinates. */
    public static void texturedQuad(GuiGraphics g, ResourceLocation texture, float x0, float y0, float x1, float y1,
                                    float x2, float y2, float x3, float y3, float u0, float v0, float u1, float v1,
                                    float u2, float v2, float u3, float v3) {
        // Draws directly through the tesselator rather than the GuiGraphics buffer, so texture,
        // shader, blend and a white shader colour are all set here; any earlier tint would
        // otherwise colour the header.
        g.m_280262_();
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // Position plus texture vertices, emitted in the same 0, 3, 2, 1 order as quad.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        builder.m_252986_(pose, x0, y0, 0f).m_7421_(u0, v0).m_5752_();
        builder.m_252986_(pose, x3, y3, 0f).m_7421_(u3, v3).m_5752_();
        builder.m_252986_(pose, x2, y2, 0f).m_7421_(u2, v2).m_5752_();
        builder.m_252986_(pose, x1, y1, 0f).m_7421_(u1, v1).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        // Blend is switched off again, and the shader colour is left white. This draw is not
        // passed to counted.
        RenderSystem.disableBlend();
    }
}
