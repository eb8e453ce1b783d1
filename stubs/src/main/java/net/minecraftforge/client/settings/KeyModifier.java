// Stand-in for Forge's net.minecraftforge.client.settings.KeyModifier (Forge can't be had here).
package net.minecraftforge.client.settings;

import org.lwjgl.glfw.GLFW;

/** A modifier key that must be held with a key binding. */
public enum KeyModifier {
    CONTROL(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE();

    private final int[] keys;

    KeyModifier(int... keys) {
        this.keys = keys;
    }

    /** True when the key code is one of this modifier's keys. */
    public boolean matches(int keyCode) {
        for (int k : keys) if (k == keyCode) return true;
        return false;
    }

    public static KeyModifier getModifier(int keyCode) {
        for (KeyModifier m : values()) if (m.matches(keyCode)) return m;
        return NONE;
    }
}
