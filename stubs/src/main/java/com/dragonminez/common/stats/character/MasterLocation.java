// Stand-in for DragonMineZ's com.dragonminez.common.stats.character.MasterLocation (DragonMineZ can't be had here).
package com.dragonminez.common.stats.character;

import net.minecraft.core.BlockPos;

/** A master a player has met: id, shown name, dimension and spot. */
public class MasterLocation {
    private final String masterId;
    private final String displayName;
    private final String dimension;
    private final BlockPos pos;

    public MasterLocation(String masterId, String displayName, String dimension, BlockPos pos) {
        this.masterId = masterId;
        this.displayName = displayName;
        this.dimension = dimension;
        this.pos = pos;
    }

    public String getMasterId() { return masterId; }
    public String getMasterName() { return masterId; }
    public String getDisplayName() { return displayName; }
    public String getDimension() { return dimension; }
    public BlockPos getPos() { return pos; }
    public BlockPos getPosition() { return pos; }
}
