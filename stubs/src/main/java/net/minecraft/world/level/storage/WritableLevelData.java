// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.WritableLevelData (Minecraft can't be had here).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** Level data whose spawn can be changed. */
public interface WritableLevelData extends LevelData {
    void m_7250_(BlockPos pos, float angle);

    default void setSpawn(BlockPos pos, float angle) { m_7250_(pos, angle); }
}
