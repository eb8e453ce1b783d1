// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.helper.StructureLocator (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Finds DragonMineZ structures; remembers where each structure was found per dimension. */
public class StructureLocator {
    private static final Map<String, BlockPos> FOUND = new ConcurrentHashMap<>();

    private static String key(ServerLevel level, ResourceKey<Structure> structure) {
        return level.m_46472_().m_135782_() + "|" + structure.m_135782_();
    }

    /** Records where a structure stands in the level. */
    public static void remember(ServerLevel level, ResourceKey<Structure> structure, BlockPos at) {
        if (at == null) FOUND.remove(key(level, structure)); else FOUND.put(key(level, structure), at);
    }

    /** The structure's known position in the level, or null when it is not known. */
    public static BlockPos locateStructure(ServerLevel level, ResourceKey<Structure> structure, BlockPos from) {
        if (level == null || structure == null) return null;
        return FOUND.get(key(level, structure));
    }

    /** Horizontal distance in whole blocks. */
    public static int getDistanceTo(BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }
}
