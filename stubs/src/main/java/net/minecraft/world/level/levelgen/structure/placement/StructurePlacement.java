// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Locale;
import java.util.Optional;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Where the structures of a set may start: a chunk test, a frequency and an optional exclusion. */
public abstract class StructurePlacement {
    /** How the frequency thins out starts. */
    public enum FrequencyReductionMethod implements StringRepresentable {
        DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3;

        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(
                s -> FrequencyReductionMethod.valueOf(s.toUpperCase(Locale.ROOT)), m -> m.m_7912_());

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    /** No start within {@code chunkCount} chunks of a start of another set. */
    public record ExclusionZone(Holder<StructureSet> f_205025_, int f_205026_) {
        /** Reads the chunk count only (other sets are resolved by registries, not modelled here). */
        public static final Codec<ExclusionZone> CODEC = Codec.INT.fieldOf("chunk_count").codec()
                .xmap(n -> new ExclusionZone(null, n), ExclusionZone::f_205026_);

        public Holder<StructureSet> otherSet() { return f_205025_; }
        public int chunkCount() { return f_205026_; }
    }

    /** A placement written out: its type's id as "type" and the type's fields. */
    public static final Codec<StructurePlacement> CODEC = net.minecraft.resources.RegistryOps.dispatch(
            net.minecraft.core.registries.Registries.f_256888_, StructurePlacement::m_203443_, StructurePlacementType::m_205049_);

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
                                 int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /** The five shared fields, for placement codecs. */
    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>>
            placementCodec(RecordCodecBuilder.Instance<S> i) {
        // Salt is accepted as any int here, whereas Minecraft's codec accepts only non-negative
        // values.
        return i.group(
                Vec3i.f_123287_.optionalFieldOf("locate_offset", new Vec3i(0, 0, 0)).forGetter(StructurePlacement::locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }
    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>>
            m_227041_(RecordCodecBuilder.Instance<S> i) {
        return placementCodec(i);
    }

    protected Vec3i locateOffset() { return locateOffset; }

    protected FrequencyReductionMethod frequencyReductionMethod() { return frequencyReductionMethod; }

    protected float frequency() { return frequency; }

    protected int salt() { return salt; }
    protected int m_227075_() { return salt(); }

    protected Optional<ExclusionZone> exclusionZone() { return exclusionZone; }

    /** Whether a start of this placement may be in the chunk: the placement test, then the frequency. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        // Only the placement test and one frequency roll are applied here.
        // frequencyReductionMethod is ignored, so every method rolls with this one seed formula,
        // and the exclusion zone is never checked. Minecraft picks the roll by the reduction
        // method and then rejects chunks near starts of the excluded set.
        if (!m_214090_(state, x, z)) return false;
        if (frequency < 1.0F) {
            long seed = state.getLevelSeed() ^ ((long) x * 341873128712L + (long) z * 132897987541L + salt);
            return net.minecraft.util.RandomSource.m_216335_(seed).m_188501_() < frequency;
        }
        return true;
    }
    public boolean m_255071_(ChunkGeneratorStructureState state, int x, int z) { return isStructureChunk(state, x, z); }

    protected abstract boolean m_214090_(ChunkGeneratorStructureState state, int x, int z);

    public abstract StructurePlacementType<?> m_203443_();

    public StructurePlacementType<?> type() { return m_203443_(); }

    public BlockPos getLocatePos(ChunkPos chunk) {
        return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()).m_121955_(locateOffset);
    }
}
