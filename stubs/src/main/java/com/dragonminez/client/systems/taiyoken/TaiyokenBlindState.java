// Stand-in for DragonMineZ's com.dragonminez.client.systems.taiyoken.TaiyokenBlindState (DragonMineZ can't be had here).
package com.dragonminez.client.systems.taiyoken;

/** Whether the local player is blinded by a Solar Flare, and for how many more ticks. */
public class TaiyokenBlindState {
    private static int ticksLeft;

    public static void blind(int ticks) {
        ticksLeft = Math.max(ticksLeft, ticks);
    }

    public static void tick() {
        if (ticksLeft > 0) ticksLeft--;
    }

    public static boolean isActive() {
        return ticksLeft > 0;
    }
}
