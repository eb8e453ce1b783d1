// Stand-in for DragonMineZ's com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot (DragonMineZ can't be had here).
package com.dragonminez.client.gui.utilitymenu;

import com.dragonminez.common.stats.StatsData;

/** A slot of the utility menu. */
public interface IUtilityMenuSlot {
    /** What the slot shows for these stats. */
    ButtonInfo render(StatsData stats);

    /** A click on the slot (left or right). */
    void handle(StatsData stats, boolean rightClick);

    default boolean hasRightClickAction(StatsData stats) {
        return false;
    }
}
