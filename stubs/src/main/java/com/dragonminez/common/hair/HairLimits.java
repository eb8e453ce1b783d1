// Stand-in for DragonMineZ's com.dragonminez.common.hair.HairLimits (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

/** How long and how bent strands may be on this server. */
public record HairLimits(float maxLength, float maxCurve) {
    private static HairLimits current = new HairLimits(4.0F, 1.0F);

    public static HairLimits current() { return current; }

    public static void set(HairLimits limits) { current = limits; }
}
