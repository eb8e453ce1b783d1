// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ComponentUtils (Minecraft can't be had here).
package net.minecraft.network.chat;

/** Helpers for building components. */
public final class ComponentUtils {
    private ComponentUtils() {
    }

    /** The component between square brackets. */
    public static MutableComponent m_130748_(Component inner) {
        return Component.m_237113_("[").m_7220_(inner).m_130946_("]");
    }
}
