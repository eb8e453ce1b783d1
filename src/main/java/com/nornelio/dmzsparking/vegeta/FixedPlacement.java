/*
 * Lets a structure start only in a fixed list of chunks, read from the "chunks" field as pairs of
 * integers. The constructor turns those pairs into one ordered list, kept for chunks() and for
 * writing back through chunkList, and one set, used for the per-chunk test. candidates looks up a
 * structure set by id in a loaded registry and returns its chunks, or logs an error and returns an
 * empty list.
 */
package com.nornelio.dmzsparking.vegeta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * A structure placement pinned to a given list of chunks: it passes only for the chunks listed.
 */
public class FixedPlacement extends StructurePlacement {

    /**
     * Each inner integer list becomes one chunk in the constructor, and chunkList writes the
     * chunks back in the same order.
     */
    public static final Codec<FixedPlacement> CODEC = RecordCodecBuilder.create(i -> m_227041_(i)
            .and(Codec.INT.listOf().listOf().fieldOf("chunks").forGetter(FixedPlacement::chunkList))
            .apply(i, FixedPlacement::new));

    private final List<ChunkPos> chunks;
    private final Set<ChunkPos> set;

    public FixedPlacement(Vec3i locateOffset,
                          FrequencyReductionMethod frequencyReductionMethod,
                          float frequency, int salt,
                          Optional<ExclusionZone> exclusionZone,
                          List<List<Integer>> chunks) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        List<ChunkPos> out = new ArrayList<>();
        // Only the first two integers of each inner list are read, so an inner list with fewer
        // than two entries throws.
        for (List<Integer> c : chunks) out.add(new ChunkPos(c.get(0), c.get(1)));
        this.chunks = List.copyOf(out);
        // The list keeps the given order and any duplicates; the set drops duplicates and answers
        // lookups.
        this.set = Set.copyOf(out);
    }

    private List<List<Integer>> chunkList() {
        List<List<Integer>> out = new ArrayList<>();
        for (ChunkPos c : chunks) out.add(List.of(c.f_45578_, c.f_45579_));
        return out;
    }

    public List<ChunkPos> chunks() {
        return chunks;
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState level, int chunkX, int chunkZ) {
        // A new ChunkPos is compared by value, so it matches any listed chunk with the same
        // coordinates.
        return set.contains(new ChunkPos(chunkX, chunkZ));
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        return VegetaWorldgen.FIXED_PLACEMENT.get();
    }

    /**
     * The chunks of the fixed placement of the structure set with the given id, read off a loaded
     * registry. Empty - with one error line saying so - when the set is missing or not a fixed
     * placement.
     */
    static List<ChunkPos> candidates(RegistryAccess registries, String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // A null key skips the registry lookup and ends in the error below.
        StructureSet set = key == null ? null : registries.m_175515_(Registries.f_256998_).m_7745_(key);
        // A set found under the id whose placement is of another type gives the same empty result
        // as a missing set.
        if (set != null && set.f_210004_() instanceof FixedPlacement fixed) return fixed.chunks();
        DMZSparking.LOGGER.error(
                "[Vegeta] structure set {} is missing or not a fixed placement - its post is not built.", id);
        return List.of();
    }
}
