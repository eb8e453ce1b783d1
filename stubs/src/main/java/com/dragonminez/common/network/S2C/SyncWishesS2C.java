// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.SyncWishesS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.wish.Wish;
import java.util.List;
import java.util.Map;

/** The wish lists of every wish screen. */
public class SyncWishesS2C {
    private final Map<String, List<Wish>> wishes;

    public SyncWishesS2C(Map<String, List<Wish>> wishes) {
        this.wishes = wishes;
    }

    public Map<String, List<Wish>> wishes() { return wishes; }
}
