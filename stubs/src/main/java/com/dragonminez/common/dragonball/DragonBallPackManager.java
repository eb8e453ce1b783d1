// Stand-in for DragonMineZ's com.dragonminez.common.dragonball.DragonBallPackManager (DragonMineZ can't be had here).
package com.dragonminez.common.dragonball;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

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

    /** The sets and dragons DragonMineZ ships: Earth's balls and Shenron, Namek's and Porunga, the demon realm's. */
    public static LoadedDefinitions loadAll() {
        LoadedDefinitions out = new LoadedDefinitions();
        set(out, "earth", "minecraft:overworld", "");
        set(out, "namek", "dragonminez:namek", "_namek");
        set(out, "demon", "dragonminez:demon_realm", "_demon");
        out.dragons.put("shenron", new DragonDefinition("shenron", "earth", Set.of(), 1, "shenron"));
        out.dragons.put("porunga", new DragonDefinition("porunga", "namek", Set.of(), 3, "porunga"));
        return out;
    }

    private static void set(LoadedDefinitions out, String id, String dimension, String suffix) {
        Map<Integer, String> blocks = new LinkedHashMap<>();
        for (int star = 1; star <= 7; star++) blocks.put(star, "dragonminez:dball" + star + suffix);
        out.ballSets.put(id, new DragonBallSetDefinition(id, Set.of(new ResourceLocation(dimension)), () -> 1000, () -> 3000,
                1, blocks, id, id, true));
    }

    /** Makes the given definitions the current ones. */
    public static void apply(LoadedDefinitions loaded) {
        DragonBallDefinitions.replace(loaded);
    }
}
