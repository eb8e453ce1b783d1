// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BiomeTags (Minecraft can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * The vanilla Biome tags the mod asks about: the waters by their game names, the others named
 * minecraft:<its field name>; which entries a tag holds is kept with the entries.
 */
public final class BiomeTags {
    private BiomeTags() {
    }

    private static TagKey<Biome> create(String name) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", name));
    }

    public static final TagKey<Biome> f_207602_ = create("is_deep_ocean");
    public static final TagKey<Biome> f_207603_ = create("is_ocean");
    public static final TagKey<Biome> f_207604_ = create("is_beach");
    public static final TagKey<Biome> f_207605_ = create("is_river");
    public static final TagKey<Biome> f_207607_ = create("f_207607_");
    public static final TagKey<Biome> f_215816_ = create("f_215816_");
}
