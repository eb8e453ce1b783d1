// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biomes (Minecraft can't be had here).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keys of vanilla biomes the mod names, by their game id; those the stand-in's world does not
 * generate get the id "minecraft:srg/<name>".
 */
public final class Biomes {
    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", path));
    }

    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> DRIPSTONE_CAVES = key("dripstone_caves");
    public static final ResourceKey<Biome> LUSH_CAVES = key("lush_caves");
    public static final ResourceKey<Biome> f_48202_ = PLAINS;
    public static final ResourceKey<Biome> f_48203_ = DESERT;
    /**
     * In Minecraft each of these keys holds its biome's own id. The srg/ ids used here match no
     * vanilla biome, so only code that uses the same constant gets the same key.
     */
    public static final ResourceKey<Biome> f_48157_ = key("srg/f_48157_");
    public static final ResourceKey<Biome> f_48158_ = key("srg/f_48158_");
    public static final ResourceKey<Biome> f_48166_ = key("srg/f_48166_");
    public static final ResourceKey<Biome> f_48168_ = key("srg/f_48168_");
    public static final ResourceKey<Biome> f_48170_ = key("srg/f_48170_");
    public static final ResourceKey<Biome> f_48171_ = key("srg/f_48171_");
    public static final ResourceKey<Biome> f_48172_ = key("srg/f_48172_");
    public static final ResourceKey<Biome> f_48174_ = key("warm_ocean");
    public static final ResourceKey<Biome> f_48176_ = key("srg/f_48176_");
    public static final ResourceKey<Biome> f_48211_ = key("srg/f_48211_");

    private Biomes() {
    }
}
