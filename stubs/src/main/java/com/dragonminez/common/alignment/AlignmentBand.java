// Stand-in for DragonMineZ's com.dragonminez.common.alignment.AlignmentBand (DragonMineZ can't be had here).
package com.dragonminez.common.alignment;

/** Alignment 0..100 read as evil (40 or below), neutral (41 to 60), or good (above 60). */
public enum AlignmentBand {
    EVIL, NEUTRAL, GOOD;

    public static AlignmentBand fromValue(int alignment) {
        if (alignment <= 40) return EVIL;
        if (alignment > 60) return GOOD;
        return NEUTRAL;
    }
}
