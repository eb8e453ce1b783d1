// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.Structure (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure with its settings; finds where it starts and what pieces it has. */
public abstract class Structure {
    /** Where a structure may be, in which step it is placed and how it meets the terrain. */
    public record StructureSettings(HolderSet<Biome> f_226688_, Map<Object, Object> f_226689_,
                                    GenerationStep.Decoration f_226690_, TerrainAdjustment f_226691_) {
        /** Read from the structure's own fields: "biomes", "step" and "terrain_adaptation" (spawn overrides are not modelled). */
        public static final com.mojang.serialization.MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                net.minecraft.resources.RegistryOps.holderSet(net.minecraft.core.registries.Registries.f_256952_, null)
                        .fieldOf("biomes").forGetter(StructureSettings::f_226688_),
                GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(StructureSettings::f_226690_),
                TerrainAdjustment.CODEC.optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE).forGetter(StructureSettings::f_226691_)
        ).apply(i, (biomes, step, terrain) -> new StructureSettings(biomes, Map.of(), step, terrain)));

        public HolderSet<Biome> biomes() { return f_226688_; }
        public GenerationStep.Decoration step() { return f_226690_; }
        public TerrainAdjustment terrainAdaptation() { return f_226691_; }
    }

    /** What finding a start may use. */
    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_,
                                    RandomState f_226624_, StructureTemplateManager f_226625_, RandomSource f_226626_,
                                    long f_226627_, ChunkPos f_226628_, LevelHeightAccessor f_226629_,
                                    Predicate<Holder<Biome>> f_226630_) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomes,
                                 RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunk,
                                 LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, generator, biomes, randomState, templates, makeRandom(seed, chunk), seed, chunk, height, validBiome);
        }

        /**
         * The stub seeds this random differently from Minecraft. It mixes the world seed and chunk
         * the decoration-seed way: both drawn multipliers are made odd with |1, the two products
         * are added, and the sum is xor-ed with the seed. Minecraft's GenerationContext uses the
         * large-feature seed instead, which xors the three terms and has no |1. So the random
         * sequence for each chunk differs from the game's.
         */
        private static RandomSource makeRandom(long seed, ChunkPos chunk) {
            RandomSource r = RandomSource.m_216335_(seed);
            long a = r.m_188505_() | 1L, b = r.m_188505_() | 1L;
            return RandomSource.m_216335_((long) chunk.x * a + (long) chunk.z * b ^ seed);
        }

        public RegistryAccess registryAccess() { return f_226621_; }
        public ChunkGenerator chunkGenerator() { return f_226622_; }
        public BiomeSource biomeSource() { return f_226623_; }
        public RandomState randomState() { return f_226624_; }
        public StructureTemplateManager structureTemplateManager() { return f_226625_; }
        public RandomSource random() { return f_226626_; }
        public long seed() { return f_226627_; }
        public ChunkPos chunkPos() { return f_226628_; }
        public LevelHeightAccessor heightAccessor() { return f_226629_; }
        public Predicate<Holder<Biome>> validBiome() { return f_226630_; }
    }

    /** Where a start is and how its pieces are made. */
    public record GenerationStub(BlockPos f_226675_, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> f_226676_) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }

        public BlockPos position() { return f_226675_; }
        public Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator() { return f_226676_; }

        /** The pieces, made now. */
        public StructurePiecesBuilder getPiecesBuilder() {
            return f_226676_.map(c -> {
                StructurePiecesBuilder b = new StructurePiecesBuilder();
                c.accept(b);
                return b;
            }, b -> b);
        }
    }

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The settings fields, for structure codecs. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    /** A structure written out: its type's id as "type" and the type's fields. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<Structure> DIRECT_CODEC = net.minecraft.resources.RegistryOps.dispatch(
            net.minecraft.core.registries.Registries.f_256938_, s -> (StructureType) s.m_213658_(), t -> (Codec) ((StructureType<?>) t).m_214015_());
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return settingsCodec(instance);
    }

    /** A codec of a structure made from its settings alone. */
    public static <S extends Structure> Codec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.create(i -> i.group(settingsCodec(i)).apply(i, factory));
    }
    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) { return simpleCodec(factory); }

    public HolderSet<Biome> biomes() { return settings.f_226688_(); }
    public HolderSet<Biome> m_226559_() { return biomes(); }

    public GenerationStep.Decoration step() { return settings.f_226690_(); }
    public GenerationStep.Decoration m_226619_() { return step(); }

    public TerrainAdjustment terrainAdaptation() { return settings.f_226691_(); }

    public abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    public abstract StructureType<?> m_213658_();

    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) { return m_214086_(context); }

    public StructureType<?> type() { return m_213658_(); }

    /** The start of this structure for the chunk (the invalid start when there is none). */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomes,
                                   RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunk,
                                   int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        GenerationContext ctx = new GenerationContext(registryAccess, generator, biomes, randomState, templates, seed, chunk, height, validBiome);
        Optional<GenerationStub> stub = m_214086_(ctx);
        // As the game does: a start stands only where the biome at its position is one of the structure's.
        if (stub.isPresent() && validBiome != null && biomes != null) {
            // If validBiome or biomes is null, the stub skips the biome test and keeps any stub it
            // found. Minecraft always filters the found point through the valid-biome test.
            BlockPos at = stub.get().position();
            if (!validBiome.test(biomes.m_203407_(at.m_123341_() >> 2, at.m_123342_() >> 2, at.m_123343_() >> 2, randomState.m_224579_())))
                stub = Optional.empty();
        }
        if (stub.isPresent()) {
            StructurePiecesBuilder b = stub.get().getPiecesBuilder();
            StructureStart start = new StructureStart(this, chunk, references, b.build());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }
    public StructureStart m_226596_(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomes,
                                    RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunk,
                                    int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        return generate(registryAccess, generator, biomes, randomState, templates, seed, chunk, references, height, validBiome);
    }

    /** A stub at the chunk centre on the given heightmap. */
    protected static Optional<GenerationStub> onTopOfChunkCenter(GenerationContext context, Heightmap.Types type,
                                                                 Consumer<StructurePiecesBuilder> generator) {
        ChunkPos c = context.f_226628_();
        int x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();
        int y = context.f_226622_().m_223221_(x, z, type, context.f_226629_(), context.f_226624_());
        return Optional.of(new GenerationStub(new BlockPos(x, y, z), generator));
    }
    protected static Optional<GenerationStub> m_226585_(GenerationContext context, Heightmap.Types type,
                                                        Consumer<StructurePiecesBuilder> generator) {
        return onTopOfChunkCenter(context, type, generator);
    }
}
