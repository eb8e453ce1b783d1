// Stand-in for Minecraft 1.20.1's net.minecraft.util.FastColor (Minecraft can't be had here).
package net.minecraft.util;

/** Packing and unpacking of 32-bit colours. */
public final class FastColor {
    private FastColor() {
    }

    /** Colours packed alpha, blue, green, red from the high byte down (as native images keep them). */
    public static final class ABGR32 {
        private ABGR32() {
        }

        public static int m_266503_(int color) {
            return color >>> 24;
        }

        public static int m_266313_(int color) {
            return color & 0xFF;
        }



        public static int m_266248_(int alpha, int blue, int green, int red) {
            return alpha << 24 | blue << 16 | green << 8 | red;
        }
    }
}
