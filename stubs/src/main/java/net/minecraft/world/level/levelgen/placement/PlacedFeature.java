// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.placement.PlacedFeature (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/** A configured feature with the placement modifiers that turn one position into where it is placed. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> f_191776_) {
    /** The registry of placed features (data files under worldgen/placed_feature). */
    public static final ResourceKey<Registry<PlacedFeature>> REGISTRY =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/placed_feature"));

    public static final Codec<PlacementModifier> MODIFIER_CODEC =
            net.minecraft.resources.RegistryOps.dispatch(Registries.f_256843_, PlacementModifier::m_183327_, PlacementModifierType::m_191845_);

    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfiguredFeature.f_65374_.fieldOf("feature").forGetter(PlacedFeature::f_191775_),
            MODIFIER_CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::f_191776_)
    ).apply(i, PlacedFeature::new));

    public Holder<ConfiguredFeature<?, ?>> feature() { return f_191775_; }
    public List<PlacementModifier> placement() { return f_191776_; }

    /** Places the feature at every position its modifiers give (the biome filter asks for this one). */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        PlacementContext context = new PlacementContext(level, generator, Optional.of(this));
        Stream<BlockPos> at = Stream.of(origin);
        for (PlacementModifier m : f_191776_) at = at.flatMap(p -> m.m_213676_(context, random, p));
        ConfiguredFeature<?, ?> feature = f_191775_.m_203334_();
        boolean placed = false;
        for (BlockPos p : (Iterable<BlockPos>) at::iterator) placed |= feature.place(level, generator, random, p);
        return placed;
    }

    /** The biome filter: whether the biome at the position places this feature. */
    static boolean inBiome(PlacementContext context, BlockPos pos) {
        PlacedFeature self = context.topFeature().orElse(null);
        // With no placed feature this stub drops the position, where vanilla's biome filter throws
        // an IllegalStateException.
        if (self == null) return false;
        net.minecraft.world.level.biome.Biome biome = context.getLevel().m_204166_(pos).m_203334_();
        // Scans the biome's own feature lists for this exact instance, while vanilla asks the
        // chunk generator's biome generation settings whether they hold the feature.
        for (int step = 0; step < net.minecraft.world.level.levelgen.GenerationStep.Decoration.values().length; step++)
            for (net.minecraft.core.HolderSet<PlacedFeature> set : biome.features(step))
                for (Holder<PlacedFeature> h : set) if (h.m_203334_() == self) return true;
        return false;
    }

    /** Vanilla modifiers the data files name: count, in_square, heightmap and the biome filter. */
    public static final class Count extends PlacementModifier {
        /**
         * The count is read as a plain integer with no range check, whereas vanilla reads an int
         * provider limited to 0 to 256 and samples it for each position; a negative count here
         * makes limit throw IllegalArgumentException.
         */
        static final Codec<Count> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("count").forGetter(c -> c.count)).apply(i, Count::new));
        private final int count;

        Count(int count) { this.count = count; }

        @Override
        public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
            return Stream.generate(() -> pos).limit(count);
        }

        @Override
        public PlacementModifierType<?> m_183327_() { return PlacementModifierType.COUNT; }
    }

    public static final class InSquare extends PlacementModifier {
        static final Codec<InSquare> CODEC = Codec.unit(InSquare::new);

        @Override
        public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
            return Stream.of(pos.m_7918_(random.m_188503_(16), 0, random.m_188503_(16)));
        }

        @Override
        public PlacementModifierType<?> m_183327_() { return PlacementModifierType.IN_SQUARE; }
    }

    public static final class OnHeightmap extends PlacementModifier {
        static final Codec<OnHeightmap> CODEC = RecordCodecBuilder.create(i -> i.group(
                net.minecraft.world.level.levelgen.Heightmap.Types.CODEC.fieldOf("heightmap").forGetter(h -> h.type)).apply(i, OnHeightmap::new));
        private final net.minecraft.world.level.levelgen.Heightmap.Types type;

        OnHeightmap(net.minecraft.world.level.levelgen.Heightmap.Types type) { this.type = type; }

        @Override
        public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
            int y = context.getHeight(type, pos.m_123341_(), pos.m_123343_());
            return y > context.getMinGenY() ? Stream.of(new BlockPos(pos.m_123341_(), y, pos.m_123343_())) : Stream.empty();
        }

        @Override
        public PlacementModifierType<?> m_183327_() { return PlacementModifierType.HEIGHTMAP; }
    }

    public static final class InBiome extends PlacementFilter {
        static final Codec<InBiome> CODEC = Codec.unit(InBiome::new);

        @Override
        protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) { return inBiome(context, pos); }

        @Override
        public PlacementModifierType<?> m_183327_() { return PlacementModifierType.BIOME; }
    }
}
