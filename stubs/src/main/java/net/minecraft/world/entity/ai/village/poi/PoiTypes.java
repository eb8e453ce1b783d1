// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiTypes (Minecraft can't be had here).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Keys of the built-in points of interest, with the blocks that make them (the meeting point: a bell). */
public class PoiTypes {
    static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("point_of_interest_type"));
    static final Map<ResourceKey<PoiType>, PoiType> TYPES = new LinkedHashMap<>();
    private static final Map<Block, ResourceKey<PoiType>> BY_BLOCK = new HashMap<>();

    public static final ResourceKey<PoiType> f_218060_ = key("home", 1, 1);
    public static final ResourceKey<PoiType> f_218061_ = key("meeting", 32, 6, Blocks.BELL);

    private PoiTypes() {
    }

    private static ResourceKey<PoiType> key(String name, int tickets, int range, Block... blocks) {
        ResourceKey<PoiType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
        TYPES.put(key, new PoiType(tickets, range));
        for (Block block : blocks) BY_BLOCK.put(block, key);
        return key;
    }

    /** The point of interest a block state makes, or null. */
    public static ResourceKey<PoiType> forState(BlockState state) {
        return BY_BLOCK.get(state.getBlock());
    }
}
