// Stand-in for Minecraft 1.20.1's net.minecraft.world.ticks.LevelTickAccess (Minecraft can't be had here).
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The scheduled ticks of one kind (blocks or fluids) of a level. */
public interface LevelTickAccess<T> {
    /** Whether a tick of {@code type} is waiting at the position. */
    boolean m_183582_(BlockPos pos, T type);

    /** Drops every waiting tick inside the box. */
    void m_193234_(BoundingBox box);

    /** Asks for a tick of {@code type} after {@code delay} ticks. */
    void schedule(BlockPos pos, T type, int delay);

    default boolean hasScheduledTick(BlockPos pos, T type) { return m_183582_(pos, type); }

    default void clearArea(BoundingBox box) { m_193234_(box); }
}
