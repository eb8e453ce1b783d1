// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestLocationHelper (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Place checks of quest objectives: dimension, biome (id or #tag prefix-free id) and structures.
 * Structure pieces are known from {@link #recordStructure} (the places the world reports as built).
 */
public final class QuestLocationHelper {
    private record Placed(String dimension, String structureId, BlockPos min, BlockPos max) {
    }

    private static final List<Placed> STRUCTURES = new ArrayList<>();

    private QuestLocationHelper() {
    }

    private static String dimensionOf(Level level) {
        return level == null || level.m_46472_() == null ? "" : level.m_46472_().m_135782_().toString();
    }

    public static boolean isInDimension(Level level, String dimensionId) {
        return dimensionId != null && dimensionId.equals(dimensionOf(level));
    }

    public static boolean matchesBiome(Level level, BlockPos pos, String biomeId) {
        if (level == null || pos == null || biomeId == null) return false;
        var holder = level.m_204166_(pos);
        if (holder == null) return false;
        String here = holder.m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        return biomeId.startsWith("#") ? here.contains(biomeId.substring(biomeId.indexOf(':') + 1).replace("is_", ""))
                : biomeId.equals(here);
    }

    public static synchronized void recordStructure(Level level, String structureId, BlockPos min, BlockPos max) {
        STRUCTURES.add(new Placed(dimensionOf(level), structureId, min, max));
    }

    /**
     * A structure the world lays (its first piece placed): its box is recorded once and its middle
     * cached as the hint of where it stands.
     */
    public static synchronized void recordLaid(Level level, String structureId, BlockPos min, BlockPos max) {
        if (level == null || structureId == null || STRUCTURES.contains(new Placed(dimensionOf(level), structureId, min, max))) return;
        recordStructure(level, structureId, min, max);
        com.dragonminez.server.world.structure.helper.QuestStructureHints.putCached(structureId, new QuestPrerequisites.StructureHint(
                dimensionOf(level), (min.m_123341_() + max.m_123341_()) / 2, min.m_123342_(), (min.m_123343_() + max.m_123343_()) / 2));
    }

    public static synchronized boolean isInStructure(ServerLevel level, BlockPos pos, String structureId) {
        if (pos == null || structureId == null) return false;
        String dim = dimensionOf(level);
        for (Placed p : STRUCTURES) {
            if (p.structureId().equals(structureId) && p.dimension().equals(dim)
                    && pos.m_123341_() >= p.min().m_123341_() && pos.m_123341_() <= p.max().m_123341_()
                    && pos.m_123342_() >= p.min().m_123342_() && pos.m_123342_() <= p.max().m_123342_()
                    && pos.m_123343_() >= p.min().m_123343_() && pos.m_123343_() <= p.max().m_123343_()) {
                return true;
            }
        }
        return false;
    }
}
