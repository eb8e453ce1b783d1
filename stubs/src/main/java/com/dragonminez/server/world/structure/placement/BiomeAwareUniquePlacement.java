// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.placement;

import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** A structure placed once per world, in one chunk chosen from the seed and the salt. */
public class BiomeAwareUniquePlacement extends StructurePlacement {
    /** The registered placement type, set at registration. */
    public static StructurePlacementType<?> TYPE;
    /** The placement as its data file gives it: the shared fields and "valid_biomes". */
    public static final com.mojang.serialization.Codec<BiomeAwareUniquePlacement> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> m_227041_(i).and(
                    net.minecraft.core.RegistryCodecs.m_206277_(net.minecraft.core.registries.Registries.f_256952_)
                            .fieldOf("valid_biomes").forGetter(BiomeAwareUniquePlacement::getValidBiomes)
            ).apply(i, BiomeAwareUniquePlacement::new));
    /** Chunks are chosen within this many chunks of the world origin. */
    public static final int SPREAD = 256;

    private final int salt;
    private final HolderSet<Biome> validBiomes;
    private final Map<Long, ChunkPos> chosen = new ConcurrentHashMap<>();

    public BiomeAwareUniquePlacement(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod method, float frequency,
                                     int salt, Optional<StructurePlacement.ExclusionZone> exclusion, HolderSet<Biome> validBiomes) {
        super(locateOffset, method, frequency, salt, exclusion);
        this.salt = salt;
        this.validBiomes = validBiomes;
    }

    public HolderSet<Biome> getValidBiomes() {
        return validBiomes;
    }

    public int placementSalt() {
        return salt;
    }

    /** The one chunk this structure gets in a world with the given seed; chosen once per seed. */
    public ChunkPos getStructureChunk(long seed, BiomeSource biomes, RandomState random, ChunkGeneratorStructureState state) {
        return chosen.computeIfAbsent(seed, s -> {
            Random r = new Random(s ^ ((long) salt * 0x9E3779B97F4A7C15L));
            return new ChunkPos(r.nextInt(2 * SPREAD + 1) - SPREAD, r.nextInt(2 * SPREAD + 1) - SPREAD);
        });
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos at = getStructureChunk(state.m_254887_(), null, state.m_255046_(), state);
        return at != null && at.f_45578_ == x && at.f_45579_ == z;
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        return TYPE;
    }
}
