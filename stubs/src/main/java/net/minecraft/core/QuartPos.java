// Stand-in for Minecraft 1.20.1's net.minecraft.core.QuartPos (Minecraft can't be had here).
package net.minecraft.core;

/** Quarter coordinates (4-block cells), as biomes are stored. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int m_175400_(int block) {
        return block >> 2;
    }

    public static int fromBlock(int block) {
        return m_175400_(block);
    }

    public static int m_175402_(int quart) {
        return quart << 2;
    }
}
