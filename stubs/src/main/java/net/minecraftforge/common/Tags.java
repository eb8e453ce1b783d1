// Stand-in for Forge's net.minecraftforge.common.Tags (Forge can't be had here).
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** Forge's shared "forge:" tags. */
public final class Tags {
    private Tags() {
    }

    private static <T> TagKey<T> forge(String registry, String name) {
        ResourceKey<? extends Registry<T>> key = ResourceKey.createRegistryKey(new ResourceLocation(registry));
        return TagKey.create(key, new ResourceLocation("forge", name));
    }

    /**
     * Forge defines many more tags in each of these groups than the few given here.
     */
    public static final class Blocks {
        public static final TagKey<Block> GLASS = forge("block", "glass");
        public static final TagKey<Block> GLASS_PANES = forge("block", "glass_panes");
        public static final TagKey<Block> ORES = forge("block", "ores");

        private Blocks() {
        }
    }

    public static final class Items {
        public static final TagKey<Item> GLASS = forge("item", "glass");
        public static final TagKey<Item> ORES = forge("item", "ores");

        private Items() {
        }
    }

    public static final class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = forge("entity_type", "bosses");

        private EntityTypes() {
        }
    }

    public static final class Biomes {
        public static final TagKey<Biome> IS_COLD_OVERWORLD = forge("worldgen/biome", "is_cold/overworld");
        public static final TagKey<Biome> IS_MOUNTAIN = forge("worldgen/biome", "is_mountain");
        public static final TagKey<Biome> IS_PEAK = forge("worldgen/biome", "is_peak");
        public static final TagKey<Biome> IS_PLAINSLIKE = forge("worldgen/biome", "is_plains");
        public static final TagKey<Biome> IS_ROCKYBIOME = forge("worldgen/biome", "is_rocky");
        public static final TagKey<Biome> IS_SNOWY = forge("worldgen/biome", "is_snowy");
        public static final TagKey<Biome> IS_WASTELAND = forge("worldgen/biome", "is_wasteland");

        private Biomes() {
        }
    }
}
