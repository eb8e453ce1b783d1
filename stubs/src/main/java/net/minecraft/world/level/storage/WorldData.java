// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.WorldData (Minecraft can't be had here).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** What a save keeps about the whole world. */
public interface WorldData {
    String m_5462_();

    WorldOptions m_246337_();
}
