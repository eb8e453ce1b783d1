// Stand-in for DragonMineZ's com.dragonminez.client.render.HeadPortraitRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.render;

/** Draws head portraits for the HUD; tracks whether a portrait is being drawn right now. */
public class HeadPortraitRenderer {
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean on) {
        active = on;
    }
}
