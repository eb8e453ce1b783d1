// Stand-in for DragonMineZ's com.dragonminez.common.util.gson.GsonUtils (DragonMineZ can't be had here).
package com.dragonminez.common.util.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The Gson DragonMineZ writes its data with. */
public final class GsonUtils {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private GsonUtils() {
    }
}
