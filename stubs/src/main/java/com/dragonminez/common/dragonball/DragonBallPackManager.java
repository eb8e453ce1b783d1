// Stand-in for DragonMineZ's com.dragonminez.common.dragonball.DragonBallPackManager (DragonMineZ can't be had here).
package com.dragonminez.common.dragonball;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the dragon ball definitions of the loaded data packs and hands them to DragonBallDefinitions. */
public final class DragonBallPackManager {
    /** Everything one load found, by id. */
    public static class LoadedDefinitions {
        public final Map<String, DragonBallSetDefinition> ballSets = new LinkedHashMap<>();
        public final Map<String, DragonBallSetAssetDefinition> ballSetAssets = new LinkedHashMap<>();
        public final Map<String, DragonDefinition> dragons = new LinkedHashMap<>();
        public final Map<String, DragonRadarDefinition> radars = new LinkedHashMap<>();
    }

    private DragonBallPackManager() {
    }

    /** Makes the given definitions the current ones. */
    public static void apply(LoadedDefinitions loaded) {
        DragonBallDefinitions.replace(loaded);
    }
}
