// Stand-in for DragonMineZ's com.dragonminez.common.init.MainTags (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/** DragonMineZ's tags. */
public final class MainTags {
    private MainTags() {
    }

    public static final class Biomes {
        public static final TagKey<Biome> IS_PLAINSLIKE = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("dragonminez", "is_plainslike"));
        public static final TagKey<Biome> IS_ROCKYBIOME = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("dragonminez", "is_rockybiome"));

        private Biomes() {
        }
    }
}
