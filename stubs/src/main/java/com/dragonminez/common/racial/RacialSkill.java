// Stand-in for DragonMineZ's racial skill contract (DragonMineZ can't be had here).
package com.dragonminez.common.racial;

/** A race's own rules; by default they change nothing. */
public interface RacialSkill {
    String race();

    /** Energy a form costs per second after the race's upkeep rule. */
    default int consumeFormUpkeep(RacialContext context, int drain) {
        return drain;
    }
}
