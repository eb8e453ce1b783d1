// Stand-in for DragonMineZ's com.dragonminez.common.wish.WishManager (DragonMineZ can't be had here).
package com.dragonminez.common.wish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The wish lists per wish screen; the client view is the synced server lists (in-process, the same). */
public final class WishManager {
    private WishManager() {
    }

    public static Map<String, List<Wish>> getAllWishes() {
        return DragonWishRegistry.getServerWishes();
    }

    public static List<Wish> getClientWishes(String screenId) {
        List<Wish> list = getAllWishes().get(screenId);
        return list == null ? new ArrayList<>() : list;
    }
}
