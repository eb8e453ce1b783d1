// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Makes the terrain of chunks: the ground a position has before decoration ({@link #baseState},
 * air unless a subclass says otherwise; columns and heights are read from it), the structure
 * starts a chunk's structure sets pick, and the decoration that places structures and the
 * features of the chunk's biomes step by step. Noise terrain, carvers, surface rules and light
 * are not made here.
 */
public abstract class ChunkGenerator {
    /** The registry of generator kinds (minecraft:noise, minecraft:flat), holding their codecs. */
    public static final ResourceKey<Registry<Codec<? extends ChunkGenerator>>> KINDS =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/chunk_generator"));

    /** A generator as a dimension file gives it: its kind as "type" and the kind's fields. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<ChunkGenerator> CODEC = net.minecraft.resources.RegistryOps.dispatch(
            KINDS, g -> (Codec) g.codec(), c -> (Codec) c);

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected ChunkGenerator() {
        this(null);
    }

    /** Registers the generator kinds held here. */
    public static void bootstrap() {
        var kinds = net.minecraftforge.registries.RegistryManager.registry(KINDS);
        kinds.add(new ResourceLocation("minecraft", "noise"), net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator.CODEC);
        kinds.add(new ResourceLocation("minecraft", "flat"), net.minecraft.world.level.levelgen.FlatLevelSource.CODEC);
    }

    /** This generator's kind's codec (null for one made in code). */
    protected Codec<? extends ChunkGenerator> codec() { return null; }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public BiomeSource m_62218_() { return getBiomeSource(); }

    public int getSeaLevel() { return 63; }
    public int m_6337_() { return getSeaLevel(); }

    public int getMinY() { return -64; }

    public int getGenDepth() { return 384; }

    /** The ground at a position before decoration. */
    public BlockState baseState(int x, int y, int z, LevelHeightAccessor height, RandomState random) {
        return Blocks.AIR.defaultBlockState();
    }

    /** The generated column at x, z. */
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        BlockState[] states = new BlockState[height.m_141928_()];
        for (int i = 0; i < states.length; i++) states[i] = baseState(x, height.m_141937_() + i, z, height, random);
        return new NoiseColumn(height.m_141937_(), states);
    }
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) { return m_214184_(x, z, height, random); }

    /** One above the top block of the column that counts for the heightmap (min height when none). */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        for (int y = height.m_151558_() - 1; y >= height.m_141937_(); y--)
            if (type.isOpaque().test(baseState(x, y, z, height, random))) return y + 1;
        return height.m_141937_();
    }
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_214096_(x, z, type, height, random);
    }

    /** The top counting block's y (one below the base height). */
    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_214096_(x, z, type, height, random) - 1;
    }
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_223221_(x, z, type, height, random);
    }

    public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_214096_(x, z, type, height, random);
    }

    // ---- structures -------------------------------------------------------------------------------

    /**
     * The structure sets that may start in a level of this generator: those with a structure that
     * may stand in one of its biomes.
     */
    public List<Holder<StructureSet>> possibleStructureSets(Registry<StructureSet> sets) {
        Set<Holder<Biome>> biomes = biomeSource == null ? Set.of() : biomeSource.possibleBiomes();
        List<Holder<StructureSet>> out = new ArrayList<>();
        for (StructureSet set : sets) {
            boolean possible = false;
            for (StructureSet.StructureSelectionEntry e : set.structures()) {
                Structure s = e.structure().m_203334_();
                HolderSet<Biome> where = s == null ? null : s.biomes();
                if (where != null) for (Holder<Biome> b : biomes) possible |= where.m_203333_(b);
            }
            if (possible) out.add(sets.m_263177_(set));
        }
        return out;
    }

    /** What placing structures in a level of this generator needs. */
    public ChunkGeneratorStructureState createState(Registry<StructureSet> sets, RandomState random, long seed) {
        return new ChunkGeneratorStructureState(random, biomeSource, seed, possibleStructureSets(sets));
    }

    /**
     * The starts of a chunk: each set whose placement picks the chunk tries its structures (in an
     * order drawn by weight) until one starts where its biomes allow.
     */
    public Map<Structure, StructureStart> createStructures(RegistryAccess registries, ChunkGeneratorStructureState state,
                                                           StructureTemplateManager templates, ChunkPos chunk,
                                                           LevelHeightAccessor height) {
        Map<Structure, StructureStart> out = new java.util.LinkedHashMap<>();
        for (Holder<StructureSet> holder : state.possibleStructureSets()) {
            StructureSet set = holder.m_203334_();
            if (!set.placement().isStructureChunk(state, chunk.x, chunk.z)) continue;
            List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(set.structures());
            RandomSource random = RandomSource.m_216335_(state.getLevelSeed() ^ chunk.m_45588_() * 341873128712L);
            while (!left.isEmpty()) {
                int total = 0;
                for (StructureSet.StructureSelectionEntry e : left) total += e.weight();
                int pick = random.m_188503_(total);
                StructureSet.StructureSelectionEntry chosen = left.get(0);
                for (StructureSet.StructureSelectionEntry e : left) if ((pick -= e.weight()) < 0) { chosen = e; break; }
                left.remove(chosen);
                Structure structure = chosen.structure().m_203334_();
                if (structure == null) continue;
                StructureStart start = structure.generate(registries, this, biomeSource, state.randomState(), templates,
                        state.getLevelSeed(), chunk, 0, height, b -> structure.biomes() == null || structure.biomes().m_203333_(b));
                if (start.isValid()) {
                    out.put(structure, start);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The nearest start of one of the structures within {@code radius} (regions of a random
     * spread, chunks of any other placement), found from the placements the way the game's
     * locate does: chunks are not generated for it, only their starts are worked out.
     */
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos near,
                                                       int radius, boolean skipKnown) {
        ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
        if (state == null) return null;
        int cx = near.m_123341_() >> 4, cz = near.m_123343_() >> 4;
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestD = Double.MAX_VALUE;
        for (Holder<Structure> wanted : structures) {
            for (StructurePlacement placement : state.getPlacementsForStructure(wanted)) {
                int step = placement instanceof RandomSpreadStructurePlacement spread ? spread.spacing() : 1;
                for (int r = 0; r <= radius; r++) {
                    boolean found = false;
                    for (int dx = -r; dx <= r; dx++)
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                            ChunkPos at = placement instanceof RandomSpreadStructurePlacement spread
                                    ? spread.getPotentialStructureChunk(state.getLevelSeed(), cx + dx * step, cz + dz * step)
                                    : new ChunkPos(cx + dx, cz + dz);
                            if (!placement.isStructureChunk(state, at.x, at.z)) continue;
                            StructureStart start = level.m_7726_().startsAt(at.x, at.z).get(wanted.m_203334_());
                            if (start == null || !start.isValid()) continue;
                            BlockPos pos = placement.getLocatePos(at);
                            double d = pos.m_123331_(near);
                            if (d < bestD) {
                                bestD = d;
                                best = Pair.of(pos, wanted);
                            }
                            found = true;
                        }
                    if (found) break;
                }
            }
        }
        return best;
    }
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                     BlockPos near, int radius, boolean skipKnown) {
        return m_223037_(level, structures, near, radius, skipKnown);
    }

    // ---- decoration -------------------------------------------------------------------------------

    /** Whether the biomes' features are placed (a flat level's settings may say no). */
    protected boolean placesFeatures() { return true; }

    /**
     * Places the chunk's part of the structures that reach into it and the features of the biomes
     * in and around it, step by step, each feature with its own seeded random, as the game's
     * decoration does. A feature or piece that fails is reported and the rest go on.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures,
                                     List<StructureStart> starts) {
        ChunkPos pos = chunk.m_7697_();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.m_141937_(), pos.getMinBlockZ());
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.m_141937_(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.m_151558_() - 1, pos.getMaxBlockZ());
        Set<Biome> biomes = new LinkedHashSet<>();
        if (placesFeatures() && biomeSource != null) {
            int qy = getSeaLevel() >> 2;
            for (int qx = (pos.x - 1) << 2; qx < (pos.x + 2) << 2; qx++)
                for (int qz = (pos.z - 1) << 2; qz < (pos.z + 2) << 2; qz++) {
                    Holder<Biome> b = biomeSource.m_203407_(qx, qy, qz, net.minecraft.world.level.biome.Climate.empty());
                    if (b.m_203334_() != null) biomes.add(b.m_203334_());
                }
        }
        long seed = level.m_7328_() ^ pos.m_45588_() * 0x5DEECE66DL;
        GenerationStep.Decoration[] steps = GenerationStep.Decoration.values();
        for (int step = 0; step < steps.length; step++) {
            for (StructureStart start : starts) {
                if (start.getStructure().step() != steps[step]) continue;
                try {
                    start.placeInChunk(level, structures, this, RandomSource.m_216335_(seed + step), box, pos);
                } catch (RuntimeException e) {
                    System.out.println("[worldgen] A structure failed in chunk " + pos + ": " + e);
                }
            }
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            for (Biome b : biomes)
                for (HolderSet<PlacedFeature> set : b.features(step))
                    for (Holder<PlacedFeature> f : set) if (!features.contains(f)) features.add(f);
            for (int i = 0; i < features.size(); i++) {
                Holder<PlacedFeature> f = features.get(i);
                try {
                    f.m_203334_().placeWithBiomeCheck(level, this, RandomSource.m_216335_(seed + 1000L * step + i), origin);
                } catch (RuntimeException e) {
                    System.out.println("[worldgen] " + f.m_203543_().map(k -> k.m_135782_().toString()).orElse("A feature")
                            + " failed in chunk " + pos + ": " + e);
                }
            }
        }
    }
}
