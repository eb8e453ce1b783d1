// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldGenLevel (Minecraft can't be had here).
package net.minecraft.world.level;

/** A level as world generation sees it. */
public interface WorldGenLevel extends ServerLevelAccessor {
    /** The world seed. */
    long m_7328_();
    default long getSeed() { return m_7328_(); }

    default boolean m_180807_(net.minecraft.core.BlockPos pos) { return true; }
    default boolean ensureCanWrite(net.minecraft.core.BlockPos pos) { return m_180807_(pos); }
}
