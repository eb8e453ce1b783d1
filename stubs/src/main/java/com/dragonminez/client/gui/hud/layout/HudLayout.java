// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.layout.HudLayout (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud.layout;

import com.dragonminez.client.gui.hud.HudStyle;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Where each HUD element sits on a screen of a given size: default anchors plus the player's moves, scale and hiding. */
public class HudLayout {
    /** An element's resolved box in screen pixels. */
    public record Box(float x, float y, float width, float height, float scale, boolean visible, boolean mirrored) {
        public float right() { return x + width; }

        public float bottom() { return y + height; }

        public float centerX() { return x + width / 2f; }

        public float centerY() { return y + height / 2f; }
    }

    private static final Map<HudElement, int[]> MOVED = new EnumMap<>(HudElement.class);
    private static final Map<HudElement, Float> SCALE = new EnumMap<>(HudElement.class);
    private static final Set<HudElement> HIDDEN = EnumSet.noneOf(HudElement.class);
    private static final Set<HudElement> MIRRORED = EnumSet.noneOf(HudElement.class);
    private static boolean preview;

    public static boolean isPreview() { return preview; }

    public static void setPreview(boolean on) { preview = on; }

    public static void move(HudElement element, int dx, int dy) { MOVED.put(element, new int[]{dx, dy}); }

    public static void setScale(HudElement element, float scale) { SCALE.put(element, scale); }

    public static void setHidden(HudElement element, boolean hidden) {
        if (hidden) HIDDEN.add(element); else HIDDEN.remove(element);
    }

    public static void setMirrored(HudElement element, boolean mirrored) {
        if (mirrored) MIRRORED.add(element); else MIRRORED.remove(element);
    }

    /** The elements the style shows. */
    public static List<HudElement> elements(HudStyle style) {
        return List.of(HudElement.values());
    }

    public static Box resolve(HudElement element, int screenWidth, int screenHeight) {
        float scale = SCALE.getOrDefault(element, 1f);
        int[] moved = MOVED.getOrDefault(element, new int[]{0, 0});
        float x = element.anchorX() * screenWidth + element.offsetX() + moved[0];
        float y = element.anchorY() * screenHeight + element.offsetY() + moved[1];
        return new Box(x, y, element.width() * scale, element.height() * scale, scale,
                !HIDDEN.contains(element), MIRRORED.contains(element));
    }
}
