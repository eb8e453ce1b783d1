// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor (Minecraft can't be had here).
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

/** The sixteen dye colours. */
public enum DyeColor implements StringRepresentable {
    WHITE(0, "white", 0xF9FFFE),
    ORANGE(1, "orange", 0xF9801D),
    MAGENTA(2, "magenta", 0xC74EBD),
    LIGHT_BLUE(3, "light_blue", 0x3AB3DA),
    YELLOW(4, "yellow", 0xFED83D),
    LIME(5, "lime", 0x80C71F),
    PINK(6, "pink", 0xF38BAA),
    GRAY(7, "gray", 0x474F52),
    LIGHT_GRAY(8, "light_gray", 0x9D9D97),
    CYAN(9, "cyan", 0x169C9C),
    PURPLE(10, "purple", 0x8932B8),
    BLUE(11, "blue", 0x3C44AA),
    BROWN(12, "brown", 0x835432),
    GREEN(13, "green", 0x5E7C16),
    RED(14, "red", 0xB02E26),
    BLACK(15, "black", 0x1D1D21);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;

    DyeColor(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.textureDiffuseColor = color;
    }

    public String m_41065_() {
        return name;
    }

    public String getName() {
        return m_41065_();
    }

    /** The colour as red, green and blue from 0 to 1. */
    public float[] m_41068_() {
        // Builds a new array on every call, whereas Minecraft computes this array once per colour
        // and returns that same array each time, so writes to it persist there.
        return new float[] {
            ((textureDiffuseColor >> 16) & 255) / 255.0f,
            ((textureDiffuseColor >> 8) & 255) / 255.0f,
            (textureDiffuseColor & 255) / 255.0f};
    }

    /** The colour with this name, or the fallback. */
    public static DyeColor m_41057_(String name, DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.name.equals(name)) {
                return color;
            }
        }
        return fallback;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
