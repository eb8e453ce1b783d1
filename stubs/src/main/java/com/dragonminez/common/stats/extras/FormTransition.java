// Stand-in for DragonMineZ's form transition timer of a player (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

/** Ticks left before the next form change is allowed. */
public class FormTransition {
    private int ticksLeft;

    public boolean isReady() { return ticksLeft <= 0; }
    public int getTicksLeft() { return ticksLeft; }
    public void start(int ticks) { ticksLeft = ticks; }
    public void tick() { if (ticksLeft > 0) ticksLeft--; }
    public void copyFrom(FormTransition o) { ticksLeft = o.ticksLeft; }
}
