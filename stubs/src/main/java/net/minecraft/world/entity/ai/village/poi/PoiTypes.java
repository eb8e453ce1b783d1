// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiTypes (Minecraft can't be had here).
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the built-in points of interest. */
public class PoiTypes {
    static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("point_of_interest_type"));
    static final Map<ResourceKey<PoiType>, PoiType> TYPES = new LinkedHashMap<>();

    public static final ResourceKey<PoiType> f_218060_ = key("home", 1, 1);
    public static final ResourceKey<PoiType> f_218061_ = key("meeting", 32, 6);

    private PoiTypes() {
    }

    private static ResourceKey<PoiType> key(String name, int tickets, int range) {
        ResourceKey<PoiType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
        TYPES.put(key, new PoiType(tickets, range));
        return key;
    }
}
