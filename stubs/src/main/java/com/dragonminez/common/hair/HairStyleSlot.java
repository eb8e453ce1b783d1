// Stand-in for DragonMineZ's com.dragonminez.common.hair.HairStyleSlot (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

/** Which hair a character wears: the base hair or the hair of a form stage. */
public enum HairStyleSlot {
    BASE, SSJ, SSJ2, SSJ3, FORM
}
