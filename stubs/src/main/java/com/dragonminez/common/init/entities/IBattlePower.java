// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.IBattlePower (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

/** An entity with a battle power shown to players. */
public interface IBattlePower {
    int getBattlePower();

    void setBattlePower(int value);
}
