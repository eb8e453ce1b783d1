// Stand-in for DragonMineZ's com.dragonminez.common.dragonball.DragonBallSetDefinition (DragonMineZ can't be had here).
package com.dragonminez.common.dragonball;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** A set of dragon balls: the dimensions it lives in, its blocks by star, its assets and name. */
public class DragonBallSetDefinition {
    private final String id;
    private final Set<ResourceLocation> dimensions;
    private final IntSupplier minSpread;
    private final IntSupplier maxSpread;
    private final int cooldownDays;
    private final Map<Integer, String> blocksByStar;
    private final String assetId;
    private final String name;
    private final boolean naturalSpawn;

    public DragonBallSetDefinition(String id, Set<ResourceLocation> dimensions, IntSupplier minSpread, IntSupplier maxSpread,
                                   int cooldownDays, Map<Integer, String> blocksByStar, String assetId, String name, boolean naturalSpawn) {
        this.id = id;
        this.dimensions = dimensions;
        this.minSpread = minSpread;
        this.maxSpread = maxSpread;
        this.cooldownDays = cooldownDays;
        this.blocksByStar = new LinkedHashMap<>(blocksByStar);
        this.assetId = assetId;
        this.name = name;
        this.naturalSpawn = naturalSpawn;
    }

    public String getId() { return id; }
    public Set<ResourceLocation> getDimensions() { return dimensions; }
    public int getMinSpread() { return minSpread.getAsInt(); }
    public int getMaxSpread() { return maxSpread.getAsInt(); }
    public int getCooldownDays() { return cooldownDays; }
    public Map<Integer, String> getBlockRegistryNamesByStar() { return blocksByStar; }
    public String getAssetId() { return assetId; }
    public String getName() { return name; }
    public boolean isNaturalSpawn() { return naturalSpawn; }

    public boolean supportsDimension(ResourceKey<Level> dimension) {
        return dimension != null && dimensions.contains(dimension.m_135782_());
    }

    /** The registered block of that star, or null. */
    public Block getBlockForStar(int star) {
        String name = blocksByStar.get(star);
        // A name without a namespace is DragonMineZ' own.
        return name == null ? null : ForgeRegistries.BLOCKS.getValue(name.contains(":") ? new ResourceLocation(name) : new ResourceLocation("dragonminez", name));
    }
}
