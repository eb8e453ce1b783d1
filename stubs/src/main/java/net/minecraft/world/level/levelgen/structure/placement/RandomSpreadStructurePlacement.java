// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** One start per square region of {@code spacing} chunks, at a seeded spot at least {@code separation} from the edge. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final com.mojang.serialization.Codec<RandomSpreadStructurePlacement> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> placementCodec(i).and(i.group(
                    com.mojang.serialization.Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
                    com.mojang.serialization.Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
                    com.mojang.serialization.Codec.STRING.optionalFieldOf("spread_type", "linear").forGetter(p -> p.triangular ? "triangular" : "linear")
            )).apply(i, (offset, method, frequency, salt, exclusion, spacing, separation, spread) ->
                    new RandomSpreadStructurePlacement(offset, method, frequency, salt, exclusion, spacing, separation, "triangular".equals(spread))));

    private final int spacing;
    private final int separation;
    private final boolean triangular;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency, int salt,
                                          Optional<ExclusionZone> exclusion, int spacing, int separation, boolean triangular) {
        super(locateOffset, method, frequency, salt, exclusion);
        this.spacing = spacing;
        this.separation = separation;
        this.triangular = triangular;
    }

    public RandomSpreadStructurePlacement(int spacing, int separation, boolean triangular, int salt) {
        this(new Vec3i(0, 0, 0), FrequencyReductionMethod.DEFAULT, 1.0F, salt, Optional.empty(), spacing, separation, triangular);
    }

    public int spacing() { return spacing; }
    public int m_205003_() { return spacing(); }

    public int separation() { return separation; }

    /** The chunk of the region holding (x, z) where a start may be. */
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int rx = Math.floorDiv(x, spacing);
        int rz = Math.floorDiv(z, spacing);
        RandomSource r = RandomSource.m_216335_((long) rx * 341873128712L + (long) rz * 132897987541L + seed + salt());
        // The stub never checks that spacing exceeds separation, which Minecraft's codec rejects.
        // With them equal, range is 0 and the draws get a bound of 0, which Minecraft's random
        // sources refuse. Also, any spread_type other than "triangular" reads as linear here,
        // where the game rejects unknown names.
        int range = spacing - separation;
        int ox = triangular ? (r.m_188503_(range) + r.m_188503_(range)) / 2 : r.m_188503_(range);
        int oz = triangular ? (r.m_188503_(range) + r.m_188503_(range)) / 2 : r.m_188503_(range);
        return new ChunkPos(rx * spacing + ox, rz * spacing + oz);
    }
    public ChunkPos m_227008_(long seed, int x, int z) { return getPotentialStructureChunk(seed, x, z); }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return p.x == x && p.z == z;
    }

    @Override
    public StructurePlacementType<?> m_203443_() { return StructurePlacementType.RANDOM_SPREAD; }
}
