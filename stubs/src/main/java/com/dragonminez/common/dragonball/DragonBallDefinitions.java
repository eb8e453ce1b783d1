// Stand-in for DragonMineZ's com.dragonminez.common.dragonball.DragonBallDefinitions (DragonMineZ can't be had here).
package com.dragonminez.common.dragonball;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** The current ball sets, their assets, dragons and radars. */
public final class DragonBallDefinitions {
    private static final Map<String, DragonBallSetDefinition> BALL_SETS = new LinkedHashMap<>();
    private static final Map<String, DragonBallSetAssetDefinition> ASSETS = new LinkedHashMap<>();
    private static final Map<String, DragonDefinition> DRAGONS = new LinkedHashMap<>();
    private static final Map<String, DragonRadarDefinition> RADARS = new LinkedHashMap<>();

    private DragonBallDefinitions() {
    }

    static synchronized void replace(DragonBallPackManager.LoadedDefinitions loaded) {
        BALL_SETS.clear(); BALL_SETS.putAll(loaded.ballSets);
        ASSETS.clear(); ASSETS.putAll(loaded.ballSetAssets);
        DRAGONS.clear(); DRAGONS.putAll(loaded.dragons);
        RADARS.clear(); RADARS.putAll(loaded.radars);
    }

    public static synchronized void registerBallSet(DragonBallSetDefinition set) { BALL_SETS.put(set.getId(), set); }
    public static synchronized void registerAsset(DragonBallSetAssetDefinition asset) { ASSETS.put(asset.getId(), asset); }
    public static synchronized void registerDragon(DragonDefinition dragon) { DRAGONS.put(dragon.getId(), dragon); }
    public static synchronized void registerRadar(DragonRadarDefinition radar) { RADARS.put(radar.getId(), radar); }

    public static synchronized DragonBallSetDefinition getBallSet(String id) { return id == null ? null : BALL_SETS.get(id); }
    public static synchronized List<DragonBallSetDefinition> getBallSets() { return new ArrayList<>(BALL_SETS.values()); }
    public static synchronized DragonBallSetAssetDefinition getAsset(String id) { return id == null ? null : ASSETS.get(id); }
    public static synchronized List<DragonDefinition> getDragons() { return new ArrayList<>(DRAGONS.values()); }
    public static synchronized DragonDefinition getDragon(String id) { return id == null ? null : DRAGONS.get(id); }
    public static synchronized List<DragonRadarDefinition> getRadars() { return new ArrayList<>(RADARS.values()); }

    /** The set whose star blocks include this block. */
    public static synchronized DragonBallSetDefinition getBallSetForBlock(Block block) {
        if (block == null) return null;
        var key = ForgeRegistries.BLOCKS.getKey(block);
        if (key == null) return null;
        String name = key.toString();
        for (DragonBallSetDefinition set : BALL_SETS.values()) {
            if (set.getBlockRegistryNamesByStar().containsValue(name)) return set;
        }
        return null;
    }

    /** The dragon summoned by that set in that dimension. */
    public static synchronized DragonDefinition getDragonForSetAndDimension(String setId, ResourceKey<Level> dimension) {
        DragonBallSetDefinition set = getBallSet(setId);
        if (set != null && dimension != null && !set.supportsDimension(dimension)) return null;
        for (DragonDefinition d : DRAGONS.values()) if (d.supportsBallSet(setId)) return d;
        return null;
    }
}
