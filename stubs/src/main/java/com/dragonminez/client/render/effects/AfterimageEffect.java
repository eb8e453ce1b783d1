// Stand-in for DragonMineZ's com.dragonminez.client.render.effects.AfterimageEffect (DragonMineZ can't be had here).
package com.dragonminez.client.render.effects;

/** Afterimages of fast moves; tracks whether one is being drawn right now. */
public class AfterimageEffect {
    private static boolean rendering;

    public static boolean isRendering() {
        return rendering;
    }

    public static void setRendering(boolean on) {
        rendering = on;
    }
}
