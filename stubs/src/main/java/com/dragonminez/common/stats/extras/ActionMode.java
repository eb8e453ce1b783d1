// Stand-in for DragonMineZ's com.dragonminez.common.stats.extras.ActionMode (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

/** What the action key does for a player. */
public enum ActionMode {
    FORM, STACK, RACIAL, FUSION, KAIOKEN
}
