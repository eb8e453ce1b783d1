// Stand-in for DragonMineZ's com.dragonminez.client.util.BonusNameFormatter (DragonMineZ can't be had here).
package com.dragonminez.client.util;

/** Shows a bonus id ("dragonminez:kaioken_bonus") as words ("Kaioken Bonus"). */
public class BonusNameFormatter {
    public static String display(String name) {
        if (name == null || name.isEmpty()) return "";
        String path = name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
        return LocalizationUtil.readable(path);
    }
}
