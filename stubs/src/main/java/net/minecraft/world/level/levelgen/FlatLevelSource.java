// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.FlatLevelSource (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * A flat level: its layers from the bottom of the level up, one biome, the biome's features only
 * when its settings say "features", and only the structure sets its "structure_overrides" name
 * (all of them, by biome, when it names none).
 */
public class FlatLevelSource extends ChunkGenerator {
    /** One layer: a block, so many high. */
    public record Layer(BlockState block, int height) {
        static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                net.minecraft.resources.ResourceLocation.f_135803_.xmap(
                        id -> net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(id).defaultBlockState(),
                        s -> net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(s.getBlock())
                ).fieldOf("block").forGetter(Layer::block),
                Codec.intRange(0, 4064).fieldOf("height").forGetter(Layer::height)
        ).apply(i, Layer::new));
    }

    /** The settings: layers, biome, features and the structure sets it overrides with. */
    public record Settings(List<Layer> layers, Holder<Biome> biome, boolean features, Optional<HolderSet<StructureSet>> overrides) {
        /**
         * Reads no "lakes" flag, unlike Minecraft's flat settings, so a "lakes" entry in the data
         * is ignored here.
         */
        static final Codec<Settings> CODEC = RecordCodecBuilder.create(i -> i.group(
                Layer.CODEC.listOf().fieldOf("layers").forGetter(Settings::layers),
                Biome.CODEC.optionalFieldOf("biome").forGetter(s -> Optional.of(s.biome())),
                Codec.BOOL.optionalFieldOf("features", false).forGetter(Settings::features),
                net.minecraft.resources.RegistryOps.holderSet(Registries.f_256998_, null).optionalFieldOf("structure_overrides")
                        .forGetter(Settings::overrides)
        ).apply(i, (layers, biome, features, overrides) -> new Settings(layers,
                biome.orElseGet(() -> Biome.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE,
                        new com.google.gson.JsonPrimitive("minecraft:plains")).getOrThrow()), features, overrides)));
    }

    public static final Codec<FlatLevelSource> CODEC = Settings.CODEC.fieldOf("settings")
            .xmap(FlatLevelSource::new, g -> g.settings).codec();

    private final Settings settings;
    private final BlockState[] layers;

    public FlatLevelSource(Settings settings) {
        super(new FixedBiomeSource(settings.biome()));
        this.settings = settings;
        List<BlockState> all = new ArrayList<>();
        for (Layer l : settings.layers()) for (int n = 0; n < l.height(); n++) all.add(l.block());
        this.layers = all.toArray(new BlockState[0]);
    }

    @Override
    protected Codec<? extends ChunkGenerator> codec() { return CODEC; }

    @Override
    public BlockState baseState(int x, int y, int z, LevelHeightAccessor height, RandomState random) {
        int i = y - height.m_141937_();
        return i >= 0 && i < layers.length ? layers[i] : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected boolean placesFeatures() {
        return settings.features();
    }

    @Override
    public List<Holder<StructureSet>> possibleStructureSets(Registry<StructureSet> sets) {
        if (settings.overrides().isEmpty()) return super.possibleStructureSets(sets);
        List<Holder<StructureSet>> out = new ArrayList<>();
        settings.overrides().get().forEach(out::add);
        return out;
    }
}
