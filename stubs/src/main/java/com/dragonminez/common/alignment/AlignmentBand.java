// Stand-in for DragonMineZ's com.dragonminez.common.alignment.AlignmentBand (DragonMineZ can't be had here).
package com.dragonminez.common.alignment;

/** Alignment 0..100 read as evil (below 34), neutral, or good (above 66). */
public enum AlignmentBand {
    EVIL, NEUTRAL, GOOD;

    public static AlignmentBand fromValue(int alignment) {
        if (alignment < 34) return EVIL;
        if (alignment > 66) return GOOD;
        return NEUTRAL;
    }
}
