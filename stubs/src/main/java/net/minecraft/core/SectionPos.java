// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos (Minecraft can't be had here).
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section of the world, by section coordinates. */
public class SectionPos extends Vec3i {
    protected SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The section of a chunk at a section height. */
    public static SectionPos m_123196_(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_);
    }

    /** The section coordinate of a (fractional) block coordinate. */
    public static int m_235865_(double block) {
        return (int) Math.floor(block) >> 4;
    }

    public int m_123170_() {
        return m_123341_();
    }

    public int m_123222_() {
        return m_123343_();
    }

}
