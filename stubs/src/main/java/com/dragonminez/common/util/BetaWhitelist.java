// Stand-in for DragonMineZ's com.dragonminez.common.util.BetaWhitelist (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Player names allowed to see beta features. */
public final class BetaWhitelist {
    private static final Set<String> ALLOWED = ConcurrentHashMap.newKeySet();

    private BetaWhitelist() {
    }

    public static void allow(String name) { if (name != null) ALLOWED.add(name.toLowerCase(Locale.ROOT)); }
    public static void revoke(String name) { if (name != null) ALLOWED.remove(name.toLowerCase(Locale.ROOT)); }
    public static boolean isAllowed(String name) { return name != null && ALLOWED.contains(name.toLowerCase(Locale.ROOT)); }
}
