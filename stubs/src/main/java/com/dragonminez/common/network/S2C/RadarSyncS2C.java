// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.RadarSyncS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;

/** Ball positions for the dragon radar, per ball set. */
public class RadarSyncS2C {
    private final List<BlockPos> earthPositions;
    private final List<BlockPos> namekPositions;
    private final Map<String, List<BlockPos>> positionsBySet;

    public RadarSyncS2C(List<BlockPos> earthPositions, List<BlockPos> namekPositions, Map<String, List<BlockPos>> positionsBySet) {
        this.earthPositions = earthPositions;
        this.namekPositions = namekPositions;
        this.positionsBySet = positionsBySet;
    }

    public List<BlockPos> earthPositions() { return earthPositions; }
    public List<BlockPos> namekPositions() { return namekPositions; }
    public Map<String, List<BlockPos>> positionsBySet() { return positionsBySet; }
}
