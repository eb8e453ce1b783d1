// Stand-in for DragonMineZ's com.dragonminez.common.training.MinigameOrigin (DragonMineZ can't be had here).
package com.dragonminez.common.training;

/** Where a minigame session was started from. */
public enum MinigameOrigin {
    MENU, COMMAND, MASTER
}
