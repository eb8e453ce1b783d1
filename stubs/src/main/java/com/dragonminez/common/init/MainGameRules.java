// Stand-in for DragonMineZ's com.dragonminez.common.init.MainGameRules (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.dragonminez.common.quest.QuestLocationHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * DragonMineZ's world rules: whether ki attacks break blocks (per level, on by default), never inside
 * a master's structure.
 */
public final class MainGameRules {
    /** Structures of masters, where ki never breaks blocks. */
    public static final Set<String> MASTER_STRUCTURES = new HashSet<>(Set.of("dragonminez:roshi_house"));

    private static final Map<Level, Boolean> KI_GRIEFING = new WeakHashMap<>();

    private MainGameRules() {
    }

    public static synchronized boolean isKiGriefingEnabled(Level level) { return KI_GRIEFING.getOrDefault(level, true); }
    public static synchronized void setKiGriefingEnabled(Level level, boolean on) { KI_GRIEFING.put(level, on); }

    public static boolean isInMasterStructure(ServerLevel level, BlockPos pos) {
        for (String id : MASTER_STRUCTURES) if (QuestLocationHelper.isInStructure(level, pos, id)) return true;
        return false;
    }

    public static boolean canKiGrief(Level level, BlockPos pos, Entity source) {
        if (level == null || pos == null || !isKiGriefingEnabled(level)) return false;
        return !(level instanceof ServerLevel server && isInMasterStructure(server, pos));
    }

    /** A check bound to one level and one source, asked block by block. */
    public static final class KiGriefGate {
        private final Level level;
        private final Entity source;

        public KiGriefGate(Level level, Entity source) {
            this.level = level;
            this.source = source;
        }

        public boolean canGrief(BlockPos pos) {
            return canKiGrief(level, pos, source);
        }
    }
}
