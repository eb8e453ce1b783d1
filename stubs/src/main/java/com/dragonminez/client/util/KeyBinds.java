// Stand-in for DragonMineZ's com.dragonminez.client.util.KeyBinds (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import java.util.List;

import net.minecraft.client.KeyMapping;

/** DragonMineZ's key bindings (GLFW key codes, category key.categories.dragonminez). */
public class KeyBinds {
    public static final String CATEGORY = "key.categories.dragonminez";

    public static final KeyMapping STATS_MENU = new KeyMapping("key.dragonminez.stats_menu", 86, CATEGORY);
    public static final KeyMapping STATS_TAB_PARTY = new KeyMapping("key.dragonminez.stats_tab_party", 80, CATEGORY);
    public static final KeyMapping STATS_TAB_SKILLS = new KeyMapping("key.dragonminez.stats_tab_skills", 75, CATEGORY);
    public static final KeyMapping STATS_TAB_MINIGAMES = new KeyMapping("key.dragonminez.stats_tab_minigames", 77, CATEGORY);
    public static final KeyMapping STATS_TAB_CONFIG = new KeyMapping("key.dragonminez.stats_tab_config", 67, CATEGORY);
    public static final KeyMapping SPACEPOD_MENU = new KeyMapping("key.dragonminez.spacepod_menu", 71, CATEGORY);
    public static final KeyMapping SECOND_FUNCTION_KEY = new KeyMapping("key.dragonminez.second_function", 342, CATEGORY);
    public static final KeyMapping INSTANT_TRANSMISSION = new KeyMapping("key.dragonminez.instant_transmission", 73, CATEGORY);

    public static List<KeyMapping> all() {
        return List.of(STATS_MENU, STATS_TAB_PARTY, STATS_TAB_SKILLS, STATS_TAB_MINIGAMES, STATS_TAB_CONFIG,
                SPACEPOD_MENU, SECOND_FUNCTION_KEY, INSTANT_TRANSMISSION);
    }
}
