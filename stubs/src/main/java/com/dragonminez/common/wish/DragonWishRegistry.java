// Stand-in for DragonMineZ's com.dragonminez.common.wish.DragonWishRegistry (DragonMineZ can't be had here).
package com.dragonminez.common.wish;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The server's wish lists by wish screen id (shenron, porunga, ...). */
public final class DragonWishRegistry {
    private static Map<String, List<Wish>> serverWishes = new LinkedHashMap<>();

    private DragonWishRegistry() {
    }

    public static synchronized Map<String, List<Wish>> getServerWishes() { return serverWishes; }

    public static synchronized void setServerWishes(Map<String, List<Wish>> wishes) {
        serverWishes = wishes == null ? new LinkedHashMap<>() : wishes;
    }

    public static synchronized void register(String screenId, List<Wish> wishes) {
        Map<String, List<Wish>> copy = new LinkedHashMap<>(serverWishes);
        copy.put(screenId, wishes);
        serverWishes = copy;
    }
}
