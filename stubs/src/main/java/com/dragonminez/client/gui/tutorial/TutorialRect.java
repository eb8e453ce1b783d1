// Stand-in for DragonMineZ's com.dragonminez.client.gui.tutorial.TutorialRect (DragonMineZ can't be had here).
package com.dragonminez.client.gui.tutorial;

import java.util.List;

/** A highlighted area of a tutorial step, in UI units. */
public record TutorialRect(float x, float y, float w, float h) {
    public static TutorialRect of(float x, float y, float w, float h) {
        return new TutorialRect(x, y, w, h);
    }

    /** The smallest rectangle around all given ones (null for none). */
    public static TutorialRect union(List<TutorialRect> rects) {
        if (rects == null || rects.isEmpty()) return null;
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (TutorialRect r : rects) {
            x0 = Math.min(x0, r.x);
            y0 = Math.min(y0, r.y);
            x1 = Math.max(x1, r.x + r.w);
            y1 = Math.max(y1, r.y + r.h);
        }
        return new TutorialRect(x0, y0, x1 - x0, y1 - y0);
    }

    public float right() { return x + w; }

    public float bottom() { return y + h; }
}
