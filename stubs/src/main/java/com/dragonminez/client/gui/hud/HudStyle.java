// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.HudStyle (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

/** The look of the HUD, chosen in the user config. */
public enum HudStyle {
    CLASSIC, MODERN;

    private static HudStyle current = MODERN;

    public static HudStyle current() { return current; }

    public static void set(HudStyle style) { current = style == null ? MODERN : style; }
}
