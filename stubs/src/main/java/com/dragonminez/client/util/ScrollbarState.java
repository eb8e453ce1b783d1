// Stand-in for DragonMineZ's com.dragonminez.client.util.ScrollbarState (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import net.minecraft.client.gui.GuiGraphics;

/** A vertical scroll region: view box, content height, scroll offset and a draggable bar. Draws nothing but its bar; its clip shifts what is drawn in it up by the offset. */
public class ScrollbarState {
    private float step = 10f;
    private float minThumb = 8f;
    private int barWidth = 3;
    private int trackColor = 0x80000000, thumbColor = 0xFF808080, hoverColor = 0xFFC0C0C0;
    private float x, y, w, h, content;
    private float barX = Float.NaN;
    private float scroll;
    private boolean dragging;
    private boolean shifted;
    private double dragStartY;
    private float dragStartScroll;

    public ScrollbarState step(float step) { this.step = step; return this; }

    public ScrollbarState minThumb(float minThumb) { this.minThumb = minThumb; return this; }

    public ScrollbarState barWidth(int barWidth) { this.barWidth = barWidth; return this; }

    public ScrollbarState colors(int track, int thumb, int hover) {
        this.trackColor = track; this.thumbColor = thumb; this.hoverColor = hover;
        return this;
    }

    /** Sets the view box and the content height; the offset is kept inside the new range. */
    public ScrollbarState layout(float x, float y, float w, float h, float contentHeight) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.content = contentHeight;
        this.barX = Float.NaN;
        clampScroll();
        return this;
    }

    public ScrollbarState barAt(float barX) { this.barX = barX; return this; }

    private float bar() { return Float.isNaN(barX) ? x + w - barWidth : barX; }

    public float maxScroll() { return Math.max(0f, content - h); }

    private void clampScroll() { scroll = Math.max(0f, Math.min(maxScroll(), scroll)); }

    public float scroll() { return scroll; }

    public void scrollTo(float offset) { scroll = offset; clampScroll(); }

    public boolean canScroll() { return maxScroll() > 0f; }

    public boolean scrollWheel(double delta) {
        if (!canScroll()) return false;
        float before = scroll;
        scroll -= (float) delta * step;
        clampScroll();
        return before != scroll;
    }

    public boolean isInView(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** True when a row at content position {@code rowY} with height {@code rowH} shows in the view. */
    public boolean isVisible(float rowY, float rowH) {
        float top = rowY - scroll;
        return top + rowH > y && top < y + h;
    }

    private float thumbHeight() {
        if (content <= 0) return h;
        return Math.max(minThumb, h * Math.min(1f, h / content));
    }

    private float thumbY() {
        float range = h - thumbHeight();
        return maxScroll() <= 0 ? y : y + range * (scroll / maxScroll());
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !canScroll()) return false;
        float bx = bar();
        if (mx >= bx - 1 && mx <= bx + barWidth + 1 && my >= y && my < y + h) {
            dragging = true;
            dragStartY = my;
            dragStartScroll = scroll;
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mx, double my) {
        if (!dragging) return false;
        float range = h - thumbHeight();
        if (range > 0) scroll = dragStartScroll + (float) ((my - dragStartY) / range) * maxScroll();
        clampScroll();
        return true;
    }

    public boolean mouseReleased() {
        boolean was = dragging;
        dragging = false;
        return was;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        return isInView(mx, my) && scrollWheel(delta);
    }

    public boolean isDragging() { return dragging; }

    public void beginClip(GuiGraphics g) { beginClip(g, true); }

    /** Clips to the view box; with translate, what is drawn at its content position shows scrolled (moved up by the offset). */
    public void beginClip(GuiGraphics g, boolean translate) {
        g.m_280588_((int) x, (int) y, (int) (x + w), (int) (y + h));
        shifted = translate;
        if (translate) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, -scroll, 0f);
        }
    }

    public void endClip(GuiGraphics g) {
        if (shifted) g.m_280168_().m_85849_();
        shifted = false;
        g.m_280618_();
    }

    public void renderBar(GuiGraphics g, double mouseX, double mouseY) {
        if (!canScroll()) return;
        float bx = bar();
        g.m_280509_((int) bx, (int) y, (int) bx + barWidth, (int) (y + h), trackColor);
        float ty = thumbY();
        boolean over = mouseX >= bx && mouseX <= bx + barWidth && mouseY >= ty && mouseY <= ty + thumbHeight();
        g.m_280509_((int) bx, (int) ty, (int) bx + barWidth, (int) (ty + thumbHeight()), over || dragging ? hoverColor : thumbColor);
    }

    public void reset() { scroll = 0f; dragging = false; }

    public void clear() { reset(); content = 0f; }

    public static boolean clicked(double mx, double my, int button, ScrollbarState... bars) {
        for (ScrollbarState b : bars) if (b.mouseClicked(mx, my, button)) return true;
        return false;
    }

    public static boolean dragged(double mx, double my, ScrollbarState... bars) {
        boolean any = false;
        for (ScrollbarState b : bars) any |= b.mouseDragged(mx, my);
        return any;
    }

    public static boolean released(ScrollbarState... bars) {
        boolean any = false;
        for (ScrollbarState b : bars) any |= b.mouseReleased();
        return any;
    }

    public static boolean scrolled(double mx, double my, double delta, ScrollbarState... bars) {
        for (ScrollbarState b : bars) if (b.mouseScrolled(mx, my, delta)) return true;
        return false;
    }
}
