// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.DemonVillageStructure (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The demon village in the Demon Realm. */
public class DemonVillageStructure {
    /** The village plaza: the middle of the start's box at its floor, or null for no start. */
    public static BlockPos plaza(StructureStart start) {
        if (start == null) return null;
        BoundingBox box = start.m_73601_();
        return new BlockPos((box.m_162395_() + box.m_162399_()) / 2, box.m_162396_(), (box.m_162398_() + box.m_162401_()) / 2);
    }
}
