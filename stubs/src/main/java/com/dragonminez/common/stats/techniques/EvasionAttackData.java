// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.EvasionAttackData (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

/** An evasion technique that lasts a number of ticks. */
public class EvasionAttackData extends TechniqueData {
    private int durationTicks = 40;

    public int getDurationTicks() { return durationTicks; }
    public void setDurationTicks(int v) { durationTicks = v; }
    public int getActualDurationTicks() { return durationTicks; }
}
