// Stand-in for DragonMineZ's com.dragonminez.client.render.effects.Aura3DRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.render.effects;

/** The 3D aura renderer: whether it can run and the size factors per aura kind. */
public class Aura3DRenderer {
    private static boolean available;

    public static boolean isAvailable() {
        return available;
    }

    public static void setAvailable(boolean on) {
        available = on;
    }

    public static float heightFactor(String type) {
        return "base".equals(type) || type == null ? 1.0f : 1.15f;
    }

    public static float widthFactor(String type) {
        return "base".equals(type) || type == null ? 1.0f : 1.1f;
    }
}
